/*
 * Bridges a JavaScript layer to a shared SIP manager. load fetches the manager instance, registers
 * this plugin as its listener and asks for microphone permission; each plugin method then forwards
 * to the manager and resolves or rejects its PluginCall. Manager callbacks return through
 * onRegistration and onCall and are pushed to JavaScript as "registrationState" and "callState"
 * events. Connection settings pass through PAccessSecureStore: saveAndConnect writes them before
 * registering, connectSaved reads them back, getStatus reports them without the password, and
 * clearConfiguration disconnects before erasing them.
 */
package mx.dralavel.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PAccessVoIP")
public class PAccessVoIPPlugin extends Plugin implements PAccessSipManager.Listener {

    /**
     * Request code passed to the permission prompt; nothing in this class reads the prompt's
     * result.
     */
    private static final int AUDIO_PERMISSION_REQUEST = 9102;
    /**
     * Assigned only in load, so every plugin method and callback relies on load having run first.
     */
    private PAccessSipManager manager;

    @Override
    public void load() {
        manager = PAccessSipManager.getInstance(getContext());
        manager.setListener(this);
        requestMicrophoneIfNeeded();
    }

    private boolean hasMicrophone() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Prompts for RECORD_AUDIO only when it is not yet granted and an Activity is attached;
     * otherwise it does nothing, and any answer arrives later, not as a return value.
     */
    private void requestMicrophoneIfNeeded() {
        if (hasMicrophone()) return;
        if (getActivity() != null) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.RECORD_AUDIO }, AUDIO_PERMISSION_REQUEST);
        }
    }

    /**
     * Guard for the call methods: when permission is missing it starts the prompt and rejects this
     * call at once, so the caller must retry after granting.
     */
    private boolean requireMicrophone(PluginCall call) {
        if (hasMicrophone()) return true;
        requestMicrophoneIfNeeded();
        call.reject("Autoriza el micrófono para utilizar Intercom y vuelve a intentar");
        return false;
    }

    @Override
    public void onRegistration(String status, String message) {
        JSObject data = new JSObject();
        data.put("status", status);
        data.put("message", message);
        notifyListeners("registrationState", data);
    }

    @Override
    public void onCall(String status, String remote, boolean incoming, boolean muted, boolean speaker) {
        JSObject data = new JSObject();
        data.put("status", status);
        data.put("remote", remote);
        data.put("incoming", incoming);
        data.put("muted", muted);
        data.put("speaker", speaker);
        notifyListeners("callState", data);
    }

    @PluginMethod
    public void saveAndConnect(PluginCall call) {
        String server = call.getString("server");
        Integer port = call.getInt("port");
        String transport = call.getString("transport");
        String stun = call.getString("stun");
        // A missing or blank STUN value falls back to a fixed host before validation, so an empty
        // stun never reaches the store.
        if (stun == null || stun.trim().isEmpty()) stun = "nat-g.gdms.cloud";
        String username = call.getString("username");
        String password = call.getString("password");

        // The password is checked without trim, unlike server and username, so a password of only
        // spaces passes and is stored as given.
        if (server == null || server.trim().isEmpty() || username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            call.reject("Servidor, usuario y contraseña son obligatorios");
            return;
        }

        if (transport == null) transport = "TLS";
        // The default port follows the transport case-insensitively: "tls" gives 5061, any other
        // transport gives 5060; an explicit port is kept.
        if (port == null) port = transport.equalsIgnoreCase("TLS") ? 5061 : 5060;

        try {
            // Settings are saved before register, so they persist even if registration then
            // throws; either failure rejects with the exception message.
            PAccessSecureStore.save(getContext(), server.trim(), port, transport, stun.trim(), username.trim(), password);
            manager.register(server.trim(), port, transport, stun.trim(), username.trim(), password);
            requestMicrophoneIfNeeded();
            JSObject result = new JSObject();
            result.put("status", "connecting");
            // "connecting" only means registration was started; the outcome arrives later through
            // registrationState events.
            call.resolve(result);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void connectSaved(PluginCall call) {
        try {
            String server = PAccessSecureStore.getServer(getContext());
            int port = PAccessSecureStore.getPort(getContext());
            String transport = PAccessSecureStore.getTransport(getContext());
            String stun = PAccessSecureStore.getStun(getContext());
            String username = PAccessSecureStore.getUsername(getContext());
            String password = PAccessSecureStore.getPassword(getContext());
            // Saved settings count as absent when server, username or password is empty; port,
            // transport and stun are not checked.
            if (server.isEmpty() || username.isEmpty() || password.isEmpty()) {
                call.reject("No hay configuración SIP guardada");
                return;
            }
            manager.register(server, port, transport, stun, username, password);
            requestMicrophoneIfNeeded();
            JSObject result = new JSObject();
            result.put("status", "connecting");
            call.resolve(result);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("status", manager.getRegistrationStatus());
        result.put("message", manager.getRegistrationMessage());
        result.put("callStatus", manager.getCallStatus());
        result.put("remote", manager.getRemote());
        result.put("incoming", manager.isIncoming());
        result.put("muted", manager.isMuted());
        result.put("speaker", manager.isSpeaker());
        // These values come from the store rather than the manager, so they show the saved
        // configuration even while disconnected.
        result.put("server", PAccessSecureStore.getServer(getContext()));
        result.put("port", PAccessSecureStore.getPort(getContext()));
        result.put("transport", PAccessSecureStore.getTransport(getContext()));
        result.put("stun", PAccessSecureStore.getStun(getContext()));
        result.put("username", PAccessSecureStore.getUsername(getContext()));
        result.put("microphonePermission", hasMicrophone());
        call.resolve(result);
    }

    @PluginMethod
    public void makeCall(PluginCall call) {
        if (!requireMicrophone(call)) return;
        String destination = call.getString("destination");
        try {
            manager.call(destination);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void answer(PluginCall call) {
        if (!requireMicrophone(call)) return;
        try {
            manager.answer();
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void hangup(PluginCall call) {
        // Logs, at error level, the caller's source tag, defaulting to "UNKNOWN", to trace what
        // ended a call; hangup always resolves.
        Log.e("PAccessSIP", "PACCESS_HANGUP_SOURCE=" + call.getString("source", "UNKNOWN"));
        manager.hangup();
        call.resolve();
    }

    @PluginMethod
    public void setMute(PluginCall call) {
        Boolean muted = call.getBoolean("muted");
        // A missing flag means false, so setMute with no argument unmutes; the result holds the
        // manager's returned value rather than the request.
        if (muted == null) muted = false;
        try {
            JSObject result = new JSObject();
            result.put("muted", manager.setMute(muted));
            call.resolve(result);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        Boolean enabled = call.getBoolean("enabled");
        // A missing flag means false, so setSpeaker with no argument turns the speaker off; the
        // result holds the manager's returned value.
        if (enabled == null) enabled = false;
        try {
            JSObject result = new JSObject();
            result.put("speaker", manager.setSpeaker(enabled));
            call.resolve(result);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        manager.disconnect();
        call.resolve();
    }

    @PluginMethod
    public void clearConfiguration(PluginCall call) {
        // Disconnecting before clearing keeps the manager from staying registered with credentials
        // that are no longer stored.
        manager.disconnect();
        PAccessSecureStore.clear(getContext());
        call.resolve();
    }
}
