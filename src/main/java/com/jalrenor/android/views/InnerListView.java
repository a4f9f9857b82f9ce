/*
 * A ListView with its scroll bars turned off that measures itself at the full height of its rows,
 * so it shows all of them at once instead of scrolling.
 */
package com.jalrenor.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class InnerListView extends ListView
{
	public InnerListView(Context context)
	{
		super(context);
		
		initDefaults();
	}

	public InnerListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initDefaults();
	}

	public InnerListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initDefaults();
	}

	private void initDefaults()
	{
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The size is shifted right by two because a measure spec keeps its mode in the top two
        // bits; AT_MOST with this large bound lets the rows take all the height they need.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);
        
    	ViewGroup.LayoutParams params = this.getLayoutParams();
    	
    	// Writing the measured height into the layout params pins the list at that full content
    	// height.
    	params.height = getMeasuredHeight();
    }
}
