/*
 * Runs one shared Linphone Core that registers a single SIP account, places or answers one call at
 * a time and reports state to one Listener. register and call create and start the core lazily
 * through ensureCore. Core callbacks then update the shared status strings and flags, which
 * notifyRegistration and notifyCall push to the listener and the getters expose. currentCall is
 * set by call and by call-state events, and cleared on terminal events, in disconnectAccountOnly
 * and in disconnect. call expands bare extensions with the server and transport saved in
 * PAccessSecureStore, not the values last passed to register.
 */
package mx.dralavel.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.NatPolicy;
import org.linphone.core.PayloadType;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

public class PAccessSipManager {
    /**
     * Status strings sent for registration are registered, connecting, error, disconnected or a
     * lowercased state name; for calls they are incoming, calling, connected, ended, error, idle
     * or a lowercased state name.
     */
    public interface Listener {
        void onRegistration(String status, String reason);
        void onCall(String status, String remote, boolean incoming, boolean muted, boolean speaker);
    }

    /**
     * Created on the first getInstance call and never reset. getInstance locks the class, while
     * the other synchronized methods lock this instance.
     */
    private static PAccessSipManager instance;

    /**
     * Holds the application context, so the singleton never keeps the Activity passed to
     * getInstance.
     */
    private final Context context;
    /**
     * Null until ensureCore runs. answer uses it without a check; a tracked call exists only after
     * the core has created or reported one.
     */
    private Core core;
    private Account account;
    /**
     * The only call the manager acts on: answer, hangup, setMute and setSpeaker target it, and
     * call refuses to start while it is set.
     */
    private Call currentCall;
    private Listener listener;
    private Ringtone ringtone;

    /**
     * These fields are the last reported state. Each notify sends them together, disconnect resets
     * them together, and call requires registrationStatus to be registered before dialing.
     */
    private String registrationStatus = "disconnected";
    private String registrationMessage = "";
    private String callStatus = "idle";
    private String remote = "";
    private boolean incoming = false;
    private boolean muted = false;
    private boolean speaker = false;

    private PAccessSipManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is kept; contexts passed later are ignored.
     */
    public static synchronized PAccessSipManager getInstance(Context context) {
        if (instance == null) instance = new PAccessSipManager(context);
        return instance;
    }

    /**
     * Replaces any earlier listener; passing null silences notifications because both notify
     * methods check for it.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Applied when a call connects, is answered or is dialed, and undone by restoreAudioMode on
     * end, error, hangup and disconnect. A missing AudioManager or any exception leaves the mode
     * unchanged and raises no error.
     */
    private void enableCommunicationMode() {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (audioManager == null) return;

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (Exception ignore) {}
    }

