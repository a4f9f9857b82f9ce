/*
 * Gesture overlay that holds a ViewFlipper and turns recognised swipe gestures into page moves.
 * The constructor creates the flipper, registers itself for gestures and loads the gesture
 * definitions from a raw resource. After inflation, onFinishInflate moves every child declared in
 * the layout into the flipper. Gestures, moveEast and moveWest all go through moveToNext or
 * moveToPrevious, which ask the optional OnSwipeListener whether to change page. The animation
 * accessors forward to the flipper.
 */
package com.jalrenor.android.views;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.jalrenor.inloop.R;

import java.util.ArrayList;

public class ViewSwiper extends GestureOverlayView implements GestureOverlayView.OnGesturePerformedListener
{
	private OnSwipeListener listener;
	
	public void setOnSwipeListener(final OnSwipeListener listener)
	{
		this.listener = listener;
	}
	
	private GestureLibrary gestureLibrary = null;
	private ViewFlipper flipper = null;

	public ViewSwiper(final Context ctxt)
	{
		this(ctxt, null);
	}

	public ViewSwiper(final Context ctxt, final AttributeSet attrs)
	{
		this(ctxt, attrs, 0);
	}

	public ViewSwiper(final Context ctxt, final AttributeSet attrs, int defStyle)
	{
		super(ctxt, attrs, defStyle);

		// The flipper is added before any layout children are inflated, which lets onFinishInflate
		// tell it apart from them.
		flipper = new SafeViewFlipper(getContext());

		addOnGesturePerformedListener(this);

		this.addView(flipper);

		gestureLibrary = GestureLibraries.fromRawResource(getContext(), R.raw.swiper_gestures);

		gestureLibrary.load();
	}

	@Override
	public void onFinishInflate()
	{
		int count = this.getChildCount();

		// Children are collected first and moved afterwards, because removing them while indexing
		// with getChildAt would shift the later positions.
		ArrayList<View> toMove = new ArrayList<View>();

		// move inflated children into the flipper
		for (int i = 0; i < count; i++)
		{
			View child = this.getChildAt(i);

			if (child != flipper)
			{
				toMove.add(child);
			}
		}

		for (View view : toMove)
		{
			this.removeView(view);

			flipper.addView(view);
		}

	}

	@Override
	public void onGesturePerformed(final GestureOverlayView overlay, final Gesture gesture)
	{
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

		if (predictions.size() > 0)
		{
			Prediction prediction = predictions.get(0);

			// Only the first, highest-scoring prediction is used, and only if its score exceeds
			// 1.0; weaker matches or no match do nothing.
			if (prediction.score > 1.0)
			{
				// A gesture whose name starts with "West" moves to the next page, which notifies
				// onSwipeEast; any other recognised name moves to the previous page.
				if (prediction.name.startsWith("West"))
				{
					moveToNext();
				}
				else
				{
					moveToPrevious();
				}
			}
		}
	}

	@Override
	public Animation getAnimation()
	{
		return flipper.getAnimation();
	}

	@Override
	public void setAnimation(final Animation animation)
	{
		flipper.setAnimation(animation);
	}

	public android.view.animation.Animation getInAnimation()
	{
		return flipper.getInAnimation();
	}

	public void setInAnimation(final android.view.animation.Animation inAnimation)
	{
		flipper.setInAnimation(inAnimation);
	}

	public android.view.animation.Animation getOutAnimation()
	{
		return flipper.getOutAnimation();
	}

	public void setOutAnimation(final android.view.animation.Animation outAnimation)
	{
		flipper.setOutAnimation(outAnimation);
	}

	public ViewFlipper getFlipper()
	{
		return flipper;
	}
	
	public int getCurrentIndex()
	{
		return flipper.getDisplayedChild();
	}
	
	public int getNextIndex()
	{
		int currentIndex = flipper.getDisplayedChild();

		currentIndex++;

		// The index wraps around: with 3 children and child 2 shown, 3 becomes 0.
		if (currentIndex >= flipper.getChildCount())
		{
			currentIndex = 0;
		}

		return currentIndex;
	}

	public int getPreviousIndex()
	{
		int currentIndex = flipper.getDisplayedChild();

		currentIndex--;

		if (currentIndex < 0)
		{
			// With 3 children and child 0 shown, -1 wraps to 2.
			currentIndex = flipper.getChildCount() - 1;
		}

		return currentIndex;
	}

	public void moveEast()
	{
		moveToNext();
	}
	
	protected void moveToNext()
	{
		boolean canMove = true;
		
		if(listener != null)
		{
			// When a listener is set, the page changes only if the listener returns true for the
			// target view and index.
			canMove = false;
			
			int index = getNextIndex();
			
			if(index != -1)
			{
				canMove = listener.onSwipeEast(flipper.getChildAt(index), index);
			}
		}
		
		if(canMove)
		{
			flipper.showNext();
		}
	}

	public void moveWest()
	{
		moveToPrevious();
	}
	
	protected void moveToPrevious()
	{
		boolean canMove = true;
		
		if(listener != null)
		{
			canMove = false;
			
			int index = getPreviousIndex();
			
			if(index != -1)
			{
				canMove = listener.onSwipeWest(flipper.getChildAt(index), index);
			}
		}
		
		if(canMove)
		{
			flipper.showPrevious();
		}
	}
	
	public interface OnSwipeListener
    {
    	/**
    	 * nextView is the page about to be shown. Return true to let the flipper change page, or
    	 * false to cancel the move.
    	 */
    	public boolean onSwipeEast(final View nextView, final int page);

		public boolean onSwipeWest(final View nextView, final int page);
    }
}
