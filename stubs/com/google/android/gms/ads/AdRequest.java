// Stand-in for the Google mobile ads request, which Maven Central does not serve: it carries
// nothing, since no ad server is reached.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
