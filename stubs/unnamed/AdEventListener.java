// Stand-in for the ad SDK's listener: every event does nothing unless overridden.
package unnamed;

public abstract class AdEventListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
