/*
 * Checks AdChoicesView under Robolectric with a NativeAdBase built from a label and a URL. One
 * test checks that the view is visible and shows the label. The other overrides g() to return
 * f(true, new h(16, 16)), builds the view with true, lays it out at 200x20, and checks that the
 * label starts at or right of the right edge of child 1.
 */
package com.facebook.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.facebook.ads.internal.n.f;
import com.facebook.ads.internal.n.h;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdChoicesViewTest {
    @Test
    public void showsTheAdsLabel() {
        AdChoicesView view = new AdChoicesView(RuntimeEnvironment.getApplication(),
                new NativeAdBase("Ad info", "https://example.com/adchoices"));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("Ad info", view.textView.getText().toString());
    }

    @Test
    public void expandedTextStandsRightOfTheIcon() {
        // An anonymous subclass that overrides only g(), so this ad differs from the first test's
        // ad in nothing else.
        NativeAdBase ad = new NativeAdBase("Ad info", "https://example.com/adchoices") {
            @Override
            f g() {
                return new f(true, new h(16, 16));
            }
        };
        AdChoicesView view = new AdChoicesView(RuntimeEnvironment.getApplication(), ad, true);
        // EXACTLY specs fix the size at 200x20, so the layout positions below do not depend on the
        // view's own size preferences.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 20);
        // Child 1's right edge is the bound the label must not cross, and the label must also get
        // a width greater than zero.
        assertTrue(view.textView.getLeft() >= view.getChildAt(1).getRight());
        assertTrue(view.textView.getWidth() > 0);
    }
}
