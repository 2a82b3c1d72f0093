/*
 * Robolectric tests of AspectRatioImageView's measuring: which side fixAspect holds fixed, how the
 * other side follows the drawable's intrinsic size, and how the ancestor named by parentViewId
 * caps the result.
 */
package com.rennonor.laguindia.offlinelengkap;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Every view gets a 0.5 width share and a 0.25 height share of the android content view; the
     * first two tests measure unattached views, and their results show no cap.
     */
    private static AspectRatioImageView view(String keep, Drawable drawable) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fixAspect, keep)
                        .addAttribute(R.attr.parentViewId, "@android:id/content")
                        .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25").build());
        view.setImageDrawable(drawable);
        return view;
    }

    private static Drawable sized(int width, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(width, height);
        return drawable;
    }

    private static void assertMeasured(int width, int height, AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void keepsTheDrawablesAspect() {
        // Width is fixed at 320 and the drawable is 2:1, so the height is 320 * 100 / 200 = 160
        // even though 1000 would be allowed.
        assertMeasured(320, 160, view("width", sized(200, 100)), makeMeasureSpec(320, EXACTLY), makeMeasureSpec(1000, AT_MOST));
        // Height is fixed at 45, so the width is 45 * 200 / 100 = 90.
        assertMeasured(90, 45, view("height", sized(200, 100)), makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(45, EXACTLY));
        // Both sides are exactly 300, and the result of 300 x 150 keeps the drawable's 2:1 instead
        // of filling the square.
        assertMeasured(300, 150, view("width|height", sized(100, 50)), makeMeasureSpec(300, EXACTLY), makeMeasureSpec(300, EXACTLY));
    }

    @Test
    public void drawableWithoutSizeMeasuresAsGiven() {
        // ColorDrawable reports no intrinsic size (-1), so no ratio applies and the exact specs
        // are kept.
        assertMeasured(123, 45, view("width|height", new ColorDrawable()), makeMeasureSpec(123, EXACTLY), makeMeasureSpec(45, EXACTLY));
    }

    @Test
    public void staysWithinTheAncestorsShare() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured; only these layout params give it a size of 400 x 800.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 800));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        AspectRatioImageView view = view("width|height", sized(100, 100));
        // The 10 + 10 of horizontal padding comes off the 200 share for the content and is added
        // back to the measured width, so 180 + 20 = 200. The height has no padding and stays 180,
        // even though both specs are exactly 1000.
        view.setPadding(10, 0, 10, 0);
        parent.addView(view);
        // 400 * 0.5 - 20 padding wide and 800 * 0.25 high: the square fits 180 x 180.
        assertMeasured(200, 180, view, makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(1000, EXACTLY));
    }
}
