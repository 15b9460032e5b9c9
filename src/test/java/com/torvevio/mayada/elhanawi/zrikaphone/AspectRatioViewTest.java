package com.torvevio.mayada.elhanawi.zrikaphone;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void matchWidthGivesTheDrawablesHeightForTheWidth() {
        AspectRatioImageView view = view(attrs().addAttribute(R.attr.aspectMatch, "width"), drawable(150, 100));
        measure(view, exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void matchBothFitsTheFrameAndMatchHeightGivesTheWidth() {
        AspectRatioImageView both = view(attrs().addAttribute(R.attr.aspectMatch, "width|height"), drawable(100, 100));
        measure(both, atMost(300), atMost(200));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        // Padding is taken off the frame and added back: (110 - 20) * 200 / 100 + 20.
        AspectRatioImageView height = view(attrs().addAttribute(R.attr.aspectMatch, "height"), drawable(200, 100));
        height.setPadding(10, 10, 10, 10);
        measure(height, atMost(500), exactly(110));
        assertEquals(200, height.getMeasuredWidth());
        assertEquals(110, height.getMeasuredHeight());
    }

    @Test
    public void ratioViewCapsTheFrameAtAFractionOfThatAncestor() {
        AspectRatioImageView view = view(attrs()
                .addAttribute(R.attr.aspectMatch, "width|height")
                .addAttribute(R.attr.ratioView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.75"), drawable(100, 50));
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(context);
        ancestor.addView(middle);
        middle.addView(view);
        // Uncapped the 300x400 frame gives 300x150; capped at 200x300 it gives 200x100.
        measure(view, atMost(300), atMost(400));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void withoutASizedDrawableTheSpecsStand() {
        AspectRatioImageView none = view(attrs().addAttribute(R.attr.aspectMatch, "width|height"), null);
        measure(none, exactly(300), exactly(200));
        assertEquals(300, none.getMeasuredWidth());
        assertEquals(200, none.getMeasuredHeight());

        // A ColorDrawable has no intrinsic size (-1).
        AspectRatioImageView unsized = view(attrs().addAttribute(R.attr.aspectMatch, "width"), new ColorDrawable(0xff00ff00));
        measure(unsized, exactly(300), exactly(120));
        assertEquals(300, unsized.getMeasuredWidth());
        assertEquals(120, unsized.getMeasuredHeight());
    }

    private static AttributeSetBuilder attrs() {
        return Robolectric.buildAttributeSet();
    }

    private AspectRatioImageView view(AttributeSetBuilder attrs, Drawable drawable) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        view.setImageDrawable(drawable);
        return view;
    }

    private static Drawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static void measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }
}
