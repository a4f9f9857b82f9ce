package com.jalrenor.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalrenor.utils.CacheItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A cached file on disk plus the bitmap last decoded from it and the size it was decoded for. A
 * size of -1 leaves that side unconstrained.
 */
public class Image extends CacheItem {
	private int width = -1, height = -1;
	private Bitmap bitmap;
	
	Image(String filename) {
		super(filename);
	}
	
	/**
	 * Loads a bitmap from local disk. If the desired size does not
	 * match the last load, the bitmap will be resized before returning
	 * it. The resized bitmap is cached in memory.
	 */
	public synchronized Bitmap loadBitmap(int width, int height) throws IOException {
		Bitmap ret = null;
		
		// The in-memory bitmap is reused only for exactly the same requested width and height.
		if (this.bitmap != null && this.width == width && this.height == height) {
			ret = this.bitmap;
		} else {
			File localPath = getPath();
			// A missing file leaves ret null.
			if (!localPath.exists()) {
				
			} else {
				//make sure the bitmap's not larger than the requested size
	        	BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	        	// Power-of-two subsampling that keeps the decoded image at or above the requested
	        	// size; the resize below brings it to the exact size.
	        	bmOptions.inSampleSize = ImageUtils.decodeOptimalScale(localPath, 
	        			width, 
	        			height);

	        	//load bitmap from the cached version on disk
	        	InputStream input = localPath.toURL().openStream();
	        	try {
	        		bitmap = BitmapFactory.decodeStream(input, 
	        				null, 
	        				bmOptions);
	        	} finally {
	        		input.close();
	        	}
				
	        	// The size is stored before the decode result is checked. After a failed decode,
	        	// bitmap is null, so the next call decodes again.
	        	this.width = width;
				this.height = height;
				
				if (bitmap != null) {
		        	//if needed, resize the loaded bitmap
					if (this.width != -1 && this.height != -1) {
						// With both sides given, the image is stretched and the aspect ratio can
						// change. With one side given, the ratio is kept.
						bitmap = ImageUtils.getResizedBitmap(bitmap, 
								this.width, 
								this.height);
					} else if (this.width != -1 && this.height == -1) {
						bitmap = ImageUtils.getResizedBitmapWidth(bitmap, 
								this.width);
					} else if (this.width == -1 && this.height != -1) {
						bitmap = ImageUtils.getResizedBitmapHeight(bitmap, 
								this.height);
					}
				} else {
					//delete cached bitmap if we can't load it
					localPath.delete();
				}

				// Null when decoding failed, in which case the file has just been deleted.
				ret = this.bitmap;
			}
		}
		
		return ret;
	}
	
	/**
	 * Decodes at full size and never stores the result in memory. An unreadable file is deleted
	 * and null is returned.
	 */
	public synchronized Bitmap loadBitmapFull() throws IOException {
		Bitmap ret = null;
		File localPath = getPath();
		
		if (!localPath.exists()) {
			
		} else {
			InputStream input = localPath.toURL().openStream();
			try {
				ret = BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
			if (ret == null) localPath.delete();
		}
		
		return ret;
	}
	
	public Drawable loadBitmapDrawable(Resources resources) throws IOException {
		return new BitmapDrawable(resources, loadBitmapFull());
	}
}
