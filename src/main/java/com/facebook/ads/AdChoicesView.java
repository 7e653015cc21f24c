/*
 * Shows a native ad's choices label as a small tappable view, either text alone or an icon with
 * text that starts hidden. The expanded flag ties the parts together: while it is false a tap
 * calls expand, which widens the view by the text's width over 300 ms, and while it is true a tap
 * opens the ad's choices link when one is set. After expanding, a delayed task calls collapse five
 * seconds later, which narrows the view again and clears expanded when its animation ends. If the
 * ad is loaded and ad.h().g() is false, the constructor hides the view and stops before any other
 * setup.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.internal.n.f;
import com.facebook.ads.internal.n.h;
import com.facebook.ads.internal.q.a.j;
import com.facebook.ads.internal.q.a.x;
import com.facebook.ads.internal.q.c.g;

public class AdChoicesView extends RelativeLayout {

    final NativeAdBase ad;
    private final float density;

    TextView textView;
    private String adChoicesText;
    /**
     * False only in the collapsed icon state. expand sets it at once and collapse clears it only
     * when its animation ends, so a tap during either animation takes the link path.
     */
    boolean expanded = false;

    public AdChoicesView(Context context, NativeAdBase nativeAd) {
        this(context, nativeAd, false);
    }

    public AdChoicesView(Context context, final NativeAdBase nativeAd, boolean expandable) {
        super(context);

        this.ad = nativeAd;
        this.density = x.b;

        // Returns before the touch listener and text view are set up, so a hidden view has no
        // textView and never reacts to touches.
        if (this.ad.isAdLoaded() && !this.ad.h().g()) {
            setVisibility(GONE);
            return;
        }

        adChoicesText = this.ad.getAdChoicesText();
        // A null or empty label falls back to the default text.
        if (TextUtils.isEmpty(adChoicesText)) {
            adChoicesText = "AdChoices";
        }

        h adChoicesIcon = this.ad.g().y();

        RelativeLayout.LayoutParams containerParams =
                new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN acts and is consumed; every other action returns false.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (expanded) {
                        // With no link URL, a tap on the expanded view does nothing but is still
                        // consumed.
                        if (!TextUtils.isEmpty(AdChoicesView.this.ad.getAdChoicesLinkUrl())) {
                            g.a(
                                    new g(),
                                    getContext(),
                                    Uri.parse(AdChoicesView.this.ad.getAdChoicesLinkUrl()),
                                    nativeAd.i());
                        }
                    } else {
                        expand();
                    }

                    return true;
                }
                return false;
            }
        });

        // Initialize and set up the textview
        textView = new TextView(getContext());
        addView(textView);

        RelativeLayout.LayoutParams textParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Text-only views start expanded, so their first tap goes straight to the link.
        expanded = true;

        // Collapsed layout: the text sits between the icon and the right edge with width 0. The
        // container is sized from the icon's b() and c() values plus 4 and 2 units, so only the
        // icon shows. With density 2 and b() of 16, the width is round(20 × 2) = 40 pixels.
        if (expandable && adChoicesIcon != null) {
            ImageView iconView = addIconView(adChoicesIcon);
            textParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
            textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textParams.width = 0;
            containerParams.width = Math.round((adChoicesIcon.b() + 4) * density);
            containerParams.height = Math.round((adChoicesIcon.c() + 2) * density);
            expanded = false;
        }

        setLayoutParams(containerParams);
        textParams.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
        textView.setLayoutParams(textParams);
        textView.setSingleLine();
        textView.setText(adChoicesText);
        textView.setTextSize(10);
        textView.setTextColor(0xffbdc1c9);

        j.a(this, j.INTERNAL_AD_CHOICES_ICON);
        j.a(textView, j.INTERNAL_AD_CHOICES_ICON);
    }

    /**
     * Sizes the icon as round(b() × density) by round(c() × density) at the left edge, with a
     * margin of 4 density units on the left and 2 on the other sides, then passes icon and view to
     * f.a.
     */
    private ImageView addIconView(h adChoicesIcon) {
        ImageView iconView = new ImageView(getContext());
        // Any id but NO_ID, so the text can be placed right of the icon.
        iconView.setId(1);
        addView(iconView);

        RelativeLayout.LayoutParams iconParams =
                new RelativeLayout.LayoutParams(
                        Math.round(adChoicesIcon.b() * density), Math.round(adChoicesIcon.c() * density));
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        iconParams.setMargins(
                Math.round(4 * density),
                Math.round(2 * density),
                Math.round(2 * density),
                Math.round(2 * density));
        iconView.setLayoutParams(iconParams);

        f.a(adChoicesIcon, iconView);

        return iconView;
    }

    /**
     * Grows the width from its current value by the label's measured width at the text view's size
     * plus 4 density units. For example, with a 60-pixel label, density 2 and a 40-pixel view,
     * deltaWidth is 68 and the width runs from 40 to 108 over 300 ms.
     */
    void expand() {
        Paint paint = new Paint();
        paint.setTextSize(textView.getTextSize());
        final int deltaWidth = Math.round(paint.measureText(adChoicesText) + 4 * density);

        final int oldWidth = getWidth();
        // Set before the animation starts, so a second tap during growth takes the link path
        // instead of expanding again.
        expanded = true;

        Animation anim =
                new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // Each frame writes the interpolated width back through setLayoutParams,
                        // which requests a new layout.
                        int frameWidth = (int) (oldWidth + deltaWidth * interpolatedTime);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                        layoutParams.width = frameWidth;
                        setLayoutParams(layoutParams);
                    }
                };
        anim.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Below Ice Cream Sandwich the view stays expanded, with no timed
                        // collapse.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            return;
                        }

                        AdChoicesView.this.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Skips the collapse if expanded was cleared during the
                                        // five-second wait.
                                        if (!expanded) {
                                            return;
                                        }
                                        collapse();
                                    }
                                },
                                5000);
                    }
                });

        anim.setDuration(300);
        anim.setFillAfter(true);
        startAnimation(anim);
    }

    /**
     * Recomputes the same delta from the label and shrinks the current width by it, e.g. from 108
     * back to 40 in the expand example.
     */
    void collapse() {
        Paint paint = new Paint();
        paint.setTextSize(textView.getTextSize());
        final int deltaWidth = Math.round(paint.measureText(adChoicesText) + 4 * density);

        final int oldWidth = getWidth();

        Animation anim =
                new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        int frameWidth = (int) (oldWidth - deltaWidth * interpolatedTime);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                        layoutParams.width = frameWidth;
                        setLayoutParams(layoutParams);
                    }
                };
        anim.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Cleared only here, so the first tap after the animation expands again.
                        expanded = false;
                    }
                });

        anim.setDuration(300);
        anim.setFillAfter(true);
        startAnimation(anim);
    }

}
