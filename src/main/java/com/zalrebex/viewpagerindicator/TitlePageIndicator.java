package com.zalrebex.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the titles of the pages of a ViewPager side by side, the current one in bold above a line
 * that follows the pager while it scrolls. The pager's adapter must be a TitleProvider.
 * 
 */
public class TitlePageIndicator extends View implements PageIndicator {

	private ViewPager mViewPager;
	private int mCurrentPage = 0;
	private int mScrollPage = 0;
	private float mPageOffset = 0;

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint();
	private final float mDensity;

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextSize(15 * mDensity);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mLinePaint.setColor(Color.BLACK);
	}

	/**
	 * Follows the given pager from now on and draws the titles of its adapter.
	 */
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		mScrollPage = mCurrentPage;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Without an exact height the strip is one line of text plus the padding and the line.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			height = (int) (mTextPaint.getFontSpacing() + 15 * mDensity);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int count = mViewPager.getAdapter().getCount();
		final TitleProvider titles = (TitleProvider) mViewPager.getAdapter();
		final float pageWidth = (float) getWidth() / count;
		final float textY = 5 * mDensity - mTextPaint.ascent();

		for (int i = 0; i < count; i++) {
			mTextPaint.setTypeface(i == mCurrentPage ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			canvas.drawText(titles.getTitle(i), pageWidth * i + pageWidth / 2, textY, mTextPaint);
		}

		// The line sits under the current title and slides toward the next one while scrolling.
		final float left = pageWidth * (mScrollPage + mPageOffset);
		canvas.drawRect(left, getHeight() - 3 * mDensity, left + pageWidth, getHeight(), mLinePaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mScrollPage = position;
		mPageOffset = positionOffset;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
