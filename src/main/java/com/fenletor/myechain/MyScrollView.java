/*
 * A HorizontalScrollView paged in whole screen widths. It is driven by MyScrollInterceptor rather
 * than its own touch handling, since onInterceptTouchEvent always returns false. mySmoothScrollBy
 * keeps the page counter and the PageControl dots in step with each scroll. scrollInterceptor and
 * pageControl must be set before scrolling, because the content width is read from the
 * interceptor's layout params.
 */
package com.fenletor.myechain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

public class MyScrollView extends HorizontalScrollView
{
	public MyScrollInterceptor scrollInterceptor=null;
	public PageControl pageControl;
	public int page;
	
	public MyScrollView(Context context)
	{
	  super(context);
	}
	public MyScrollView(Context context, AttributeSet attrs)
	{
	  super(context, attrs);
	}
	public MyScrollView(Context context, AttributeSet attrs, int defStyle)
	{
	  super(context, attrs, defStyle);
	}
	
	public boolean canScrollForward()
	{
		// Moving forward is possible while the right edge of the visible screen is short of the
		// content width, e.g. offset 960 + width 480 < 1920 is true, but at offset 1440 it is
		// false.
		int xOffset=getScrollX();
		
		int sw=0;
		FrameLayout.LayoutParams rlp = null;
		if (scrollInterceptor!=null)
		{
			rlp=(FrameLayout.LayoutParams)scrollInterceptor.getLayoutParams();	
			sw=scrollInterceptor.screenWidth;
		}

		int cw=rlp.width;

		boolean canScrollForward=xOffset+sw < cw;
		return canScrollForward;
	}
	
	public boolean canScrollBack()
	{
		int xOffset=getScrollX();
		
		return xOffset>0;
	}
	
	public final void mySmoothScrollBy(int dx, int dy)
	{
		// page steps only when a move is possible in that direction, apart from the dot index
		// worked out below.
		if (dx>0)
		{
			if (canScrollForward())
				++page;
		}
		else
		{
			if (canScrollBack())
				--page;
		}
		FrameLayout.LayoutParams rlp = null;
		if (scrollInterceptor!=null)
			rlp=(FrameLayout.LayoutParams)scrollInterceptor.getLayoutParams();	

		int cw=rlp.width;
		UIHelper uihelper=UIHelper.sharedUIHelper();
		// Pages are counted in shared UIHelper widths, e.g. content 1440 at width 480 gives pages
		// 0 to 2. The dot marks the page where the scroll will land, clamped into that range.
		int pageCount=cw/uihelper.screenWidth; 
		int maxPage=pageCount-1;
		int currentPage=(getScrollX()+dx)/uihelper.screenWidth;
		
		if (currentPage<0)
			currentPage=0;
		else if (currentPage>=maxPage)
			currentPage=maxPage;
		
		pageControl.setCurrentPage(currentPage);
		pageControl.setMaxPage(maxPage);
		super.smoothScrollBy(dx, dy);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return false;
	}
}
