/* Part of the small working replacement for Linphone's Java API (org.linphone.core), which no registry
 * here serves: only the members that PAccessSipManager calls. SIP is handed to JAIN-SIP (Core). */
package org.linphone.core;

import gov.nist.javax.sip.clientauthutils.UserCredentials;

/** Credentials that JAIN-SIP's digest helper answers a 401 or 407 challenge with. */
public class AuthInfo implements UserCredentials {
    final String username, password, realm, domain;

    AuthInfo(String username, String password, String realm, String domain) {
        this.username = username;
        this.password = password;
        this.realm = realm;
        this.domain = domain;
    }

    @Override public String getUserName() { return username; }
    @Override public String getPassword() { return password; }
    @Override public String getSipDomain() { return domain; }
}
