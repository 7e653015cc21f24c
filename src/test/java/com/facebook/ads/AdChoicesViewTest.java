package com.facebook.ads;

import static org.junit.Assert.assertEquals;

import android.view.View;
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
        assertEquals("Ad info", view.d.getText().toString());
    }
}
