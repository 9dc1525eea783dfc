// Stand-in for Google Mobile Ads' AdRequest: a local stand-in that carries no targeting data.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
