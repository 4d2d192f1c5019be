/*
 * Runs the app against a new SipPeer in every test, registering extension 100. Each test checks
 * the replies, the ordered registrationState and callState events, and the SIP messages the peer
 * saw on the wire.
 */
package mx.dralavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipTest {
    private SipPeer peer;
    private AppDriver app;

    @Before
    public void start() throws Exception {
        // The peer starts first so its ports exist before settings name them.
        peer = new SipPeer();
        app = new AppDriver();
    }

    @After
    public void stop() throws Exception {
        peer.close();
    }

    private static String settings(String server, int port, String transport, String password) {
        return "{\"server\":\"" + server + "\",\"port\":" + port + ",\"transport\":\"" + transport
                + "\",\"stun\":\"127.0.0.1\",\"username\":\"100\",\"password\":\"" + password + "\"}";
    }

    @Test
    public void saveAndConnectRegistersOverUdpAndDisconnectUnregisters() throws Exception {
        assertEquals("connecting", data("saveAndConnect", settings("127.0.0.1", peer.port, "UDP", "pw100")).getString("status"));
        // The events must come in this order, since event() only looks after the last one taken.
        app.event("registrationState", "connecting");
        app.event("registrationState", "registered");

        app.call("disconnect", "{}");
        app.event("registrationState", "disconnected");
        app.event("callState", "idle");
        // until, since the unregistering REGISTER reaches the peer in its own time; Expires: 0
        // marks it.
        app.until(() -> peer.saw("^REGISTER .*\r\nExpires: 0\r\n"));
    }

    @Test
    public void saveAndConnectRegistersOverTcp() throws Exception {
        app.call("saveAndConnect", settings("127.0.0.1", peer.tcpPort, "TCP", "pw100"));
        app.event("registrationState", "registered");
        // DOTALL lets .* span the headers between the request line and the TCP Via.
        assertTrue(peer.saw("^REGISTER sip:127.0.0.1:" + peer.tcpPort + ";transport=tcp SIP/2.0\r\n.*\r\nVia: SIP/2.0/TCP "));
    }

    @Test
    public void aWrongPasswordGivesAnErrorWithTheRegistrarsReason() throws Exception {
        app.call("saveAndConnect", settings("127.0.0.1", peer.port, "UDP", "wrong"));
        // The peer answers the wrong digest with another 401, and that response's reason phrase
        // becomes the event's message.
        assertEquals("Unauthorized", app.event("registrationState", "error").getJSONObject("data").getString("message"));
    }

    @Test
    public void connectSavedRegistersAgainWithWhatWasSaved() throws Exception {
        register();
        // connectSaved registers again from the stored settings, not from new options.
        assertEquals("connecting", data("connectSaved", "{}").getString("status"));
        app.event("registrationState", "registered");
    }

    @Test
    public void theServerIsCleanedOfSchemePortAndPath() throws Exception {
        app.call("saveAndConnect", settings(" sip://127.0.0.1:9/voip ", peer.port, "UDP", "pw100"));
        app.event("registrationState", "registered");
        // The request URI holds peer.port, not the 9 in the server text, and the From host is the
        // bare address.
        assertTrue(peer.saw("^REGISTER sip:127.0.0.1:" + peer.port + ";transport=udp SIP/2.0\r\n.*\r\nFrom: <sip:100@127.0.0.1>"));
    }

    private void register() throws Exception {
        app.call("saveAndConnect", settings("127.0.0.1", peer.port, "UDP", "pw100"));
        app.event("registrationState", "registered");
    }

    private String error(String method, String options) throws Exception {
        return app.call(method, options).getJSONObject("error").getString("message");
    }

    private JSONObject data(String method, String options) throws Exception {
        return app.call(method, options).getJSONObject("data");
    }

    @Test
    public void outgoingCallConnectsMutesRoutesAndHangsUp() throws Exception {
        register();
        // Registered but without microphone permission, the call is refused.
        assertEquals("Autoriza el micrófono para utilizar Intercom y vuelve a intentar", error("makeCall", "{\"destination\":\"200\"}"));
        app.grantMicrophone();
        assertEquals("Ingresa una extensión", error("makeCall", "{\"destination\":\" \"}"));
        app.call("makeCall", "{\"destination\":\"200\"}");
        app.event("callState", "calling");
        assertEquals("200", app.event("callState", "connected").getJSONObject("data").getString("remote"));
        app.event("callState", "connected"); // streams running
        // The request URI carries the dialled 200, and the SDP offer lists payload types 0, 8 and
        // 9.
        assertTrue(peer.saw("^INVITE sip:200@127.0.0.1 SIP/2.0\r\n.*\r\nm=audio \\d+ RTP/AVP 0 8 9\r\n"));
        assertEquals("Ya existe una llamada en curso", error("makeCall", "{\"destination\":\"200\"}"));

        assertTrue(data("setMute", "{\"muted\":true}").getBoolean("muted"));
        // Muting also sends another connected event, carrying muted true.
        assertTrue(app.event("callState", "connected").getJSONObject("data").getBoolean("muted"));
        assertTrue(data("setSpeaker", "{\"enabled\":true}").getBoolean("speaker"));

        app.call("hangup", "{}");
        app.event("callState", "ended");
        app.event("callState", "idle");
        assertTrue(peer.saw("^BYE "));
    }

    @Test
    public void incomingCallIsAnsweredAndEndsWithTheOtherPhonesBye() throws Exception {
        register();
        app.grantMicrophone();
        // With no call at all, answer, setMute and setSpeaker each give an error.
        assertEquals("No hay llamada entrante", error("answer", "{}"));
        assertEquals("No hay llamada activa", error("setMute", "{\"muted\":true}"));
        assertEquals("No hay llamada activa", error("setSpeaker", "{\"enabled\":true}"));
        // The peer sends an INVITE to the contact the app registered.
        peer.call();
        assertTrue(app.event("callState", "incoming").getJSONObject("data").getBoolean("incoming"));
        app.call("answer", "{}");
        app.event("callState", "connected");
        app.event("callState", "connected"); // streams running, on the other phone's ACK
        peer.bye();
        app.event("callState", "ended");
        app.event("callState", "idle");
    }

    @Test
    public void aRefusedCallGivesError() throws Exception {
        register();
        // Phone 200 now answers 486, which the app turns into error, then idle.
        peer.answers = false;
        app.grantMicrophone();
        app.call("makeCall", "{\"destination\":\"200\"}");
        app.event("callState", "error");
        app.event("callState", "idle");
    }

    @Test
    public void disconnectDuringACallEndsItAndUnregisters() throws Exception {
        register();
        app.grantMicrophone();
        app.call("makeCall", "{\"destination\":\"200\"}");
        app.event("callState", "connected");
        app.call("disconnect", "{}");
        app.event("registrationState", "disconnected");
        // Both the call's BYE and the unregistering REGISTER must reach the peer; afterwards
        // makeCall fails on registration even though the microphone is granted.
        app.until(() -> peer.saw("^BYE ") && peer.saw("^REGISTER .*\r\nExpires: 0\r\n"));
        assertEquals("La extensión SIP no está registrada", error("makeCall", "{\"destination\":\"200\"}"));
    }
}
