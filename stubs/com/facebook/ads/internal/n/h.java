// Stand-in for com.facebook.ads.internal.n.h (Facebook Audience Network SDK internals): an ad
// image's size in dp, as AdChoicesView reads it.
package com.facebook.ads.internal.n;

public final class h {
    private final int width;
    private final int height;

    public h(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int b() {
        return this.width;
    }

    public int c() {
        return this.height;
    }
}
