package mx.dralavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndAnswersGetStatusThroughTheBridge() throws Exception {
        JSONObject status = new AppDriver().call("getStatus", "{}").getJSONObject("data");
        assertEquals("disconnected", status.getString("status"));
        assertEquals("idle", status.getString("callStatus"));
        assertEquals(5061, status.getInt("port"));
        assertEquals("TLS", status.getString("transport"));
        assertFalse(status.getBoolean("microphonePermission"));
    }
}
