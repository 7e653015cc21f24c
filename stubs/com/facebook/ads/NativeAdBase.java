// Stand-in for com.facebook.ads.NativeAdBase (Facebook Audience Network SDK): only what
// AdChoicesView reads. The game builds no native ad; the no-argument ad never loads, the other
// constructor makes one that reports loaded with the given AdChoices label and link.
package com.facebook.ads;

import com.facebook.ads.internal.n.f;

public class NativeAdBase {
    private final boolean loaded;
    private final String adChoicesText;
    private final String adChoicesLinkUrl;
    private final f adChoices;

    public NativeAdBase() {
        this.loaded = false;
        this.adChoicesText = null;
        this.adChoicesLinkUrl = null;
        this.adChoices = new f(false, null);
    }

    public NativeAdBase(String adChoicesText, String adChoicesLinkUrl) {
        this.loaded = true;
        this.adChoicesText = adChoicesText;
        this.adChoicesLinkUrl = adChoicesLinkUrl;
        this.adChoices = new f(true, null);
    }

    public boolean isAdLoaded() {
        return this.loaded;
    }

    public String getAdChoicesText() {
        return this.adChoicesText;
    }

    public String getAdChoicesLinkUrl() {
        return this.adChoicesLinkUrl;
    }

    /** The AdChoices settings: whether to show the label (g) and its icon (y). */
    f h() {
        return this.adChoices;
    }

    f g() {
        return this.adChoices;
    }

    /** What the link opener is told about the ad: its AdChoices link. */
    String i() {
        return this.adChoicesLinkUrl;
    }
}
