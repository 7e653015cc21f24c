// Stand-in for the support library's obfuscated attribute ids android.support.v7.a.b: the app's
// own alpha attribute (declared in res/values/attrs.xml).
package android.support.v7.a;

public final class b {
    public static final int p = com.dalrevan.ChiKuneDoLite.dbzq.m.R.attr.alpha;

    private b() {
    }
}
