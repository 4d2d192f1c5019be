/* Part of the small working replacement for Linphone's Java API (org.linphone.core), which no registry
 * here serves: only the members that PAccessSipManager calls. SIP is handed to JAIN-SIP (Core). */
package org.linphone.core;

public class AccountParams {
    Address identity, server;
    NatPolicy natPolicy;
    boolean outboundProxy, registerEnabled;

    public void setIdentityAddress(Address address) { identity = address; }
    public void setServerAddress(Address address) { server = address; }
    public void setNatPolicy(NatPolicy policy) { natPolicy = policy; }
    public NatPolicy getNatPolicy() { return natPolicy; }
    public void setOutboundProxyEnabled(boolean enabled) { outboundProxy = enabled; }
    public void setRegisterEnabled(boolean enabled) { registerEnabled = enabled; }
}
