/*
 * A row of dot images showing which page of the pager is visible. setMaxPage rebuilds the dots up
 * to MAX_PAGES, and setCurrentPage turns one dot white and the rest gray. Both hide the row once
 * its width reaches screenWidth.
 */
package com.fenletor.myechain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenletor.myechainfree.R;

import java.util.ArrayList;

public class PageControl extends LinearLayout
{
	int currentPage=0;
	int maxPage=0;
	int MAX_PAGES=30;
	int margin=4;
	ArrayList<ImageView> dots=new ArrayList<ImageView>();
	
	public int screenWidth;
	public PageControl(Context context)
	{
	    super(context);

	}


	public PageControl(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	}

	public void setProgressInt(int progressInt)
	{
	}
	
	public void setCurrentPage(int cp)
	{
		currentPage=cp;
		int length=dots.size();
		for (int i=0; i<length; ++i)
		{
			final ImageView dot=dots.get(i);
			if (dot!=null)
			{
				if (i==cp)
				{
					dot.setImageResource(R.drawable.white_circle);
				}
				else
				{
					dot.setImageResource(R.drawable.gray_circle);
				}
			}
		}
		// getWidth is the width from the last layout pass, so visibility follows that pass, not
		// dots added since.
		if (getWidth()>=screenWidth)
			setVisibility(View.INVISIBLE);
		else
			setVisibility(View.VISIBLE);
	}

	public void addPage()
	{
		setMaxPage(maxPage+1);
	}


	public void setMaxPage(int mp)
	{
		maxPage=mp;
		removeAllViews();
		dots.clear();
		// The loop is inclusive, so mp is the highest page index and mp+1 dots are made, e.g. mp 2
		// gives three dots. Pages past the thirtieth get no dot, and selecting one leaves every
		// dot gray.
		for (int id=0; id<=mp; ++id)
		{
			if (id>=MAX_PAGES)
				break;	// don't want to fill the screen

			ImageView im=new ImageView(getContext());
			LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// These sizes are raw pixels with no density scaling.
			lp.width=8;
			lp.height=8;
			lp.setMargins(margin, margin, margin, margin);
			im.setLayoutParams(lp);
			
			im.setImageResource(R.drawable.gray_circle);
			
			addView(im);
			dots.add(im);
		}
		if (getWidth()>=screenWidth)
			setVisibility(View.INVISIBLE);
		else
		{
			setVisibility(View.VISIBLE);
			// The highlight is applied again because the new dots all start gray.
			setCurrentPage(currentPage);
		}
	}

}
