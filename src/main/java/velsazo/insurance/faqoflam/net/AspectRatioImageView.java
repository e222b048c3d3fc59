/*
 * Sizes an ImageView so that its box follows the drawable's proportions. The constructor reads the
 * layout attributes once into final fields. onMeasure first shrinks the available content area to
 * a fraction of a chosen ancestor's size, if one is set. It then turns the drawable's intrinsic
 * size into exact measure specs for ImageView's own measuring. With no drawable, or no usable
 * intrinsic size, the incoming specs are passed on unchanged.
 */
package velsazo.insurance.faqoflam.net;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Resource id of the ancestor to size against; -1 means none was given.
	 */
	private final int ratioParentId;
	/**
	 * Fraction of the ancestor's width to allow. The default is 1.0, and when both ratios stay at
	 * 1.0 the ancestor is not looked up at all.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The TypedArray is read once and recycled below; nothing reads it after construction.
		final TypedArray myAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The adjust attribute is a bit field. Bit 1 sets adjustWidth and bit 2 sets adjustHeight.
		// With both set, the drawable is fitted inside the available box.
		adjustWidth = ((myAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		// The same attribute is read again for bit 2, so a value of 3 sets both flags.
		adjustHeight = ((myAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		ratioParentId = myAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		widthRatio = myAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = myAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		myAttrs.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();
		// This is the content box left after padding, e.g. a 300 spec with 10 + 10 padding gives
		// 280.
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		
		// The ancestor walk only runs when an id is set and at least one ratio differs from 1.0.
		if((ratioParentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			View ratioParent;
			// The walk ends at the root, whose parent is not a view.
			for(ratioParent = (View)getParent(); ratioParent != null; ratioParent = (ratioParent.getParent() instanceof View) ? (View)ratioParent.getParent() : null) {
				if(ratioParent.getId() == ratioParentId) {
					final ViewGroup.LayoutParams ratioParentParams = ratioParent.getLayoutParams();
					if(ratioParentParams != null) {
						// A fixed positive layout size is used when there is one; otherwise the
						// ancestor's last measured size is used. For example, width 400 with ratio
						// 0.5 and padding 20 gives 180.
						double parentWidth = ((ratioParentParams.width > 0) ? ratioParentParams.width : ratioParent.getMeasuredWidth()) * widthRatio - paddingX;
						double parentHeight = ((ratioParentParams.height > 0) ? ratioParentParams.height : ratioParent.getMeasuredHeight()) * heightRatio - paddingY;
						
						// The cap can only shrink the box, and a result of zero or less is ignored
						// so that an unmeasured ancestor does not collapse the view.
						if((parentWidth > 0) && (width > parentWidth)) {
							width = parentWidth;
						}
						
						if((parentHeight > 0) && (height > parentHeight)) {
							height = parentHeight;
						}
					}
					
					// The walk stops at the first ancestor with the id, even when it has no layout
					// params.
					break;
				}
			}
		}
		
		final Drawable drawable = getDrawable();
		if(drawable != null) {
			if(adjustWidth && adjustHeight) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();	
				
				if((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
				    // Fit-inside scale: a 280x200 box and a 100x50 drawable give min(2.8, 4.0) =
				    // 2.8. The sizes become 280.5 and 140.5, which the int casts below round to
				    // 280 and 140.
				    final double scale = Math.min(Math.abs(width / (double)intrinsicWidth), Math.abs(height / (double)intrinsicHeight));
					width = intrinsicWidth * scale + 0.5;
					height = intrinsicHeight * scale + 0.5;
					// Padding is added back so the exact spec covers the whole view and not just
					// the content.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)width + paddingX, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)height + paddingY, MeasureSpec.EXACTLY);
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(adjustWidth) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				
				if(intrinsicWidth > 0) {
					// Height follows from the available width. For example, 280 * 50 / 100 + 0.5 =
					// 140.5 gives 140. The width spec is left as it came in.
					width = width * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)width + paddingY, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(adjustHeight) {
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if(intrinsicHeight > 0) {
					// Width follows from the available height in the same way; here the height
					// spec is left as it came in.
					height = height * drawable.getIntrinsicWidth() / intrinsicHeight + 0.5;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)height + paddingX, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
