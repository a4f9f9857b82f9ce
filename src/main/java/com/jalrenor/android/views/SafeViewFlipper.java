/*
 * A ViewFlipper whose detach swallows an IllegalArgumentException thrown by the platform's own
 * detach.
 */
package com.jalrenor.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper that survives the "Receiver not registered" error some platforms throw when it is
 * detached from its window.
 */
public class SafeViewFlipper extends ViewFlipper {

	public SafeViewFlipper(Context context) {
		super(context);
	}

	public SafeViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			// Stops flipping after the failed detach, so the view does not keep advancing pages.
			stopFlipping();
		}
	}
}
