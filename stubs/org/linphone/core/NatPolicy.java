/* Part of the small working replacement for Linphone's Java API (org.linphone.core), which no registry
 * here serves: only the members that PAccessSipManager calls. SIP is handed to JAIN-SIP (Core). */
package org.linphone.core;

/** A plain stand-in: keeps its settings; no STUN, ICE or TURN traffic is sent. */
public class NatPolicy {
    private String stunServer;
    private boolean stunEnabled, iceEnabled;

    public void setStunServer(String server) { stunServer = server; }
    public String getStunServer() { return stunServer; }
    public void setStunEnabled(boolean enabled) { stunEnabled = enabled; }
    public boolean isStunEnabled() { return stunEnabled; }
    public void setIceEnabled(boolean enabled) { iceEnabled = enabled; }
    public boolean isIceEnabled() { return iceEnabled; }
    /**
     * Always false, unlike Linphone, which reports whether TURN is enabled.
     */
    public boolean isTurnEnabled() { return false; }
    /** No address is ever discovered, as nothing is sent. */
    public String getNatV4Address() { return null; }
    /** Sends nothing: the STUN server is never contacted. */
    public void resolveStunServer() {}
}
