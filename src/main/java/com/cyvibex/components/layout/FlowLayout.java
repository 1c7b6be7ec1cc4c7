/*
 * Places children one after another along lines that wrap when the next child would run past the
 * available size, either as rows or as columns, and can draw debug marks for spacings and forced
 * line starts. onMeasure does all the positioning: it measures each visible child, picks its line
 * and stores the child's top-left corner in its LayoutParams through setPosition, while tracking
 * the overall extent to report its own size. onLayout only reads those stored corners, so it needs
 * a measure pass to have run first. The spacing after a child comes from its own LayoutParams when
 * set there, otherwise from the container default.
 */
package com.cyvibex.components.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.cyvibex.adhoc.enfermeriablog.R;

public class FlowLayout extends ViewGroup {

	private boolean showGuides;
	private int horizontalSpacing;
	// 0 lays children out in rows, any other value in columns
	private int orientation;
	private int verticalSpacing;

	private Paint createPaint(int color) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(2f);
		return paint;
	}

	/**
	 * Runs after each child is drawn. A yellow arrow shows a spacing the child sets itself and a
	 * green one shows the container default, both to the right of and below the child. A red 12px
	 * tick marks a child whose showGuide flag forces a new line. Each arrow is a shaft as long as
	 * the spacing plus two 4px head strokes meeting at its tip.
	 */
	private void drawGuides(Canvas canvas, View view) {
		if (!showGuides)
			return;

		Paint spacingsPaint = createPaint(Color.YELLOW);
		Paint defaultSpacingPaint = createPaint(Color.GREEN);
		Paint rowStartPaint = createPaint(Color.RED);

		LayoutParams lp = (LayoutParams) view.getLayoutParams();

		if (lp.horizontalSpacing > 0) {
			float x = view.getRight();
			float y = view.getTop() + view.getHeight() / 2f;
			canvas.drawLine(x, y, x + lp.horizontalSpacing, y, spacingsPaint);
			canvas.drawLine(x + lp.horizontalSpacing - 4, y - 4,
					x + lp.horizontalSpacing, y, spacingsPaint);
			canvas.drawLine(x + lp.horizontalSpacing - 4, y + 4,
					x + lp.horizontalSpacing, y, spacingsPaint);
		} else if (!lp.hasHorizontalSpacing() && horizontalSpacing > 0) {
			float x = view.getRight();
			float y = view.getTop() + view.getHeight() / 2f;
			canvas.drawLine(x, y, x + horizontalSpacing, y,
					defaultSpacingPaint);
			canvas.drawLine(x + horizontalSpacing - 4, y - 4, x
					+ horizontalSpacing, y, defaultSpacingPaint);
			canvas.drawLine(x + horizontalSpacing - 4, y + 4, x
					+ horizontalSpacing, y, defaultSpacingPaint);
		}

		if (lp.verticalSpacing > 0) {
			float x = view.getLeft() + view.getWidth() / 2f;
			float y = view.getBottom();
			canvas.drawLine(x, y, x, y + lp.verticalSpacing, spacingsPaint);
			canvas.drawLine(x - 4, y + lp.verticalSpacing - 4, x, y
					+ lp.verticalSpacing, spacingsPaint);
			canvas.drawLine(x + 4, y + lp.verticalSpacing - 4, x, y
					+ lp.verticalSpacing, spacingsPaint);
		} else if (!lp.hasVerticalSpacing() && verticalSpacing > 0) {
			float x = view.getLeft() + view.getWidth() / 2f;
			float y = view.getBottom();
			canvas.drawLine(x, y, x, y + verticalSpacing, defaultSpacingPaint);
			canvas.drawLine(x - 4, y + verticalSpacing - 4, x, y
					+ verticalSpacing, defaultSpacingPaint);
			canvas.drawLine(x + 4, y + verticalSpacing - 4, x, y
					+ verticalSpacing, defaultSpacingPaint);
		}

		if (lp.showGuide) {
			float startX = 0;
			float startY = 0;
			float endX = 0;
			float endY = 0;

			// In rows the tick crosses the middle of the left edge; in columns it crosses the
			// middle of the top edge, the edge at which a new line begins.
			if (orientation == 0) {
				startX = view.getLeft();
				startY = view.getTop() + view.getHeight() / 2f - 6f;
				endX = startX;
				endY = view.getTop() + view.getHeight() / 2f + 6f;
			} else {
				startX = view.getLeft() + view.getWidth() / 2f - 6f;
				startY = view.getTop();
				endX = view.getLeft() + view.getWidth() / 2f + 6f;
				endY = startY;
			}

			canvas.drawLine(startX, startY, endX, endY, rowStartPaint);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	/**
	 * A per-child value wins whenever it is not UNSET, so a child can set spacing 0 to override a
	 * nonzero default.
	 */
	private int getHorizontalSpacing(LayoutParams p) {
		return (p.hasHorizontalSpacing() ? p.horizontalSpacing : horizontalSpacing);
	}

	private int getVerticalSpacing(LayoutParams p) {
		return (p.hasVerticalSpacing() ? p.verticalSpacing : verticalSpacing);
	}

	/**
	 * Unread attributes fall back to 0 spacing, row orientation and no guides. recycle sits in
	 * finally so the TypedArray is released even if a read throws.
	 */
	private void readAttributes(Context context, AttributeSet attributeSet) {
		TypedArray attr = context.obtainStyledAttributes(attributeSet,
				R.styleable.flowLayout);
		try {
			horizontalSpacing = attr.getDimensionPixelSize(R.styleable.flowLayout_horizontalSpacing, 0);
			verticalSpacing = attr.getDimensionPixelSize(R.styleable.flowLayout_verticalSpacing, 0);
			orientation = attr.getInteger(R.styleable.flowLayout_orientation, 0);
			showGuides = attr.getBoolean(R.styleable.flowLayout_debugDraw, false);
		} finally {
			attr.recycle();
		}
	}

	public FlowLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.horizontalSpacing = 0;
		this.verticalSpacing = 0;
		this.orientation = 0;
		this.showGuides = false;

		readAttributes(context, attributeSet);
	}

	/**
	 * Rejecting other params types makes the framework convert them through
	 * generateLayoutParams(ViewGroup.LayoutParams), which keeps the casts to
	 * FlowLayout.LayoutParams in drawChild, onLayout and onMeasure valid.
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
		return layoutParams instanceof FlowLayout.LayoutParams;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long time) {
		// Guides are drawn after the child so they appear on top of it.
		boolean drawn = super.drawChild(canvas, child, time);
		drawGuides(canvas, child);
		return drawn;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top,
			int right, int bottom) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// lp.x and lp.y already include padding, added in onMeasure, so they are used as they
			// are.
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y
					+ child.getMeasuredHeight());
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMeasureSpecSize = MeasureSpec.getSize(widthMeasureSpec)
				- getPaddingRight() - getPaddingLeft();
		int heightMeasureSpecSize = MeasureSpec.getSize(heightMeasureSpec)
				- getPaddingTop() - getPaddingBottom();
		int widthMeasureSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMeasureSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		// In columns the lines run along the height
		if (orientation != 0) {
			// From here on "width" means the axis along a line and "height" the axis across lines.
			// In column mode the child sizes and spacings are swapped the same way below, and the
			// totals are swapped back at the end.
			widthMeasureSpecSize = heightMeasureSpecSize;
			widthMeasureSpecMode = heightMeasureSpecMode;
		}

		// lineX is the running offset along the current line, including trailing spacing. lineY is
		// where the current line starts across lines, lineHeight is the line's pitch (largest
		// child size plus spacing) and lineContentHeight is the largest child size without
		// spacing.
		int specHeight = 0;
		int specWidth = 0;
		int lineX = 0;
		int lineY = 0;
		int lineHeight = 0;
		int lineContentHeight = 0;
		int count = getChildCount();
		int usedWidth = 0;
		int usedHeight = 0;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				// Each child is measured against the parent's full spec minus padding, not against
				// the space left on its line.
				child.measure(
						getChildMeasureSpec(widthMeasureSpec,
								(getPaddingLeft() + getPaddingRight()),
								lp.width),
						getChildMeasureSpec(heightMeasureSpec,
								(getPaddingTop() + getPaddingBottom()),
								lp.height));

				int hSpacing = getHorizontalSpacing(lp);
				int vSpacing = getVerticalSpacing(lp);

				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();

				if (orientation != 0) {
					int tmp = hSpacing;
					hSpacing = vSpacing;
					vSpacing = tmp;

					tmp = childHeight;
					childHeight = childWidth;
					childWidth = tmp;
				}

				// End of the child along the line, without its trailing spacing
				int childEnd = lineX + childWidth;
				lineX = childEnd + hSpacing;

				boolean forceNewLine = (lp.showGuide)
						|| (widthMeasureSpecMode != MeasureSpec.UNSPECIFIED && childEnd > widthMeasureSpecSize);
				if (forceNewLine) {
					// The new line begins one full pitch past the previous one and the child
					// becomes its first item, so lineX and childEnd restart from zero.
					lineY += lineHeight;
					lineHeight = childHeight + vSpacing;
					lineX = (hSpacing + childWidth);
					lineContentHeight = childHeight;
					childEnd = childWidth;
				}

				lineHeight = Math.max(lineHeight, childHeight + vSpacing);
				lineContentHeight = Math.max(lineContentHeight, childHeight);

				// childEnd - childWidth is the child's start along the line; in columns that
				// offset goes into y and lineY into x.
				if (orientation == 0) {
					lp.setPosition(getPaddingLeft() + childEnd - childWidth,
							getPaddingTop() + lineY);
				} else {
					lp.setPosition(getPaddingLeft() + lineY, getPaddingTop()
							+ childEnd - childWidth);
				}

				// Both totals leave out the spacing after the last child on a line and below the
				// last line. Continuing the example with children 20 high and vertical spacing 5:
				// the widest line ends at 90 and the second line starts at 25, giving a content
				// height of 45.
				specWidth = Math.max(specWidth, childEnd);
				specHeight = lineY + lineContentHeight;
			}
		}

		// In columns specWidth runs along the height, so it takes the top and bottom padding, and
		// the pair is swapped back in setMeasuredDimension.
		if (orientation == 0) {
			usedWidth = specWidth + (getPaddingLeft() + getPaddingRight());
			usedHeight = specHeight + (getPaddingBottom() + getPaddingTop());
		} else {
			usedWidth = specWidth + (getPaddingBottom() + getPaddingTop());
			usedHeight = specHeight + (getPaddingLeft() + getPaddingRight());
		}
		
		if (orientation == 0) { 			
			setMeasuredDimension(resolveSize(usedWidth, widthMeasureSpec),
					resolveSize(usedHeight, heightMeasureSpec));
		} else {
			setMeasuredDimension(resolveSize(usedHeight, widthMeasureSpec),
					resolveSize(usedWidth, heightMeasureSpec));
		}
	}

	/**
	 * Holds a child's optional spacings and line-break flag, plus the position onMeasure computes
	 * for it.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		private static int UNSET = -1;
		private int horizontalSpacing = UNSET;
		private int verticalSpacing = UNSET;
		private int x;
		private int y;
		private boolean showGuide;

		public LayoutParams(int width, int height) {
			super(width, height);
			this.horizontalSpacing = UNSET;
			this.verticalSpacing = UNSET;
			this.showGuide = false;
		}

		/**
		 * Spacing attributes that are absent read as UNSET, so the container default applies.
		 */
		private void readAttributes(Context context, AttributeSet attributeSet) {
			TypedArray attr = context.obtainStyledAttributes(attributeSet,
					R.styleable.flowLayoutParams);
			try {
				horizontalSpacing = attr.getDimensionPixelSize(R.styleable.flowLayoutParams_layout_horizontalSpacing,
						LayoutParams.UNSET);
				verticalSpacing = attr.getDimensionPixelSize(R.styleable.flowLayoutParams_layout_verticalSpacing,
						LayoutParams.UNSET);
				showGuide = attr.getBoolean(R.styleable.flowLayoutParams_layout_showGuide, false);
			} finally {
				attr.recycle();
			}
		}

		public boolean hasHorizontalSpacing() {
			return horizontalSpacing != LayoutParams.UNSET;
		}

		public void setPosition(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public boolean hasVerticalSpacing() {
			return verticalSpacing != LayoutParams.UNSET;
		}

		public LayoutParams(Context context, AttributeSet attributeSet) {
			super(context, attributeSet);
			readAttributes(context, attributeSet);
		}

		/**
		 * Copies only the base width and height; the field initializers leave the spacings UNSET
		 * and showGuide false.
		 */
		public LayoutParams(ViewGroup.LayoutParams layoutParams) {
			super(layoutParams);
		}
	}
}
