// Stand-in for the mobile ads service (not served by a registry): no ad is ever served.
package com.google.android.gms.ads;

public class VideoController {

    /**
     * Ignored here, so onVideoEnd never fires.
     */
    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
