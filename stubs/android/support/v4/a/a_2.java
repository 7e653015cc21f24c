// Stand-in for the support library's obfuscated colour helper android.support.v4.a.a (named a_2 by
// the project): sets a colour's alpha.
package android.support.v4.a;

public final class a_2 {
    private a_2() {
    }

    /** The colour with its alpha byte replaced by alpha (0..255). */
    public static int b(int color, int alpha) {
        return (color & 0xFFFFFF) | (alpha << 24);
    }
}
