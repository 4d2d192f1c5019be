/* Part of the small working replacement for Linphone's Java API (org.linphone.core), which no registry
 * here serves: only the members that PAccessSipManager calls. SIP is handed to JAIN-SIP (Core). */
package org.linphone.core;

import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/** One SIP registration: REGISTER to the server address, refreshed before it expires. */
public class Account {
    static final int EXPIRES = 3600;

    private final Core core;
    private final AccountParams params;
    private CallIdHeader callId;
    private long cseq;
    private final Runnable refresh = () -> register(EXPIRES);
    RegistrationState state = RegistrationState.None;
    boolean removed;

    Account(Core core, AccountParams params) {
        this.core = core;
        this.params = params;
    }

    public AccountParams getParams() { return params; }

    Address server() { return params.server; }

    Address identity() { return params.identity; }

    void register(int expires) {
        if (expires > 0) core.report(this, RegistrationState.Progress, "Registration in progress");
        try {
            SipURI uri = (SipURI) server().uri().clone();
            if (callId == null) callId = core.newCallId(server());
            Request request = core.request(Request.REGISTER, uri, identity(), identity(), callId, ++cseq, server());
            request.addHeader(core.factory.headers.createExpiresHeader(expires));
            // Credentials that answered this registration's last challenge go along at once.
            core.auth.setAuthenticationHeaders(request);
            core.send(request, this);
        } catch (Exception e) {
            if (expires > 0) core.report(this, RegistrationState.Failed, e.getMessage());
        }
    }

    void unregister() {
        core.main.removeCallbacks(refresh);
        removed = true;
        if (state == RegistrationState.Ok) register(0);
        core.report(this, RegistrationState.Cleared, "Unregistration done");
    }

    void onResponse(Response response) {
        int code = response.getStatusCode();
        if (removed || code < 200) return;
        if (code >= 300) {
            core.report(this, RegistrationState.Failed, response.getReasonPhrase());
            return;
        }
        ExpiresHeader expires = response.getExpires();
        int seconds = expires != null && expires.getExpires() > 0 ? expires.getExpires() : EXPIRES;
        core.main.postDelayed(refresh, seconds * 900L);
        core.report(this, RegistrationState.Ok, "Registration successful");
    }

    void onFailure(String reason) {
        if (!removed) core.report(this, RegistrationState.Failed, reason);
    }
}
