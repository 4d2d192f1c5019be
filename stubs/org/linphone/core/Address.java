/* Part of the small working replacement for Linphone's Java API (org.linphone.core), which no registry
 * here serves: only the members that PAccessSipManager calls. SIP is handed to JAIN-SIP (Core). */
package org.linphone.core;

import javax.sip.address.SipURI;

public class Address {
    final javax.sip.address.Address address;

    Address(javax.sip.address.Address address) { this.address = address; }

    SipURI uri() { return (SipURI) address.getURI(); }

    /** The transport this address asks for: its transport parameter, else TLS for sips and UDP. */
    String transport() {
        String param = uri().getTransportParam();
        return param != null ? param.toLowerCase() : uri().isSecure() ? "tls" : "udp";
    }

    public String getUsername() { return uri().getUser(); }
    public String asStringUriOnly() { return uri().toString(); }

    public void setTransport(TransportType type) {
        try {
            uri().setTransportParam(type.name().toLowerCase());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
