/* Part of the small working replacement for Linphone's Java API (org.linphone.core), which no registry
 * here serves: only the members that PAccessSipManager calls. SIP is handed to JAIN-SIP (Core). */
package org.linphone.core;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;

/** One call; its signalling is done by the Core. Microphone and output device are the phone's: kept only. */
public class Call {
    /**
     * Linphone's Call.State has more values, such as Idle and Paused.
     */
    public enum State { IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, End, Released, Error }

    public enum Dir { Outgoing, Incoming }

    private final Core core;
    final Dir dir;
    final Address remote;
    final String id;
    final Account account;
    State state;
    ClientTransaction transaction;
    ServerTransaction serverTransaction;
    Dialog dialog;
    String tag, answer;
    private boolean microphoneMuted;
    private AudioDevice outputDevice;

    Call(Core core, Dir dir, Address remote, String id, Account account) {
        this.core = core;
        this.dir = dir;
        this.remote = remote;
        this.id = id;
        this.account = account;
    }

    public Dir getDir() { return dir; }
    public Address getRemoteAddress() { return remote; }
    public void accept() { core.accept(this); }
    /**
     * The params are ignored here, unlike Linphone, which answers with them.
     */
    public void acceptWithParams(CallParams params) { core.accept(this); }
    public void terminate() { core.terminate(this); }
    public void setMicrophoneMuted(boolean muted) { microphoneMuted = muted; }
    public boolean getMicrophoneMuted() { return microphoneMuted; }
    public void setOutputAudioDevice(AudioDevice device) { outputDevice = device; }
}
