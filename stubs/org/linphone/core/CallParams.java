/* Part of the small working replacement for Linphone's Java API (org.linphone.core), which no registry
 * here serves: only the members that PAccessSipManager calls. SIP is handed to JAIN-SIP (Core). */
package org.linphone.core;

public class CallParams {
    boolean audioEnabled = true;
    boolean videoEnabled;

    public void setAudioEnabled(boolean enabled) { audioEnabled = enabled; }
    /**
     * Kept only, unlike Linphone: no video is ever offered.
     */
    public void setVideoEnabled(boolean enabled) { videoEnabled = enabled; }
}
