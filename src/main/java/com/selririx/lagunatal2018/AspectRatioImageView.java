/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio, as chosen by a flag
 * attribute read once in the constructor. onMeasure first takes the space offered by the measure
 * specs, minus padding. It can then cap that space by a fraction of a chosen ancestor's size.
 * Finally it derives the free dimension(s) from the drawable's proportions, and hands exact specs
 * to ImageView.onMeasure.
 */
package com.selririx.lagunatal2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Both flags come from one integer attribute, so a view can have neither, one or both set;
     * with neither, measuring is plain ImageView behaviour.
     */
    private final boolean widthRatioEnabled;
    private final boolean heightRatioEnabled;
    /**
     * Id of an ancestor whose size limits this view; -1 (the default) turns the limit off.
     */
    private final int ratioTargetId;
    /**
     * Fractions of the target ancestor's width and height; the default 1 together with the default
     * id leaves the ancestor walk skipped.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        // The styled attributes must be recycled after reading, which the constructor does once
        // all five values are copied into final fields.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The flags are a bit set. 0x01 makes the height follow the width, 0x02 makes the width
        // follow the height, and both together fit the drawable inside the available box.
        widthRatioEnabled = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioEnabled, 0) & 0x01) == 0x01);
        heightRatioEnabled = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioEnabled, 0) & 0x02) == 0x02);
        ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTargetId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int measuredWidth;
        int measuredHeight;

        final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();

        // Content space offered by the parent; with an UNSPECIFIED mode the size part may not
        // reflect a real limit.
        double scaledWidth = sizeWidth - paddingX;
        double scaledHeight = sizeHeight - paddingY;

        // The cap runs only when a target id is set and at least one ratio differs from 1.
        if (ratioTargetId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View v = (View) getParent();
            while (v != null) {
                // Only the nearest ancestor with the id is used; the loop breaks there even when
                // it has no layout params.
                if (v.getId() == ratioTargetId) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {

                        // A fixed layout size wins over the measured one. Example: target 1000
                        // wide, widthRatio 0.5, horizontal padding 20 gives maxWidth 480, so an
                        // offered 600 shrinks to 480.
                        final double w = (params.width > 0 ? params.width : v.getMeasuredWidth());
                        final double h = (params.height > 0 ? params.height : v.getMeasuredHeight());

                        double maxWidth = w * widthRatio - paddingX;
                        double maxHeight = h * heightRatio - paddingY;

                        // A non-positive cap (e.g. the target not measured yet) is ignored rather
                        // than collapsing the view to zero.
                        if (maxWidth > 0 && scaledWidth > maxWidth) {
                            scaledWidth = maxWidth;
                        }
                        if (maxHeight > 0 && scaledHeight > maxHeight) {
                            scaledHeight = maxHeight;
                        }

                    }
                    break;
                }
                // The walk ends at the window's root, whose parent is not a view.
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {

            // Fit mode: the smaller scale keeps the whole drawable inside the box. Example: box
            // 300x400, drawable 200x100 gives min(1.5, 4) = 1.5 and a 300x150 content size.
            if (widthRatioEnabled && heightRatioEnabled) {

                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size (reported as -1 or 0) fall through to the
                // plain measure after this chain.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    final double scale = Math.min(Math.abs(scaledWidth / intrinsicWidth),
                            Math.abs(scaledHeight / intrinsicHeight));
                    measuredWidth = (int) (scale * intrinsicWidth + .5) + paddingX;
                    measuredHeight = (int) (scale * intrinsicHeight + .5) + paddingY;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

                    return;
                }

            } else if (widthRatioEnabled) {

                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0) {
                    // The width spec is kept as offered and only the height is forced. Example:
                    // content width 300 and a 200x100 drawable give 300*100/200 = 150, plus
                    // vertical padding; the +.5 rounds before the int cast.
                    measuredHeight = (int) (scaledWidth * intrinsicHeight / intrinsicWidth + .5)
                            + paddingY;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

                    return;
                }

            } else if (heightRatioEnabled) {

                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    // Mirror of the width case: content height 150 with a 200x100 drawable gives
                    // width 300 plus horizontal padding.
                    measuredWidth = (int) (scaledHeight * intrinsicWidth / intrinsicHeight + .5)
                            + paddingX;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);

                    return;
                }

            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
