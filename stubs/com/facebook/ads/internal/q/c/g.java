// Stand-in for com.facebook.ads.internal.q.c.g (Facebook Audience Network SDK internals): opens an
// ad's link in the browser.
package com.facebook.ads.internal.q.c;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class g {
    public g() {
    }

    public static void a(g opener, Context context, Uri uri, String adLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
