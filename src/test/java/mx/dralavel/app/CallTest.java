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
public class CallTest {
    private SipPeer peer;
    private AppDriver app;

    @Before
    public void register() throws Exception {
        peer = new SipPeer();
        app = new AppDriver();
        app.call("saveAndConnect", RegistrationTest.settings("127.0.0.1", peer.port, "UDP", "pw100"));
        app.event("registrationState", "registered");
    }

    @After
    public void stop() {
        peer.close();
    }

    private String error(String method, String options) throws Exception {
        return app.call(method, options).getJSONObject("error").getString("message");
    }

    private JSONObject data(String method, String options) throws Exception {
        return app.call(method, options).getJSONObject("data");
    }

    @Test
    public void outgoingCallConnectsMutesRoutesAndHangsUp() throws Exception {
        assertEquals("Autoriza el micrófono para utilizar Intercom y vuelve a intentar", error("makeCall", "{\"destination\":\"200\"}"));
        app.grantMicrophone();
        assertEquals("Ingresa una extensión", error("makeCall", "{\"destination\":\" \"}"));
        app.call("makeCall", "{\"destination\":\"200\"}");
        app.event("callState", "calling");
        assertEquals("200", app.event("callState", "connected").getJSONObject("data").getString("remote"));
        app.event("callState", "connected"); // streams running
        assertTrue(peer.saw("^INVITE sip:200@127.0.0.1 SIP/2.0\r\n.*\r\nm=audio \\d+ RTP/AVP 0 8 9\r\n"));
        assertEquals("Ya existe una llamada en curso", error("makeCall", "{\"destination\":\"200\"}"));

        assertTrue(data("setMute", "{\"muted\":true}").getBoolean("muted"));
        assertTrue(app.event("callState", "connected").getJSONObject("data").getBoolean("muted"));
        assertTrue(data("setSpeaker", "{\"enabled\":true}").getBoolean("speaker"));

        app.call("hangup", "{}");
        app.event("callState", "ended");
        app.event("callState", "idle");
        assertTrue(peer.saw("^BYE "));
    }

    @Test
    public void incomingCallIsAnsweredAndEndsWithTheOtherPhonesBye() throws Exception {
        app.grantMicrophone();
        assertEquals("No hay llamada entrante", error("answer", "{}"));
        assertEquals("No hay llamada activa", error("setMute", "{\"muted\":true}"));
        assertEquals("No hay llamada activa", error("setSpeaker", "{\"enabled\":true}"));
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
        peer.answers = false;
        app.grantMicrophone();
        app.call("makeCall", "{\"destination\":\"200\"}");
        app.event("callState", "error");
        app.event("callState", "idle");
    }

    @Test
    public void disconnectDuringACallEndsItAndUnregisters() throws Exception {
        app.grantMicrophone();
        app.call("makeCall", "{\"destination\":\"200\"}");
        app.event("callState", "connected");
        app.call("disconnect", "{}");
        app.event("registrationState", "disconnected");
        app.until(() -> peer.saw("^BYE ") && peer.saw("^REGISTER .*\r\nExpires: 0\r\n"));
        assertEquals("La extensión SIP no está registrada", error("makeCall", "{\"destination\":\"200\"}"));
    }
}
