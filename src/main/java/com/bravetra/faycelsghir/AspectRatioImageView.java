/*
 * Sizes an image view so its drawable keeps its aspect ratio, scaling to the available width,
 * height or both as chosen by the adjust attribute. The constructor reads the attributes once into
 * final fields. onMeasure turns the parent's measure specs, less padding, into maximum content
 * bounds and may cap them by a fraction of a named ancestor's size. It then passes exact specs
 * derived from the drawable's intrinsic size to ImageView.onMeasure. Without a drawable, or with
 * no usable intrinsic size on the matched axis, the parent's specs pass through unchanged.
 */
package com.bravetra.faycelsghir;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int relativeToId;
    /**
     * Fractions of the ancestor's width and height used as caps; both default to 1.
     */
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // Bit 1 of the match flags scales to the width, bit 2 to the height
        matchWidth = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0)
                        & 1) == 1);
        matchHeight = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0)
                        & 2) == 2);

        // No ancestor named turns off the ancestor cap.
        relativeToId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Content bounds are the spec size minus padding, so the scale math works on the drawable
        // area and padding is added back at the end.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
                
        // Both conditions must hold: with both ratios left at 1 the ancestor is ignored even when
        // relativeTo is set.
        if (relativeToId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            View header = null;
            // Walk up the ancestors until the one with the relative id is found
            while (parent != null && header == null) {
                // Non-View parents in the chain carry no id and are stepped past; the loop ends at
                // the first ancestor whose id matches, or at the top of the tree.
                if (!(parent instanceof View)) 
                    parent = parent.getParent();
                else {
                    View parentView = (View)parent;
                    if (parentView.getId() == relativeToId)
                        header = parentView;
                    else
                        parent = parent.getParent();
                }
            }
            if (header != null) {
                ViewGroup.LayoutParams headerLayoutParams = header.getLayoutParams();
                if (headerLayoutParams != null) {
                    // maxWidth and maxHeight are only set to header values if they are lower because 
                    // these are max dimensions.  Lower value still results in a match.
                    double minWidth = headerLayoutParams.width > 0 ? 
                            headerLayoutParams.width * widthRatio - padding
                            : header.getMeasuredWidth() * widthRatio - padding;
                    // A layout size above zero is a fixed pixel size; MATCH_PARENT and
                    // WRAP_CONTENT are negative, so those cases fall back to the ancestor's last
                    // measured size. With a fixed header width of 600, widthRatio 0.5 and padding
                    // 20, minWidth is 280, so a maxWidth of 400 drops to 280.
                    double minHeight = headerLayoutParams.height > 0 ?
                            headerLayoutParams.height * heightRatio - verticalPadding
                            : header.getMeasuredHeight() * heightRatio - verticalPadding;
                    if (minWidth > 0 && maxWidth > minWidth)
                        maxWidth = minWidth;
                    if (minHeight > 0 && maxHeight > minHeight)
                        maxHeight = minHeight;
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Math.abs keeps each ratio positive even when padding exceeds the spec size
                    // and the bound goes negative.
                    double xRatio = Math.abs(maxWidth / drawableWidth);
                    double yRatio = Math.abs(maxHeight / drawableHeight);

                    // The smaller ratio fits the drawable inside both bounds: bounds of 300x400
                    // and a 100x200 drawable give ratios 3 and 2, so the multiplier of 2 yields
                    // 200x400 plus padding.
                    double mutliplier = Math.min(xRatio, yRatio);

                    // Adding .5 before the int cast rounds positive sizes to the nearest pixel.
                    int scaledWidth = (int)(drawableWidth * mutliplier + .5) + padding;
                    int scaledHeight = (int)(drawableHeight * mutliplier + .5) + verticalPadding;

                    // EXACTLY specs make ImageView take the computed size instead of its own
                    // drawable-based measure.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (matchWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0) {
                    // Height follows the width bound: a 100x50 drawable with a maxWidth of 300
                    // gives 150.5, which is truncated to 150. The incoming width spec is kept as
                    // is.
                    double scaledHeight = drawable.getIntrinsicHeight() * maxWidth / drawableWidth + .5;

                    super.onMeasure(widthMeasureSpec, 
                            MeasureSpec.makeMeasureSpec((int)scaledHeight + verticalPadding, 
                            MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (matchHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    // Mirror of the width case: the width is derived from maxHeight, and the
                    // height spec passes through unchanged.
                    double scaledWidth = drawable.getIntrinsicWidth() * maxHeight / drawableHeight + .5;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)scaledWidth + padding, 
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
           super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
    }
}
