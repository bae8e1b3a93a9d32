/*
 * A touch layer laid over a horizontal pager that turns gestures into page flips and bottom-bar
 * taps. Every touch goes to a GestureDetector and is consumed. Single taps inside the bottom
 * control strip are mapped by thirds of the screen to the host BaseActivity's add, scan and
 * account actions, and horizontal flings scroll the attached MyScrollView by one screen width. The
 * owner must fill in the public size fields and call setScrollView before any fling.
 */
package com.fenletor.myechain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class MyScrollInterceptor extends RelativeLayout
{
	private GestureDetector mGestures;
	private MyScrollView scrollView;
	private BaseActivity index;
	public int screenWidth;
	public int screenHeight;
	public int topNavHeight;
	public int bottomControlsHeight;
	
	/**
	 * Captured in setScrollView. Its width is the full content width, and forward flings stop once
	 * that width is reached.
	 */
	FrameLayout.LayoutParams lp;
	public void setScrollView(MyScrollView sv)
	{
		lp=(FrameLayout.LayoutParams)getLayoutParams();
		scrollView=sv;
		scrollView.requestDisallowInterceptTouchEvent(true);		
	}
	public MyScrollInterceptor(Context context)
	{
		super(context);
		// The context must be a BaseActivity; any other context fails this cast during
		// construction.
		index=(BaseActivity)context;
		initGestureDetector();
	}
	public MyScrollInterceptor(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		index=(BaseActivity)context;
		initGestureDetector();
	}
	public MyScrollInterceptor(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		index=(BaseActivity)context;
		initGestureDetector();
	}

	private void initGestureDetector()
	{
		mGestures = new GestureDetector(getContext(), new MySimpleGestures());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	    if (mGestures != null)
	    {
	    	mGestures.onTouchEvent(event);
	        // Returning true consumes every event, so the detector receives the whole gesture,
	        // including the down event it needs to report taps and flings.
	        return true;
	    }

	    return super.onTouchEvent(event);
	}

	private class MySimpleGestures extends GestureDetector.SimpleOnGestureListener
	{
	    @Override
	    public boolean onSingleTapUp(MotionEvent event) {
			index.endIconAnimations();
			int y= (int)(event.getY()+.5);
			
			UIHelper uihelper=UIHelper.sharedUIHelper();
			
			// The hit zone is the bottom controls strip minus the ad banner, measured from the top
			// of this view, which sits below the top nav. For example, screen 800, controls 100,
			// nav 60 and ad 50 give 640 < y < 690.
			if (y>screenHeight-bottomControlsHeight-topNavHeight && y<screenHeight-uihelper.admobHeight-topNavHeight)
			{
				int x=(int)(event.getX()+.5);
				// Folds x back into one screen width because the view can span several pages, e.g.
				// with width 480 an x of 1000 becomes 40, which is the left third.
				while (x>screenWidth)
					x-=screenWidth;
				if (x<screenWidth/3)
					index.addAction();	// add icon pressed
				else if (x>screenWidth*2/3)
					index.accountAction();	// account icon pressed
				else
					index.scanAction();	// center icon pressed 
			}
	        return super.onSingleTapUp(event);

	    }
		@Override
	    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
	    {
			// Only flings that are more horizontal than vertical turn a page; the ratio test
			// matches |vx| > |vy|.
			if (velocityX / velocityY > 1 || velocityX / velocityY < -1)
			{
				// A positive x velocity is a swipe to the right, so it goes back a page. A forward
				// move happens only while another full screen of content remains past the current
				// offset.
				if(velocityX > 0)
					scrollView.mySmoothScrollBy(-screenWidth, 0);
				else if (velocityX < 0)
				{
					if (lp.width>scrollView.getScrollX()+screenWidth)
						scrollView.mySmoothScrollBy(screenWidth, 0);
				}
			}
			
			return super.onFling(event1, event2, velocityX, velocityY);
	    }
	}
}
