// Stand-in for the support library's obfuscated styleable table android.support.v7.a.k: the
// attributes of a colour state list <item> and their indices.
package android.support.v7.a;

public final class k {
    /** android:color, android:alpha, app alpha. */
    public static final int[] aB = {android.R.attr.color, android.R.attr.alpha, b.p};
    public static final int aC = 0;
    public static final int aD = 1;
    public static final int aE = 2;

    private k() {
    }
}
