/* Part of the small working replacement for Linphone's Java API (org.linphone.core), which no registry
 * here serves: only the members that PAccessSipManager calls. SIP is handed to JAIN-SIP (Core). */
package org.linphone.core;

public class PayloadType {
    final String mimeType;
    final int number, clockRate;
    boolean enabled = true;

    PayloadType(String mimeType, int number, int clockRate) {
        this.mimeType = mimeType;
        this.number = number;
        this.clockRate = clockRate;
    }

    public String getMimeType() { return mimeType; }
    public void enable(boolean enable) { enabled = enable; }
}
