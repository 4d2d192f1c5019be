/* Part of the small working replacement for Linphone's Java API (org.linphone.core), which no registry
 * here serves: only the members that PAccessSipManager calls. SIP is handed to JAIN-SIP (Core). */
package org.linphone.core;

import android.content.Context;
import android.util.Log;

import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

public class Factory {
    private static Factory instance;

    final AddressFactory addresses = new AddressFactoryImpl();
    final HeaderFactory headers = new HeaderFactoryImpl();
    final MessageFactory messages = new MessageFactoryImpl();
    private String logTag = "Linphone";
    private boolean debug;

    public static synchronized Factory instance() {
        if (instance == null) instance = new Factory();
        return instance;
    }

    public void setDebugMode(boolean enable, String tag) {
        debug = enable;
        logTag = tag;
    }

    void log(String message) {
        if (debug) Log.d(logTag, message);
    }

    /**
     * The paths and context are ignored, unlike Linphone, which reads and writes its configuration
     * there.
     */
    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core(this);
    }

    /** Parses a sip: or sips: URI; anything else gives null. */
    public Address createAddress(String text) {
        try {
            javax.sip.address.Address address = addresses.createAddress(text);
            return address.getURI().isSipURI() ? new Address(address) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * userid, ha1 and algorithm are dropped, unlike Linphone, which uses them for digest
     * authentication.
     */
    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain, String algorithm) {
        return new AuthInfo(username, passwd, realm, domain);
    }
}
