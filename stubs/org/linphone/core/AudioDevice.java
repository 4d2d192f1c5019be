/* Part of the small working replacement for Linphone's Java API (org.linphone.core), which no registry
 * here serves: only the members that PAccessSipManager calls. SIP is handed to JAIN-SIP (Core).
 * Audio devices are the phone's: this plain stand-in only keeps what it is given.
 */
package org.linphone.core;

public class AudioDevice {
    /**
     * Linphone's Type has further kinds, such as Bluetooth and Headset.
     */
    public enum Type { Earpiece, Speaker }

    private final Type type;
    boolean useForRinging;

    AudioDevice(Type type) { this.type = type; }

    public Type getType() { return type; }
    public void setUseForRinging(boolean use) { useForRinging = use; }
}
