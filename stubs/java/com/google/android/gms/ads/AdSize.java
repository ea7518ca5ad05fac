// Stand-in for AdMob's AdSize (play-services-ads): the two sizes the app asks for, in dp (-1 = full width).
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * The height is fixed at 50 dp, whereas AdMob's SMART_BANNER height is automatic.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
