// Stand-in for com.facebook.ads.internal.q.a.x (Facebook Audience Network SDK internals): the
// screen density that AdChoicesView scales its sizes by.
package com.facebook.ads.internal.q.a;

import android.content.res.Resources;

public final class x {
    public static float b = Resources.getSystem().getDisplayMetrics().density;

    private x() {
    }
}
