/*
 * An ImageView that works out its own size. It starts from the measure-spec sizes minus padding.
 * It can cap those sizes at a fraction of a chosen ancestor's size. Then, if fixAspect asks for
 * it, it scales the drawable's intrinsic size to those bounds and passes EXACTLY specs to
 * super.onMeasure. The attributes are read once in the constructor and stay fixed.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final int parentViewId;
    private final boolean keepAspectWidth;
    private final boolean keepAspectHeight;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fixAspect is a bit set: 1 keeps width, 2 keeps height, and 3 keeps both.
        keepAspectWidth = (attrArray.getInt(R.styleable.AspectRatioImageView_fixAspect, 0) & 1) == 1;
        keepAspectHeight = (attrArray.getInt(R.styleable.AspectRatioImageView_fixAspect, 0) & 2) == 2;

        // NO_ID means no ancestor cap; both ratios default to 1.
        parentViewId = attrArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        attrArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();

        // With UNSPECIFIED specs the size can be 0, and padding larger than the size makes this
        // value negative.
        double runningWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double runningHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // The ancestor cap applies only when an id is set and at least one ratio differs from 1;
        // the loop climbs parents until it finds the first ancestor with that id.
        if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            View parentView = (View)getParent();

            while (parentView != null) {
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();

                    if (layoutParams != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured width is used
                        // instead. For example, a measured width of 800 with widthRatio 0.5 and
                        // paddingX 20 gives 380.
                        double desiredWidth = layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth();
                        double desiredHeight;

                        desiredWidth *= widthRatio;
                        desiredWidth -= paddingX;

                        if (layoutParams.height > 0) {
                            desiredHeight = layoutParams.height;
                        } else {
                            desiredHeight = parentView.getMeasuredHeight();
                        }

                        desiredHeight *= heightRatio;
                        desiredHeight -= paddingY;

                        // The cap only shrinks a size, never enlarges it; with a running width of
                        // 1000 and a desired width of 380, the running width becomes 380.
                        if (desiredWidth > 0 && runningWidth > desiredWidth) {
                            runningWidth = desiredWidth;
                        }

                        if (desiredHeight > 0 && runningHeight > desiredHeight) {
                            runningHeight = desiredHeight;
                        }
                    }

                    // The search stops at the first match even when its layout params are null.
                    break;
                }

                parentView = (View)parentView.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            double cWidth;
            double cHeight;
            final double dWidth;
            final double dHeight;
            double ratio;

            // Both flags set means fit inside the bounds. A 200x100 drawable in 380x300 gives
            // scales 1.9 and 3; the smaller, 1.9, yields 380x190. Padding is then added and each
            // value rounded by adding 0.5.
            if (keepAspectWidth && keepAspectHeight) {
                dWidth = drawable.getIntrinsicWidth();
                dHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report values that are not positive, so the
                // incoming specs are used unchanged.
                if (dWidth > 0 && dHeight > 0) {
                    cWidth = Math.abs(runningWidth / dWidth);
                    cHeight = Math.abs(runningHeight / dHeight);

                    ratio = Math.min(cWidth, cHeight);

                    cWidth = dWidth * ratio;
                    cHeight = dHeight * ratio;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(cWidth + 0.5) + paddingX, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(cHeight + 0.5) + paddingY, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepAspectWidth) {
                dWidth = drawable.getIntrinsicWidth();

                if (dWidth > 0) {
                    dHeight = drawable.getIntrinsicHeight();

                    // The height follows from the width: 380 * 100 / 200 = 190. The width spec
                    // passes through unchanged.
                    ratio = runningWidth * dHeight / dWidth;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(ratio + 0.5) + paddingY, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepAspectHeight) {
                dHeight = drawable.getIntrinsicHeight();

                if (dHeight > 0) {
                    dWidth = drawable.getIntrinsicWidth();

                    // This mirrors the width case, deriving the width from the running height and
                    // keeping the height spec.
                    ratio = runningHeight * dWidth / dHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(ratio + 0.5) + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
