/*
 * Page-change listener that compares a newly selected page with a stored index. It calls
 * onPageEast when the new page is at a higher position and onPageWest when it is at a lower one;
 * both are empty hooks for subclasses.
 */
package com.jalrenor.android.views;

import android.support.v4.view.ViewPager;

public class ViewPagerListener extends ViewPager.SimpleOnPageChangeListener
{
	private int currentIndex = -1;
	
	public int getPageIndex()
	{
		return currentIndex;
	}
	
	public void setPageIndex(final int pageIndex)
	{
		this.currentIndex = pageIndex;
	}
	
	public void onPageEast()
	{
		
	}
	
	public void onPageWest()
	{
		
	}
	
	@Override
	public void onPageSelected(final int position)
	{
		// -1 means no index has been set, so no direction is reported. The index changes only
		// through setPageIndex.
		if(currentIndex != -1)
		{
			if(currentIndex < position)
			{
				onPageEast();
			}
			else if(currentIndex > position)
			{
				onPageWest();
			}
		}
	}
}
