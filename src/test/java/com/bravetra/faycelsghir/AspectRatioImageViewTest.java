/*
 * Checks how AspectRatioImageView sizes itself from its drawable and its adjust, widthRatio and
 * relativeTo attributes. Each view shows a 100×50 bitmap, so its height is half its width. The
 * tests measure it under AT_MOST, EXACTLY and UNSPECIFIED specs, and once beneath a sized
 * ancestor.
 */
package com.bravetra.faycelsghir;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * relativeTo is passed as a resource reference built from the id's full name.
     */
    private AspectRatioImageView view(String adjust, String widthRatio, int relativeTo) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.relativeTo, "@" + activity.getResources().getResourceName(relativeTo))
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void sizesFromTheDrawablesAspectRatio() {
        // The relativeTo id names no ancestor of this detached view, so only the 300×300 spec
        // limits it.
        AspectRatioImageView view = view("width|height", "1", android.R.id.content);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        // The width fills the 300 allowed, and the 2:1 drawable gives 150 high.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        AspectRatioImageView widthOnly = view("width", "1", android.R.id.content);
        // The 400 exact width minus 16 + 16 padding leaves 368 for the image; half of that is 184,
        // with no vertical padding added.
        widthOnly.setPadding(16, 0, 16, 0);
        widthOnly.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(400, widthOnly.getMeasuredWidth());
        assertEquals(184, widthOnly.getMeasuredHeight());
    }

    @Test
    public void theAncestorCapsTheBox() {
        FrameLayout header = new FrameLayout(activity);
        header.setId(android.R.id.content);
        FrameLayout middle = new FrameLayout(activity);
        header.addView(middle);
        AspectRatioImageView view = view("width|height", "0.5", android.R.id.content);
        middle.addView(view);
        // The ancestor with the relativeTo id is 200 wide; times widthRatio 0.5 it caps the box at
        // 100, under the 300 spec.
        header.setLayoutParams(new FrameLayout.LayoutParams(200, 200));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        // 100 wide and, at the drawable's 2:1, 50 high.
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }
}
