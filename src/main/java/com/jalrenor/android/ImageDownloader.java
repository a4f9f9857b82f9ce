/*
 * Loads bitmaps for ImageViews on a static thread pool shared by all instances, and shows each
 * result on the UI thread, with a default drawable shown meanwhile and on failure. download makes
 * the task the view's tag. A task writes to the view only while that tag is still the task, so a
 * view that was given a new URL ignores the old result. A null bitmap is retried every
 * waitInterval ms until maxWaitTime is used up, and then the default is shown.
 */
package com.jalrenor.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ImageDownloader {
	private static final String tag = ImageDownloader.class.getSimpleName();
	
	/**
	 * Milliseconds between retries of a load that gave no bitmap.
	 */
	public static final long DefaultWaitInterval = 250;
	/**
	 * Retry budget in ms; with the 250 ms interval a view gets at most 240 attempts.
	 */
	public static final long MaxWaitTime = 60 * 1000;
	
	/**
	 * Null from shutdownExecutorService until the next initExecutorService call.
	 */
	private static ScheduledExecutorService executorService = null;

	private Drawable defaultDrawable;
	private Activity activity;
	private ImageURLDecoder decoder;
	private long waitInterval = DefaultWaitInterval;
	private long maxWaitTime = MaxWaitTime;
	/**
	 * -1 means no count is kept.
	 */
	private int expectedCount = -1;
	
	public ImageDownloader(Activity activity, Drawable defaultDrawable,
	        ImageURLDecoder urlDecoder) {
		this.activity = activity;
		this.defaultDrawable = defaultDrawable;
		this.decoder = urlDecoder;
		initExecutorService();
	}
	
	Bitmap downloadBitmap(String url) throws IOException {
		Log.d(tag, "Loading image async: " + url);
		return decoder.loadBitmap(url);
	}
	
	/**
	 * Runs on the UI thread once per image, when it is shown or falls back to the default; a
	 * resubmitted attempt does not count. It fires once at 0; the next call takes the count to -1
	 * and counting stops.
	 */
	void onImageDownloadComplete() {
		if (expectedCount > -1) {
			expectedCount--;
			if (expectedCount == 0) decoder.initialDownloadComplete();
		}
	}
	
    /**
     * Twice the core count, at least 2: 4 cores give 8 threads. Each constructor and each download
     * call this, so the pool restarts after a shutdown.
     */
    public static void initExecutorService() {
    	if (executorService == null) {
    		int numberOfCores = Runtime.getRuntime().availableProcessors();
    		int threadpoolSize = numberOfCores * 2;
    		if (threadpoolSize <= 0) threadpoolSize = 2;
    		executorService = 
    				Executors.newScheduledThreadPool(threadpoolSize);
    	}
    }
    
    /**
     * shutdownNow interrupts running loads and drops queued ones; a task that finishes afterwards
     * finds the pool null and shows the default instead of retrying.
     */
    public static void shutdownExecutorService() {
    	if (executorService != null) {
    		executorService.shutdownNow();
    		executorService = null;
    	}
    }
    
    /**
     * Sets the number of images expected to download.
     * When the images have downloaded an 
     * ImageURLDecoder.initialDownloadComplete event will be
     * fired.
     */
    public void setExpectedCount(int expectedCount) {
    	this.expectedCount = expectedCount;
    }
    
    public Drawable getDefaultDrawable() {
    	return defaultDrawable;
    }

    /**
     * Does nothing when the view already shows this url or a task for it is pending. Otherwise the
     * default drawable shows at once, and the new task becomes the tag before it is queued; that
     * tag is what onPostExecute checks.
     */
    public void download(String url, ImageView imageView) {
    	if (cancelPotentialDownload(url, imageView)) {
    		Log.d(tag, "Queuing image for load: " + url);
        	BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, url);
        	imageView.setImageDrawable(defaultDrawable);
        	imageView.setTag(task);
        	initExecutorService();
        	task.submit(executorService);
        }
    }

    /**
     * True when a new task should start, meaning the tag is neither this url nor a task for it. A
     * pending task for another url is only flagged cancelled; its load still runs, but the flag
     * keeps it from writing to the view.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
    	boolean ret = false;
        if (!url.equals(imageView.getTag())) {
	        BitmapDownloaderTask bitmapDownloaderTask = 
	        	getBitmapDownloaderTask(imageView);

	        if (bitmapDownloaderTask != null) {
	            String bitmapUrl = bitmapDownloaderTask.url;
	            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
	            	bitmapDownloaderTask.cancel(true);
	            	ret = true;
	            }
	        } else {
	        	ret = true;
	        }
        }
        
        return ret;
    }
    
    /**
     * Null for a null view or for a tag that is not a task, such as a url string.
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
        	Object tag = imageView.getTag();
            if (tag != null && (tag instanceof BitmapDownloaderTask)) {
                return (BitmapDownloaderTask) tag;
            }
        }
        return null;
    }
    
    /**
     * cancel only sets a flag, which onPostExecute reads; it does not stop the pool thread.
     */
    abstract class CustomAsyncTask implements Runnable {
    	private boolean cancelled;
    	
    	public void cancel(boolean cancelled) {
    		this.cancelled = cancelled;
    	}
    	
    	public boolean isCancelled() {
    		return cancelled;
    	}
    	
    	public void submit(ExecutorService executor) {
    		executor.execute(this);
    	}
    	
    	protected abstract Bitmap doInBackground(String...params);
    	protected abstract void onPostExecute(Bitmap result);
    }

    /**
     * The view is held weakly so a queued task doesn't keep it from being collected.
     */
    class BitmapDownloaderTask extends CustomAsyncTask {
        private String url;
        private final WeakReference<ImageView> imageViewReference;
        /**
         * Milliseconds used so far; this object is rescheduled itself, so the sum carries across
         * retries.
         */
        private int timeElapsed;
        
        public BitmapDownloaderTask(ImageView imageView, String url) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.url = url;
        }
        
        public int getElapsed() {
        	return timeElapsed;
        }

        @Override
        public void run() {
        	Bitmap bitmap = doInBackground(url);
        	// Added before the result is known, so after run n the task has used n * waitInterval:
        	// 250, 500, and so on.
        	timeElapsed += waitInterval;
        	//ensure the UI gets updated since this task is not running on
        	//the main thread
        	activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPostExecute(bitmap);
				}
        	});
        }

        /**
         * Reschedules this same object, whose view tag still points to it, so the retry's result
         * is still accepted.
         */
        public void resubmit(ScheduledExecutorService executor) {
        	executor.schedule(this, waitInterval, TimeUnit.MILLISECONDS);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
        	Bitmap bitmap = null;
            try {
            	// Any exception turns into a null bitmap, which onPostExecute retries like any
            	// failed load.
            	bitmap = downloadBitmap(params[0]);
            } catch (Exception e) {
        		Log.e(tag, "Error downloading image: " + params[0], e);
        	}
            
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
        	if (isCancelled()) {
        		Log.w(tag, "Image load cancelled: " + url);
            	bitmap = null;
            }

            if (imageViewReference != null) {
                // If the view was collected, get gives null, the lookup gives null, and the result
                // is dropped.
                ImageView imageView = imageViewReference.get();
                BitmapDownloaderTask bitmapDownloaderTask = 
                    getBitmapDownloaderTask(imageView);
                // Change bitmap only if this process is still associated with it
                if (this == bitmapDownloaderTask) {
                	if (bitmap == null) {
                		// Retries while the pool exists and time remains: run 240 reaches 60000
                		// ms, fails the check, and the default is shown.
                		if (executorService != null 
                				&& getElapsed() < maxWaitTime) {
                			resubmit(executorService);
                			return;
                		} else {
	                		Log.w(tag, "Setting default image instead of " 
	                    			+ url);
	                    	imageView.setImageDrawable(getDefaultDrawable());
	                    	// A plain string tag, so a later download call for any url other than
	                    	// "Default" starts a fresh task.
	                    	imageView.setTag("Default");
                		}
                	} else {
                		Log.d(tag, "Setting image: " + url);
                		imageView.setImageBitmap(bitmap);
                		// Tagging with the url lets a repeated download of the same url skip the
                		// work.
                		imageView.setTag(url);
                	}
                    onImageDownloadComplete();
                }
            }
        }
    }

	/**
     * Downloads remote URLs and decodes them into bitmaps.
     *
     */
    public static interface ImageURLDecoder {
    	/**
    	 * Decodes a Bitmap from the URL string.
    	 */
        public Bitmap loadBitmap(String url) throws IOException;

        /**
         * Event that occurs when the initial expectedCount
         * number of images have finished downloading.
         */
        public void initialDownloadComplete();
    }

}
