// Stand-in for the full-screen ad SDK: no network and no ad. A load succeeds at once, and show()
// only reports that the ad opened and closed.
package unnamed;

import android.content.Context;

public class FullScreenAd {
    public final Delegate delegate = new Delegate();
    private AdEventListener listener;

    public FullScreenAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestInfo request) {
        delegate.loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public void show() {
        if (delegate.loaded) {
            delegate.loaded = false;
            if (listener != null) {
                listener.onAdOpened();
                listener.onAdClosed();
            }
        }
    }

    public static class Delegate {
        boolean loaded;

        public boolean isLoaded() {
            return loaded;
        }
    }
}
