/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio. XML attributes, read
 * once at construction, choose which dimensions follow the drawable and can name an ancestor whose
 * size, times a ratio, caps the space available. onMeasure first finds the free frame inside the
 * padding and shrinks it to that ancestor's limit. It then hands ImageView exact specs built from
 * the drawable's proportions.
 */
package com.torvevio.mayada.elhanawi.zrikaphone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Taken from bit 0x01 of the flag attribute at styleable index 0, while bit 0x02 sets
	 * matchHeight; with both bits set the drawable is fitted inside the frame.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * Id of the ancestor view whose size limits this view; the default of -1, used when the
	 * attribute is absent, turns the limit off.
	 */
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		this.matchWidth = (ta.getInt(0, 0) & 0x01) == 1;
		this.matchHeight = (ta.getInt(0, 0) & 0x02) == 2;
		this.ratioViewId = ta.getResourceId(2, -1);
		this.widthRatio = ta.getFloat(3, 1);
		this.heightRatio = ta.getFloat(1, 1);

		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		double frameWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double frameHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		if (ratioViewId != -1) {
			// With both ratios at 1.0 no ancestor is looked up at all, so the frame is never
			// capped at exactly the ancestor's full size.
			if (widthRatio != 1.0 || heightRatio != 1.0) {
				// walk the view hierarchy until we find the specified parent
				ViewParent parent = getParent();
				while (parent instanceof View) {
					View ancestor = (View) parent;
					if (ancestor.getId() == ratioViewId) {
						ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
						if (layoutParams != null) {
							// A positive layout size is a fixed dimension; MATCH_PARENT and
							// WRAP_CONTENT are negative, so the ancestor's last measured size is
							// used instead. Example: a width of 400, a widthRatio of 0.5 and
							// horizontal padding of 20 give w = 180, which cuts a frameWidth of
							// 300 down to 180.
							double parentWidth = layoutParams.width > 0 ? layoutParams.width : ancestor.getMeasuredWidth();
							double parentHeight = layoutParams.height > 0 ? layoutParams.height : ancestor.getMeasuredHeight();
							double w = parentWidth * widthRatio - horizontalPadding;
							double h = parentHeight * heightRatio - verticalPadding;
							if (w > 0 && frameWidth > w) {
								frameWidth = w;
							}
							if (h > 0 && frameHeight > h) {
								frameHeight = h;
							}
						}
						break;
					}
					parent = ancestor.getParent();
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (matchWidth && matchHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					// Scales by the smaller of the two fit factors so the drawable fits both ways.
					// Example: a 300x200 frame and a 100x50 drawable give factors 3 and 4, so the
					// ratio is 3 and the exact size is 300x150 plus padding.
					double ratio = Math.min(Math.abs(frameWidth / dw), Math.abs(frameHeight / dh));
					// add 0.5 to round to the nearest pixel
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dw * ratio + 0.5) + horizontalPadding,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (dh * ratio + 0.5) + verticalPadding,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					// Height follows the frame width: a 300 frame with a 100x50 drawable gives 300
					// * 50 / 100 = 150, and the vertical padding is then added back; the width
					// spec passes on unchanged.
					double dh = d.getIntrinsicHeight();
					// add 0.5 to round to the nearest pixel
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (frameWidth * dh / dw + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					double dw = d.getIntrinsicWidth();
					// add 0.5 to round to the nearest pixel
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (frameHeight * dw / dh + 0.5) + horizontalPadding,
							MeasureSpec.EXACTLY), heightMeasureSpec);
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
