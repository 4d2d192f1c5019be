/*
 * Runs the app once and replays a step file through AppDriver, printing each step's replies and
 * events as JSON right after that step.
 */
package mx.dralavel.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The app's start: mvn -q test -Dtest=AppStart -Dcalls=FILE. It launches MainActivity as Android
 * does and sends each step of FILE to the bridge as the page does, printing every reply and event
 * in order. A step is a line: a method with its options as JSON ("getStatus",
 * "makeCall {\"destination\":\"200\"}"), "pause N" to let N ms pass, or "grantMicrophone".
 * Not a test: the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            // At most two parts: the first word, and everything after it as the options; blank
            // lines and lines starting with # are skipped, and a call without options sends {}.
            String[] step = line.trim().split("\\s+", 2);
            if (step[0].isEmpty() || step[0].startsWith("#")) continue;
            if (step[0].equals("pause")) app.pause(Long.parseLong(step[1]));
            else if (step[0].equals("grantMicrophone")) app.grantMicrophone();
            else app.call(step[0], step.length > 1 ? step[1] : "{}");
            // news() also holds the call's own reply, since call() does not move its cursor.
            for (String script : app.news()) System.out.println(AppDriver.json(script));
        }
    }
}
