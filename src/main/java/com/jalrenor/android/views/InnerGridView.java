/*
 * A GridView whose constructors all turn off its vertical and horizontal scroll bars; otherwise it
 * behaves as a plain GridView.
 */
package com.jalrenor.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class InnerGridView extends GridView
{
	public InnerGridView(Context context)
	{
		super(context);
		
		initDefaults();
	}

	public InnerGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initDefaults();
	}

	public InnerGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initDefaults();
	}

	private void initDefaults()
	{
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}
}