    private void restoreAudioMode() {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (audioManager == null) return;

            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ignore) {}
    }

    private void startRingtone() {
        // Stopping first means at most one Ringtone is held, so a second incoming event cannot
        // leave an older tone playing without a reference.
        stopRingtone();

        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(context, uri);

            if (ringtone != null) ringtone.play();
        } catch (Exception ignore) {}
    }

    private void stopRingtone() {
        try {
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        } catch (Exception ignore) {}

        // Cleared even when stop failed, so the next startRingtone always uses a fresh Ringtone.
        ringtone = null;
    }

    /**
     * Runs only once per instance, because later calls return at the null check. The listener is
     * added before core.start(), and codecs are filtered after start.
     */
    private void ensureCore() {
        if (core != null) return;

        try {
            // A failure to enable debug logging is only logged and does not stop core creation.
            Factory.instance().setDebugMode(true, "PAccessLinphone");
        } catch (Exception error) {
            Log.e("PAccessSIP", "No fue posible activar debug Linphone", error);
        }

        Log.i("PAccessSIP", "Creando Core Linphone");

        core = Factory.instance().createCore(null, null, context);

        try {
            // Marks each extended speaker or earpiece device for ringing. Any error here is
            // ignored and leaves the library's own ringing devices in place.
            for (AudioDevice device : core.getExtendedAudioDevices()) {
                AudioDevice.Type type = device.getType();

                if (type == AudioDevice.Type.Speaker || type == AudioDevice.Type.Earpiece) {
                    device.setUseForRinging(true);
                }
            }
        } catch (Exception ignore) {}

        core.addListener(new CoreListenerStub() {
            @Override
            public void onAccountRegistrationStateChanged(
                    Core core,
                    Account account,
                    RegistrationState state,
                    String message
            ) {
                // A null message becomes empty, so the listener never receives null here.
                registrationMessage = message == null ? "" : message;

                Log.i("PAccessSIP", "REGISTRATION state=" + state + " message=" + registrationMessage);

                // Maps library states to UI strings: Ok becomes registered, Progress connecting,
                // Failed error, and Cleared or None disconnected. Any other state is passed on as
                // its lowercased name.
                switch (state) {
                    case Ok:
                        registrationStatus = "registered";
                        break;
                    case Progress:
                        registrationStatus = "connecting";
                        break;
                    case Failed:
                        registrationStatus = "error";
                        break;
                    case Cleared:
                    case None:
                        registrationStatus = "disconnected";
                        break;
                    default:
                        registrationStatus = state.toString().toLowerCase();
                        break;
                }

                notifyRegistration();
            }

            // Runs for every call the core reports, not only currentCall. It updates remote,
            // incoming and callStatus and notifies the listener. For terminal states it also
            // clears currentCall and schedules a reset to idle.
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                // A late End, Released or Error of an earlier call leaves the tracked call alone.
                if (currentCall != null && currentCall != call && (state == Call.State.End || state == Call.State.Released || state == Call.State.Error)) return;

                // Every other call event replaces currentCall, so if two calls exist, the last
                // one reported becomes current.
                currentCall = call;

                Log.i("PAccessSIP", "CALL state=" + state + " dir=" + call.getDir() + " message=" + message);

                try {
                    // Shows the remote username, or the whole URI when the username is null or
                    // empty. Any exception leaves remote empty.
                    Address address = call.getRemoteAddress();
                    String displayUser = address.getUsername();

                    remote = displayUser == null || displayUser.isEmpty() ? address.asStringUriOnly() : displayUser;
                } catch (Exception ignore) {
                    remote = "";
                }

                incoming = call.getDir() == Call.Dir.Incoming;

                switch (state) {
                    case IncomingReceived:
                        callStatus = "incoming";
                        // Only incoming calls ring. The tone stops on connect, end, error, answer,
                        // hangup or disconnect.
                        startRingtone();
                        break;

                    case OutgoingInit:
                    case OutgoingProgress:
                    case OutgoingRinging:
                        callStatus = "calling";
                        break;

                    case Connected:
                    case StreamsRunning:
                        callStatus = "connected";
                        stopRingtone();
                        // Connected and StreamsRunning both run this branch. Each time, it
                        // re-enters communication mode, unmutes the microphone and resets muted.
                        enableCommunicationMode();

                        try {
                            call.setMicrophoneMuted(false);
                            muted = false;
                        } catch (Exception ignore) {}
                        break;

                    case End:
                    case Released:
                        callStatus = "ended";
                        stopRingtone();
                        restoreAudioMode();
                        // Unlike the Error branch, this branch also clears the muted and speaker
                        // flags.
                        muted = false;
                        speaker = false;
                        break;

                    case Error:
                        callStatus = "error";
                        stopRingtone();
                        restoreAudioMode();
                        break;

                    default:
                        // Any other state, such as Paused, is passed on as its lowercased name.
                        callStatus = state.toString().toLowerCase();
                        break;
                }

                // The listener receives the terminal status, such as ended, before currentCall is
                // cleared and the idle reset is scheduled.
                notifyCall();

                if (state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
                    currentCall = null;

                    // After 900 ms on the main looper, the state resets to idle only if no newer
                    // call has been tracked in the meantime. Example: End arrives, and an
                    // IncomingReceived 500 ms later sets currentCall, so the reset at 900 ms is
                    // skipped and the incoming call stays shown. End followed by Released
                    // schedules two resets, and each one sends idle again.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (currentCall == null) {
                            callStatus = "idle";
                            remote = "";
                            incoming = false;
                            notifyCall();
                        }
                    }, 900);
                }
            }
        });

        // Codec filtering runs after start, over every audio payload type the core offers.
        core.start();

        // Solo se habilitan los códecs de audio PCMU, PCMA y G722.
        try {
            for (PayloadType pt : core.getAudioPayloadTypes()) {
                String mime = pt.getMimeType();
                // Matches names without regard to case; a payload whose MIME type is null is
                // disabled.
                boolean allowed =
                        mime != null && (
                                mime.equalsIgnoreCase("PCMU") ||
                                mime.equalsIgnoreCase("PCMA") ||
                                mime.equalsIgnoreCase("G722")
                        );

                pt.enable(allowed);

                Log.i("PAccessSIP", "AUDIO CODEC " + mime + " enabled=" + allowed);
            }
        } catch (Exception error) {
            Log.e("PAccessSIP", "Error configurando codecs de audio", error);
        }
    }

    /**
     * Both notifiers call the listener on the thread that triggered them: the caller of a public
     * method, the core callback, or the main looper for the delayed idle reset.
     */
    private void notifyRegistration() {
        if (listener != null) listener.onRegistration(registrationStatus, registrationMessage);
    }

    private void notifyCall() {
        if (listener != null) {
            listener.onCall(callStatus, remote, incoming, muted, speaker);
        }
    }

    private String cleanServer(String server) throws Exception {
        String clean = server == null ? "" : server.trim();

        clean = clean.replaceFirst("(?i)^https://", "")
                .replaceFirst("(?i)^http://", "")
                .replaceFirst("(?i)^sips://", "")
                .replaceFirst("(?i)^sip://", "")
                .replaceFirst("(?i)^sips:", "")
                .replaceFirst("(?i)^sip:", "")
                .trim();

        int slash = clean.indexOf('/');
        if (slash >= 0) clean = clean.substring(0, slash);

        // Quita el puerto solo cuando hay un único ':' seguido de dígitos.
        int colon = clean.lastIndexOf(':');
        // An IPv6 literal has several colons and keeps all of them. host:abc keeps its suffix
        // because the suffix is not all digits, and colon > 0 leaves a leading colon in place.
        if (colon > 0 && clean.indexOf(':') == colon && clean.substring(colon + 1).matches("\\d+")) {
            clean = clean.substring(0, colon);
        }

        // Null, blank or scheme-only input such as sip: ends up empty and throws.
        if (clean.isEmpty()) throw new Exception("Servidor SIP no válido");

        return clean;
    }

    /**
     * Compares without regard to case. Null, or any value other than UDP or TCP, selects TLS.
     */
    private TransportType transport(String value) {
        if (value != null && value.equalsIgnoreCase("UDP")) return TransportType.Udp;
        if (value != null && value.equalsIgnoreCase("TCP")) return TransportType.Tcp;

        return TransportType.Tls;
    }

    /**
     * Replaces any existing account with a new one. The registration outcome arrives later through
     * onAccountRegistrationStateChanged; the connecting status sent at the end is only the
     * starting point. Nothing here saves settings, yet call reads the server and transport from
     * PAccessSecureStore.
     */
    public synchronized void register(
            String server,
            int port,
            String transport,
            String stun,
            String username,
            String password
    ) throws Exception {
        ensureCore();
        // Drops the previous call, account and credentials first, so they are gone even if
        // validation below throws.
        disconnectAccountOnly();

        String domain = cleanServer(server);
        TransportType type = transport(transport);

        // TLS uses sips: for both the identity and the registrar, and other transports use sip:.
        // Example: user 101, server host, TLS and port 5061 give identity sips:101@host and
        // registrar sips:host:5061.
        String scheme = type == TransportType.Tls ? "sips:" : "sip:";
        Address identity = Factory.instance().createAddress(scheme + username + "@" + domain);

        if (identity == null) throw new Exception("Identidad SIP no válida");

        // Credentials are keyed by username and domain and hold the password as given; the other
        // arguments are left null.
        AuthInfo authInfo = Factory.instance().createAuthInfo(
                username,
                null,
                password,
                null,
                null,
                domain,
                null
        );

        core.addAuthInfo(authInfo);

        // Registrar SIP con el puerto y transporte configurados.
        Address registrar = Factory.instance().createAddress(scheme + domain + ":" + port);
        if (registrar == null) throw new Exception("Servidor SIP no válido");
        // Sets the transport on the registrar address, since the URI built above carries only
        // scheme, host and port.
        registrar.setTransport(type);

        AccountParams accountParams = core.createAccountParams();
        accountParams.setIdentityAddress(identity);
        accountParams.setServerAddress(registrar);

        // Política STUN/ICE usada por la cuenta SIP.
        String resolvedStun = stun == null || stun.trim().isEmpty()
                ? "nat-g.gdms.cloud"
                : stun.replaceFirst("(?i)^stun:", "").trim();

        // A null or blank stun falls back to a fixed default host. Otherwise a leading stun:
        // prefix is stripped without regard to case, so stun:host:3478 becomes host:3478. Both
        // STUN and ICE are enabled on this account-level policy.
        NatPolicy accountNatPolicy = core.createNatPolicy();
        accountNatPolicy.setStunServer(resolvedStun);
        accountNatPolicy.setStunEnabled(true);
        accountNatPolicy.setIceEnabled(true);

        try {
            // Resolution is only requested here; a failure is logged and registration continues.
            accountNatPolicy.resolveStunServer();

            Log.i(
                    "PAccessSIP",
                    "ACCOUNT STUN resolution requested: " + resolvedStun
            );
        } catch (Exception error) {
            Log.e("PAccessSIP", "ACCOUNT STUN resolution error", error);
        }

        accountParams.setNatPolicy(accountNatPolicy);

        Log.i(
                "PAccessSIP",
                "ACCOUNT NAT STUN_ONLY stun=" + accountNatPolicy.isStunEnabled()
                        + " ice=" + accountNatPolicy.isIceEnabled()
                        + " server=[" + accountNatPolicy.getStunServer() + "]"
        );

        // Sends requests through the registrar address, which serves as the outbound proxy.
        accountParams.setOutboundProxyEnabled(true);

        Log.i("PAccessSIP", "OUTBOUND PROXY enabled: " + registrar.asStringUriOnly());

        accountParams.setRegisterEnabled(true);

        account = core.createAccount(accountParams);
        core.addAccount(account);
        // The new account becomes the core's default account, which the diagnostics in call read
        // back.
        core.setDefaultAccount(account);

        Log.i(
                "PAccessSIP",
                "REGISTER REQUEST identity=" + identity.asStringUriOnly()
                        + " registrar=" + registrar.asStringUriOnly()
                        + " transport=" + type
        );

        // Reports connecting right away, so the listener learns of the attempt before the first
        // core callback.
        registrationStatus = "connecting";
        registrationMessage = "";
        notifyRegistration();
    }

    /**
     * Starts one outgoing audio-only call. It needs registered status and no tracked call. A
     * destination starting with sip: or sips:, in any case, is used as given; any other
     * destination is expanded.
     */
    public synchronized void call(String destination) throws Exception {
        ensureCore();

        if (!"registered".equals(registrationStatus)) {
            throw new Exception("La extensión SIP no está registrada");
        }

        if (currentCall != null) throw new Exception("Ya existe una llamada en curso");

        String clean = destination == null ? "" : destination.trim();

        if (clean.isEmpty()) throw new Exception("Ingresa una extensión");

        if (!clean.toLowerCase().startsWith("sip:") && !clean.toLowerCase().startsWith("sips:")) {
            // Uses the stored server and transport, not the arguments of the last register call.
            // Only a transport equal to TLS, ignoring case, gives sips:. Example: 101 with stored
            // host and TLS becomes sips:101@host. If no server was saved, cleanServer receives an
            // empty string and throws.
            String domain = cleanServer(PAccessSecureStore.getServer(context));
            String transport = PAccessSecureStore.getTransport(context);
            String scheme = "TLS".equalsIgnoreCase(transport) ? "sips:" : "sip:";

            clean = scheme + clean + "@" + domain;
        }

        Address address = Factory.instance().createAddress(clean);

        if (address == null) throw new Exception("Destino SIP no válido");

        // Passing null builds parameters for a new outgoing call rather than for an existing one.
        CallParams callParams = core.createCallParams(null);

        if (callParams == null) throw new Exception("No fue posible crear parámetros de llamada");

        callParams.setAudioEnabled(true);
        callParams.setVideoEnabled(false);

        // Audio mode switches before the invite. It is restored right here if the invite fails,
        // and otherwise by the call-state handler on end or error.
        enableCommunicationMode();

        // Diagnóstico de las políticas NAT antes de llamar.
        NatPolicy coreNatPolicy = null;

        // The three blocks below only log the NAT settings of the core, the account and the
        // default account. Each catches its own errors, so a failed read never blocks the call.
        try {
            coreNatPolicy = core.getNatPolicy();

            if (coreNatPolicy != null) {
                Log.i(
                        "PAccessSIP",
                        "RUNTIME CORE NAT stun=" + coreNatPolicy.isStunEnabled()
                                + " ice=" + coreNatPolicy.isIceEnabled()
                                + " server=[" + coreNatPolicy.getStunServer() + "]"
                );
            } else {
                Log.i("PAccessSIP", "RUNTIME CORE NAT=null");
            }
        } catch (Exception error) {
            Log.e("PAccessSIP", "RUNTIME CORE NAT read error", error);
        }

        try {
            NatPolicy accountNatPolicy = account != null && account.getParams() != null
                    ? account.getParams().getNatPolicy()
                    : null;

            if (accountNatPolicy != null) {
                Log.i(
                        "PAccessSIP",
                        "RUNTIME ACCOUNT NAT stun=" + accountNatPolicy.isStunEnabled()
                                + " ice=" + accountNatPolicy.isIceEnabled()
                                + " server=[" + accountNatPolicy.getStunServer() + "]"
                );
            } else {
                Log.i("PAccessSIP", "RUNTIME ACCOUNT NAT=null");
            }
        } catch (Exception error) {
            Log.e("PAccessSIP", "RUNTIME ACCOUNT NAT read error", error);
        }

        // Política NAT de la cuenta por defecto del Core.
        try {
            Account defaultAccount = core.getDefaultAccount();

            if (defaultAccount != null && defaultAccount.getParams() != null) {
                NatPolicy natPolicy = defaultAccount.getParams().getNatPolicy();

                if (natPolicy != null) {
                    Log.i("PAccessSIP", "STUN DIAG natV4=[" + natPolicy.getNatV4Address() + "]" +
                            " server=[" + natPolicy.getStunServer() + "]" +
                            " stun=" + natPolicy.isStunEnabled() +
                            " ice=" + natPolicy.isIceEnabled() +
                            " turn=" + natPolicy.isTurnEnabled());
                } else {
                    Log.i("PAccessSIP", "STUN DIAG NatPolicy=[null]");
                }
            } else {
                Log.i("PAccessSIP", "STUN DIAG Account=[null]");
            }
        } catch (Exception error) {
            Log.e("PAccessSIP", "STUN DIAG error", error);
        }

        Log.i("PAccessSIP", "OUTGOING CALL target=" + address.asStringUriOnly());

        Call outgoingCall = core.inviteAddressWithParams(address, callParams);
        if (outgoingCall == null) {
            restoreAudioMode();
            throw new Exception("No fue posible iniciar la llamada");
        }

        // Set here as well as by the outgoing state events, so a second call() is refused even if
        // no state event has arrived yet.
        currentCall = outgoingCall;
    }

    /**
     * Accepts the tracked call that the IncomingReceived handler stored. It uses audio-only
     * parameters built from that call when they are available, and a plain accept otherwise.
     */
    public synchronized void answer() throws Exception {
        if (currentCall == null) throw new Exception("No hay llamada entrante");

        stopRingtone();
        enableCommunicationMode();

        CallParams params = core.createCallParams(currentCall);

        if (params != null) {
            params.setAudioEnabled(true);
            params.setVideoEnabled(false);
            currentCall.acceptWithParams(params);
        } else {
            currentCall.accept();
        }

        // Unmute failures are ignored; muted is reset only when the call accepted the change.
        try {
            currentCall.setMicrophoneMuted(false);
            muted = false;
        } catch (Exception ignore) {}
    }

    /**
     * Only asks the call to terminate; currentCall and callStatus change later through the End and
     * Released events. With no tracked call, it still stops ringing and restores normal audio. The
     * logged exception exists only to record the caller's stack trace and is never thrown.
     */
    public synchronized void hangup() {
        Log.e("PAccessSIP", "HANGUP() INVOCADO - TRAZA DEL LLAMADOR", new Exception("PACCESS_HANGUP_CALLER"));
        stopRingtone();

        if (currentCall != null) {
            try {
                currentCall.terminate();
            } catch (Exception ignore) {}
        }

        restoreAudioMode();
    }

    public synchronized boolean setMute(boolean value) throws Exception {
        if (currentCall == null) throw new Exception("No hay llamada activa");

        currentCall.setMicrophoneMuted(value);
        // Reads the mute state back from the call, so the value returned and notified is what the
        // call reports, not what was requested.
        muted = currentCall.getMicrophoneMuted();

        notifyCall();

        return muted;
    }

    /**
     * Picks the first Speaker device for true or the first Earpiece device for false from
     * core.getAudioDevices(), routes the call to it and records the requested value. It throws
     * when that device type is missing, and speaker stays unchanged.
     */
    public synchronized boolean setSpeaker(boolean value) throws Exception {
        if (core == null || currentCall == null) throw new Exception("No hay llamada activa");

        AudioDevice target = null;

        for (AudioDevice device : core.getAudioDevices()) {
            if (value && device.getType() == AudioDevice.Type.Speaker) {
                target = device;
                break;
            }

            if (!value && device.getType() == AudioDevice.Type.Earpiece) {
                target = device;
                break;
            }
        }

        if (target == null) {
            throw new Exception(value ? "Altavoz no disponible" : "Auricular no disponible");
        }

        currentCall.setOutputAudioDevice(target);
        speaker = value;

        notifyCall();

        return speaker;
    }

    /**
     * Tears down the call, account and credentials without changing the status fields or notifying
     * the listener. register calls it before creating the new account, and disconnect adds the
     * state reset. Because currentCall becomes null, later End or Released events of the
     * terminated call pass the stale-event guard and are still reported.
     */
    private synchronized void disconnectAccountOnly() {
        Log.e("PAccessSIP", "DISCONNECT_ACCOUNT_ONLY() INVOCADO - TRAZA DEL LLAMADOR", new Exception("PACCESS_DISCONNECT_CALLER"));
        stopRingtone();

        // Without a core there is nothing more to remove, and ringing has already stopped.
        if (core == null) return;

        if (currentCall != null) {
            try {
                currentCall.terminate();
            } catch (Exception ignore) {}

            currentCall = null;
        }

        if (account != null) {
            try {
                core.removeAccount(account);
            } catch (Exception ignore) {}

            account = null;
        }

        try {
            // Clears every stored credential, not only those of this account.
            core.clearAllAuthInfo();
        } catch (Exception ignore) {}

        restoreAudioMode();
    }

    /**
     * Full reset: after teardown, every status field returns to its initial value and both
     * listener methods fire, registration first.
     */
    public synchronized void disconnect() {
        disconnectAccountOnly();

        registrationStatus = "disconnected";
        registrationMessage = "";
        callStatus = "idle";
        remote = "";
        incoming = false;
        muted = false;
        speaker = false;

        notifyRegistration();
        notifyCall();
    }

    /**
     * Getters return the values most recently sent to the listener, so state can be polled without
     * a listener.
     */
    public String getRegistrationStatus() {
        return registrationStatus;
    }

    public String getRegistrationMessage() {
        return registrationMessage;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public String getRemote() {
        return remote;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isSpeaker() {
        return speaker;
    }
}
