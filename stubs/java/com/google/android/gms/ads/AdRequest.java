// Stand-in for AdMob's AdRequest (play-services-ads): an empty request made by its Builder.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            // The request carries no targeting, unlike AdMob's.
            return new AdRequest();
        }
    }
}
