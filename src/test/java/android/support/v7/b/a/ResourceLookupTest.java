/*
 * Checks the results of b.a and b.b against test resources: a plain colour, a selector with a
 * pressed entry and a default, and a shape drawable.
 */
package android.support.v7.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import com.dalrevan.ChiKuneDoLite.dbzq.m.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceLookupTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void colorsAndSelectorsResolveToTheirStates() {
        assertEquals(0xFFFF0000, b.a(context, R.color.test_red).getDefaultColor());
        ColorStateList states = b.a(context, R.color.test_states);
        // The pressed state set must give green and the default colour must be blue, so the
        // selector's two entries are told apart.
        assertEquals(0xFF00FF00, states.getColorForState(new int[] {android.R.attr.state_pressed}, 0));
        assertEquals(0xFF0000FF, states.getDefaultColor());
    }

    @Test
    public void drawableResolves() {
        assertTrue(b.b(context, R.drawable.test_box) instanceof GradientDrawable);
    }
}
