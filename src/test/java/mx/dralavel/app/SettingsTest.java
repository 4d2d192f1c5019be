/*
 * Checks through the bridge how settings are validated, stored and reported, reading the
 * paccess_voip preferences directly to see what was actually written. No SIP server runs here, so
 * only replies and stored state are asserted, never registration.
 */
package mx.dralavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.AEADBadTagException;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppDriver app;
    private Context context;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
        context = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("paccess_voip", Context.MODE_PRIVATE);
    }

    private JSONObject status() throws Exception {
        return app.call("getStatus", "{}").getJSONObject("data");
    }

    @Test
    public void appStartsAndAnswersGetStatusThroughTheBridge() throws Exception {
        JSONObject status = status();
        // Defaults before anything is saved, joined into one string so a single failure shows
        // every field.
        assertEquals("disconnected|idle|5061|TLS|false", status.getString("status") + "|" + status.getString("callStatus") + "|"
                + status.getInt("port") + "|" + status.getString("transport") + "|" + status.getBoolean("microphonePermission"));
    }

    @Test
    public void saveKeepsThePasswordOnlyEncryptedAndGetStatusEchoesTheRest() throws Exception {
        // The server is padded with spaces and stun is blank; the reply is connecting even though
        // nothing answers on port 9.
        String reply = app.call("saveAndConnect", "{\"server\":\" 127.0.0.1 \",\"port\":9,\"transport\":\"UDP\",\"stun\":\" \",\"username\":\"100\",\"password\":\"pw 100\"}").toString();
        assertTrue(reply, reply.contains("\"data\":{\"status\":\"connecting\"}"));
        // The plaintext appears nowhere in the stored map, an iv is stored beside it, and
        // decrypting gives the original back.
        assertFalse(prefs().getAll().toString().contains("pw 100"));
        assertFalse(prefs().getString("iv", "").isEmpty());
        assertEquals("pw 100", PAccessSecureStore.getPassword(context));

        app.grantMicrophone();
        JSONObject status = status();
        // The server comes back trimmed, and the blank stun is replaced by a default server.
        assertEquals("127.0.0.1|9|UDP|nat-g.gdms.cloud|100|true", status.getString("server") + "|" + status.getInt("port") + "|"
                + status.getString("transport") + "|" + status.getString("stun") + "|" + status.getString("username") + "|"
                + status.getBoolean("microphonePermission"));
        assertFalse(status.toString().contains("pw 100"));
    }

    @Test
    public void aPortLeftOutFollowsTheTransport() throws Exception {
        // The lower-case transport is accepted; with no port, TLS gives 5061 and, below, TCP gives
        // 5060.
        app.call("saveAndConnect", "{\"server\":\"127.0.0.1\",\"transport\":\"tls\",\"username\":\"100\",\"password\":\"pw100\"}");
        assertEquals(5061, status().getInt("port"));
        app.call("saveAndConnect", "{\"server\":\"127.0.0.1\",\"transport\":\"TCP\",\"username\":\"100\",\"password\":\"pw100\"}");
        assertEquals(5060, status().getInt("port"));
    }

    @Test
    public void aMissingFieldIsRejectedAndNothingSaved() throws Exception {
        // An empty password counts as missing, and the store stays empty.
        JSONObject reply = app.call("saveAndConnect", "{\"server\":\"127.0.0.1\",\"username\":\"100\",\"password\":\"\"}");
        assertEquals("Servidor, usuario y contraseña son obligatorios", reply.getJSONObject("error").getString("message"));
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void clearConfigurationWipesTheSettings() throws Exception {
        app.call("saveAndConnect", "{\"server\":\"127.0.0.1\",\"port\":9,\"transport\":\"UDP\",\"username\":\"100\",\"password\":\"pw100\"}");
        app.call("clearConfiguration", "{}");
        // Waits for the disconnected event before checking that nothing saved is left.
        app.event("registrationState", "disconnected");
        assertEquals("No hay configuración SIP guardada", app.call("connectSaved", "{}").getJSONObject("error").getString("message"));
        JSONObject status = status();
        // Server and username are empty, and port and transport are back to their defaults.
        assertEquals("|5061|TLS|", status.getString("server") + "|" + status.getInt("port") + "|" + status.getString("transport") + "|" + status.getString("username"));
    }

    @Test
    public void aTamperedCiphertextIsRefused() throws Exception {
        // Saved directly through PAccessSecureStore, without the bridge.
        PAccessSecureStore.save(context, "127.0.0.1", 9, "UDP", "", "100", "pw100");
        String cipherText = prefs().getString("password", "");
        // Replaces the first character with A, or with B when it already is A, so the stored
        // ciphertext always changes; commit() writes it before it is read back.
        prefs().edit().putString("password", (cipherText.charAt(0) == 'A' ? "B" : "A") + cipherText.substring(1)).commit();
        try {
            PAccessSecureStore.getPassword(context);
            fail();
        } catch (AEADBadTagException expected) {
            // the GCM tag no longer matches
        }
    }
}
