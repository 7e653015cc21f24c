// Stand-in for com.facebook.ads.internal.n.f (Facebook Audience Network SDK internals): a native
// ad's AdChoices settings, as AdChoicesView reads them, and its icon loader.
package com.facebook.ads.internal.n;

import android.widget.ImageView;

public final class f {
    private final boolean showAdChoices;
    private final h icon;

    public f(boolean showAdChoices, h icon) {
        this.showAdChoices = showAdChoices;
        this.icon = icon;
    }

    /** Whether the AdChoices label is shown for a loaded ad. */
    public boolean g() {
        return this.showAdChoices;
    }

    /** The AdChoices icon, or null. */
    public h y() {
        return this.icon;
    }

    /** Puts the icon into the view; the stand-in has no image to fetch, so the view stays empty. */
    public static void a(h icon, ImageView view) {
    }
}
