package com.jalrenor.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.jalrenor.inloop.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class ImageUtils {
	/**
	 * Expects the labels from AccountUtils.getAccountLink, not raw account types. Unknown labels
	 * give null.
	 */
	public static Drawable getAccountIconSmall(Resources res, String accountLabel) {
		Drawable ret = null;
		
		if ("Facebook".equals(accountLabel) 
    			|| "Facebook for HTC".equals(accountLabel)) {
    		ret = res.getDrawable(R.drawable.facebook_small);
    	} else if ("Google".equals(accountLabel)) {
    		ret = res.getDrawable(R.drawable.google_small);
    	} else if ("Twitter".equals(accountLabel) 
    			|| "Twitter for HTC".equals(accountLabel)) {
    		ret = res.getDrawable(R.drawable.twitter_small);
    	} else if ("LinkedIn".equals(accountLabel)) {
    		ret = res.getDrawable(R.drawable.linkedin_small);
    	}
		
		return ret;
	}
	
	/**
	 * Largest power-of-two sample size that keeps each constrained side at or above its target; -1
	 * leaves a side free. Example: 1000 wide, newWidth 200, newHeight -1: 500 then 250 pass, 125
	 * fails, so scale is 4. With both -1 the file is not read and 1 is returned.
	 */
	public static int decodeOptimalScale(File file, int newWidth, int newHeight) throws IOException {
		int scale = 1;
		
		//if no size restrictions are set, don't worry about figuring out
		//the optimal scale size
		if (newWidth != -1 || newHeight != -1) {
	    	//Decode image size
	    	BitmapFactory.Options o = new BitmapFactory.Options();
	    	// Reads only the dimensions; no pixel memory is allocated.
	    	o.inJustDecodeBounds = true;
	    	FileInputStream input = new FileInputStream(file);
	    	try {
	    		BitmapFactory.decodeStream(input, null, o);
	    	} finally {
	    		input.close();
	    	}

	    	//Find the correct scale value. It should be the power of 2.
	    	int width_tmp = o.outWidth, height_tmp = o.outHeight;
	    	while ((newWidth==-1 || width_tmp/2 >= newWidth) &&
	    			(newHeight==-1 || height_tmp/2 >= newHeight)) {
	            width_tmp /= 2;
	            height_tmp /= 2;
	            scale *= 2;
	    	}
		}
		
		return scale;
	}
	
	/**
	 * Converts dips to pixels for this display, e.g. 10 dips at density 2.0 gives 20 px.
	 */
	public static float getPixels(Resources res, float dips) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
        		dips, 
        		res.getDisplayMetrics());
	}
	
	public static int getDrawableWidth(Resources res, int drawableId) {
		int ret = -1;
		
		//decode bitmap density based on current display's dpi
		BitmapFactory.Options options = new BitmapFactory.Options();
    	// Decoding at the display's dpi gives the size the drawable has on screen. The whole
    	// bitmap is decoded just to read one dimension.
    	options.inTargetDensity = res.getDisplayMetrics().densityDpi;
    	Bitmap bmp = BitmapFactory.decodeResource(res, drawableId, options);
    	ret = bmp.getWidth();
		
		return ret;
	}
	
	public static Bitmap getBitmap(Resources res, int drawableId) {
		//decode bitmap density based on current display's dpi
		BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inTargetDensity = res.getDisplayMetrics().densityDpi;
    	return BitmapFactory.decodeResource(res, drawableId, options);
	}
	
	public static int getDrawableHeight(Resources res, int drawableId) {
		int ret = -1;
		
		//decode bitmap density based on current display's dpi
		BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inTargetDensity = res.getDisplayMetrics().densityDpi;
    	Bitmap bmp = BitmapFactory.decodeResource(res, drawableId, options);
    	ret = bmp.getHeight();
		
		return ret;
	}
	
	/**
	 * One decode for both sides instead of two separate calls.
	 */
	public static Point getDrawableSize(Resources res, int drawableId) {
		Point ret = null;
		
		//decode bitmap density based on current display's dpi
		BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inTargetDensity = res.getDisplayMetrics().densityDpi;
    	Bitmap bmp = BitmapFactory.decodeResource(res, drawableId, options);
    	ret = new Point(bmp.getWidth(), bmp.getHeight());
		
		return ret;
	}
	
	/**
	 * Each axis scales on its own, so the aspect ratio can change. 400x300 to 200x200 uses 0.5 and
	 * about 0.667.
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);
		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(
		   bitmap, 0, 0, width, height, matrix, false);
		}
	
	/**
	 * Uniform scale from the width: 400x300 to width 200 uses 0.5 and gives 200x150.
	 */
	public static Bitmap getResizedBitmapWidth(Bitmap bitmap, int newWidth) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleFactor = ((float) newWidth) / width;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleFactor, scaleFactor);
		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(
		   bitmap, 0, 0, width, height, matrix, false);
	}
	
	/**
	 * Uniform scale from the height: 400x300 to height 150 uses 0.5 and gives 200x150.
	 */
	public static Bitmap getResizedBitmapHeight(Bitmap bitmap, int newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleFactor = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleFactor, scaleFactor);
		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(
		   bitmap, 0, 0, width, height, matrix, false);
		}
}
