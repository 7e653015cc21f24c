// Stand-in for the support library's obfuscated context helper android.support.v4.content.a (named
// a_2 by the project): reads a colour state list resource.
package android.support.v4.content;

import android.content.Context;
import android.content.res.ColorStateList;

public final class a_2 {
    private a_2() {
    }

    public static ColorStateList b(Context context, int resId) {
        return context.getResources().getColorStateList(resId);
    }
}
