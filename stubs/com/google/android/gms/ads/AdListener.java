// Stand-in for the Google mobile ads listener, which Maven Central does not serve: callbacks
// that do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
