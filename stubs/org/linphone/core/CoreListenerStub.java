/* Part of the small working replacement for Linphone's Java API (org.linphone.core), which no registry
 * here serves: only the members that PAccessSipManager calls. SIP is handed to JAIN-SIP (Core). */
package org.linphone.core;

/** Receives the Core's events on the main thread; each method does nothing unless overridden. */
public class CoreListenerStub {
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}
}
