package mx.dralavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private SipPeer peer;
    private AppDriver app;

    @Before
    public void start() throws Exception {
        peer = new SipPeer();
        app = new AppDriver();
    }

    @After
    public void stop() {
        peer.close();
    }

    static String settings(String server, int port, String transport, String password) {
        return "{\"server\":\"" + server + "\",\"port\":" + port + ",\"transport\":\"" + transport
                + "\",\"stun\":\"127.0.0.1\",\"username\":\"100\",\"password\":\"" + password + "\"}";
    }

    @Test
    public void saveAndConnectRegistersOverUdpAndDisconnectUnregisters() throws Exception {
        assertEquals("connecting", app.call("saveAndConnect", settings("127.0.0.1", peer.port, "UDP", "pw100")).getJSONObject("data").getString("status"));
        app.event("registrationState", "connecting");
        app.event("registrationState", "registered");

        app.call("disconnect", "{}");
        app.event("registrationState", "disconnected");
        app.event("callState", "idle");
        app.until(() -> peer.saw("^REGISTER .*\r\nExpires: 0\r\n"));
    }

    @Test
    public void saveAndConnectRegistersOverTcp() throws Exception {
        app.call("saveAndConnect", settings("127.0.0.1", peer.tcpPort, "TCP", "pw100"));
        app.event("registrationState", "registered");
        assertTrue(peer.saw("^REGISTER sip:127.0.0.1:" + peer.tcpPort + ";transport=tcp SIP/2.0\r\n.*\r\nVia: SIP/2.0/TCP "));
    }

    @Test
    public void aWrongPasswordGivesAnErrorWithTheRegistrarsReason() throws Exception {
        app.call("saveAndConnect", settings("127.0.0.1", peer.port, "UDP", "wrong"));
        assertEquals("Unauthorized", app.event("registrationState", "error").getJSONObject("data").getString("message"));
    }

    @Test
    public void connectSavedRegistersAgainWithWhatWasSaved() throws Exception {
        app.call("saveAndConnect", settings("127.0.0.1", peer.port, "UDP", "pw100"));
        app.event("registrationState", "registered");
        assertEquals("connecting", app.call("connectSaved", "{}").getJSONObject("data").getString("status"));
        app.event("registrationState", "registered");
    }

    @Test
    public void theServerIsCleanedOfSchemePortAndPath() throws Exception {
        app.call("saveAndConnect", settings(" sip://127.0.0.1:9/voip ", peer.port, "UDP", "pw100"));
        app.event("registrationState", "registered");
        assertTrue(peer.saw("^REGISTER sip:127.0.0.1:" + peer.port + ";transport=udp SIP/2.0\r\n.*\r\nFrom: <sip:100@127.0.0.1>"));
    }
}
