/*
 * A ListView that keeps one inner panel of each row pinned to that row's left padding. It
 * registers itself as its own scroll listener and reruns the same realignment after every layout
 * pass, child layout and scroll event, also deriving maxX from the view height. onDraw paints an
 * optional shape drawable underneath the list content.
 */
package com.zalrebex.replyall.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalrebex.replyall.R;

public class CustomListView extends ListView  implements AbsListView.OnScrollListener
{

    ShapeDrawable mDrawables = null;
	int maxX = 0;
	Paint mPaint = null;
	Path mPath = null;
	String title = "";
	int mCurveColor = 0;
	int mTitleColor = 0;
	int mCurveBorderColor = 0;

	Context context = null;

	public CustomListView(Context context)
    {
        super(context);
        // A ListView holds a single scroll listener, so a later outside call to
        // setOnScrollListener replaces this one and stops the scroll-driven realignment.
        this.setOnScrollListener(this);
		this.context = context;
    }
    
	public CustomListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setOnScrollListener(this);
		this.context = context;
    }
	
	public CustomListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.setOnScrollListener(this);
		this.context = context;
    }
    
    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        newChildLayout();
    }

    /**
     * Calls layout directly on each row's card_detail_id panel, keeping its top, bottom and width
     * but putting its left edge at the row's left padding; rows without that panel are skipped.
     * This moves the panel without requesting a new layout, so it is repeated after every layout
     * and scroll change that could place the panel again.
     */
    private void newChildLayout()
    {
        int n = getChildCount();

		int lHight = this.getHeight();

        for(int i = 0; i < n; i++)
        {
            final View v = this.getChildAt(i);
        	v.getTop();
        	v.getBottom();

			final RelativeLayout rel = (RelativeLayout)v.findViewById(R.id.card_detail_id);
			if(rel != null)
			{
				rel.layout(
		    		v.getPaddingLeft(),
		    		rel.getTop(),
		    		v.getPaddingLeft() + rel.getWidth(),
		    		rel.getBottom());
			}
        }

		if(lHight > 0)
		{
     		int z = lHight / 2;
     		// Integer arithmetic: for a height of 800, z is 400 and (400 * 400) / 1600 is 100, so
     		// maxX is 130; a height of 0 is skipped, which avoids dividing by zero.
     		maxX = ((lHight - z) * z / (lHight * 2)) + 30;
		}
     }
    
    @Override
    protected void layoutChildren()
    {
        super.layoutChildren();
        newChildLayout();
	}
    
    @Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        newChildLayout();
    }

    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        newChildLayout();
    }

    @Override
	protected void onScrollChanged (int l, int t, int oldl, int oldt)
    {
        newChildLayout();
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
	protected void onDraw(Canvas canvas)
    {
		// Drawn before super.onDraw so the shape sits beneath whatever the list paints; with no
		// drawable only the list is drawn.
		if(mDrawables != null)
			mDrawables.draw(canvas);
        super.onDraw(canvas);
    }
}
