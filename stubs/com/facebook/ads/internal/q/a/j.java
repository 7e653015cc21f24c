// Stand-in for com.facebook.ads.internal.q.a.j (Facebook Audience Network SDK internals): marks a
// view as one of the SDK's own parts. The stand-in keeps no record of the marks.
package com.facebook.ads.internal.q.a;

import android.view.View;

public enum j {
    INTERNAL_AD_CHOICES_ICON;

    public static void a(View view, j type) {
    }
}
