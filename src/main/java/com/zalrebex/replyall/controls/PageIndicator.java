/*
 * Draws a row of round page dots, with one filled dot marking the active page and every dot
 * outlined in white. Each dot sits centered in a square cell, so onMeasure asks for one cell per
 * dot in width and one cell in height. onDraw walks the cells left to right and matches a 1-based
 * counter against mActiveIndex to choose the fill.
 */
package com.zalrebex.replyall.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalrebex.replyall.utils.Utils;

/**
 * Create hollow white dots that can be used to indicate the number of pages. The active button is filled in
 * while the remaining dots are transparent.
 * 
 */
public class PageIndicator extends View
{
	private Paint mDotPaint;
	private Paint mStrokePaint;
	private Paint mActiveDotPaint;
	private int mMaxDots =1 ;
	private int mMaxPages = 1;
	/**
	 * 1-based, matching the draw loop that counts from 1; a value of 0 or above mMaxDots leaves no
	 * dot filled.
	 */
	private int mActiveIndex = 1;
	private int mDotSize = 5;
	private int mCellSize;
	boolean isAnimation = false;
	boolean isFirst = false;
	int mPrevIndex = 0;
	Context mContext = null;

	
	public PageIndicator(Context context)
	{		
		super(context);
		mContext = context;
		initPaints();
	}
	
	public PageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		initPaints();
	}
	
	private final void initPaints()
	{
		 mDotPaint  = new Paint();  
		 // A color int of 0 is fully transparent, so inactive dots show only their white outline.
		 mDotPaint.setColor(0);
		 mDotPaint.setAntiAlias(true);

		 mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);  
		 mStrokePaint.setColor(Color.WHITE);  
		 mStrokePaint.setStyle(Paint.Style.STROKE);
		 mStrokePaint.setAntiAlias(true);
		 
		 mActiveDotPaint = new Paint();
		 mActiveDotPaint.setColor(Color.WHITE);
		 mActiveDotPaint.setAntiAlias(true);
		 
		 //initialize the cell size
		mCellSize = (int)Utils.dipToPixel(14, mContext);
		//initialize the dot size
		mDotSize = (int)Utils.dipToPixel(8, mContext);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		// An EXACTLY width is used as given; otherwise the desired width is mMaxDots cells, capped
		// by the parent's size under AT_MOST.
		if (widthMode != MeasureSpec.EXACTLY)
		{
			int desiredWidth = mMaxDots * mCellSize;
			if (widthMode == MeasureSpec.AT_MOST)
			{
				width = Math.min(desiredWidth, width);
			}
			else
			{
				width = desiredWidth;
			}
		}
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY)
		{
			int desiredHeight = mCellSize;

			if (heightMode == MeasureSpec.AT_MOST)
			{
				height = Math.min(desiredHeight, height);
			}
			else
			{
				height = desiredHeight;
			}
		}
		setMeasuredDimension(width, height);
	}
	
	
	@Override
	 protected void onDraw(Canvas canvas)  
	 {  
	  super.onDraw(canvas);  
	  int maxPgs ;
	  int index = mActiveIndex;
	  
	  //Draw MaxDots
	  maxPgs = mMaxDots;

	  int x = 0;
	  
	  for(int i = 1;i<=maxPgs;i++)
	  {
		   // Integer division centers the dot in its cell; a 28 px cell with a 16 px dot gives a
		   // margin of 6, so dot i spans x=(i-1)*28+6 to +22.
		   int margin = (mCellSize-mDotSize)/2;
		   
		   RectF rectF = new RectF(x+margin,margin,x+margin+mDotSize,mDotSize+margin);
		   
		   if(i == index)
		   {
			   canvas.drawOval(rectF,mActiveDotPaint); 
		   }else
		   {
			   canvas.drawOval(rectF,mDotPaint); 
		   }
		   // The outline is drawn after the fill so it stays visible on top of the active dot.
		   canvas.drawOval(rectF,mStrokePaint); 
		   x+=mCellSize;

	  }
	 }
}
