/*
 * Lays children out left to right in rows, starting a new row when the next child would pass the
 * inner width, with spacing between children and between rows. onMeasure and onLayout apply the
 * same wrapping rule to measured widths, so a change to one must be made in the other as well.
 */
package com.bravofen.broker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行的布局：子控件从左到右排列，一行放不下时换到下一行
 */
public class WordWrapView extends ViewGroup {

	/** 子控件之间的间距（dp） */
	private static final int SPACING_DP = 8;
	private int spacing;

	public WordWrapView(Context context) {
		super(context);
		init(context);
	}

	public WordWrapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WordWrapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 8 dp rounded to pixels: density 1.5 gives 12.5, cast to 12.
		spacing = (int) (SPACING_DP * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With no width limit, every child stays on one row.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

		int lineWidth = 0, lineHeight = 0;
		int usedWidth = 0, totalHeight = 0;
		boolean firstLine = true;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// An empty row always takes the child, so a child wider than the row gets a row of its
			// own. Example: inner width 100, spacing 8, children 50, 40, 30: 50 + 8 + 40 = 98
			// fits, 98 + 8 + 30 = 136 does not, so 30 starts row two.
			if (lineWidth > 0 && lineWidth + spacing + w > maxWidth) {
				// 换行
				totalHeight += lineHeight + (firstLine ? 0 : spacing);
				firstLine = false;
				usedWidth = Math.max(usedWidth, lineWidth);
				lineWidth = w;
				lineHeight = h;
			} else {
				lineWidth += (lineWidth > 0 ? spacing : 0) + w;
				lineHeight = Math.max(lineHeight, h);
			}
		}
		// Adds the last row, which the loop never closes; with no visible children the size is
		// only the padding.
		if (lineWidth > 0) {
			totalHeight += lineHeight + (firstLine ? 0 : spacing);
			usedWidth = Math.max(usedWidth, lineWidth);
		}

		int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// x past the left padding means the row already has a child, and x already includes
			// the spacing, so this matches onMeasure's test when the laid-out width equals the
			// measured limit.
			if (x > getPaddingLeft() && x + w > maxRight) {
				// 换行
				x = getPaddingLeft();
				y += lineHeight + spacing;
				lineHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + spacing;
			lineHeight = Math.max(lineHeight, h);
		}
	}
}
