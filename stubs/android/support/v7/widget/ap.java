// Stand-in for the support library's obfuscated drawable manager android.support.v7.widget.ap: one
// shared instance that reads drawable resources.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ap {
    private static final ap instance = new ap();

    private ap() {
    }

    public static ap a() {
        return instance;
    }

    public Drawable a(Context context, int resId) {
        return context.getResources().getDrawable(resId);
    }
}
