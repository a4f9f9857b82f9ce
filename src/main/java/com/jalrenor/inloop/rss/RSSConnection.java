/*
 * Adapts the shared RSS connection to Android by supplying the network check and logging from the
 * platform, and reacts to each loaded listing. A non-empty listing may feed the search suggestions
 * and then starts a background thread that loads its images, with image notices passing through
 * this object to whichever listener is set. The background threads are tracked in activeThreads,
 * guarded by that list's own lock, so waitForImages can block until they finish.
 */
package com.jalrenor.inloop.rss;

import android.content.Context;
import android.util.Log;

import com.jalrenor.android.LocalCache;
import com.jalrenor.android.NetworkUtils;
import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.EventListing;
import com.jalrenor.inloop.SearchSuggestionsProvider;
import com.jalrenor.inloop.calendar.OnImagesLoadedListener;
import com.jalrenor.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RSSConnection extends com.jalrenor.datamodel.rss.RSSConnection implements OnImagesLoadedListener {

	private Context context;
	private OnImagesLoadedListener listener;
	private List<Thread> activeThreads;
	public void setImagesLoadedListener(OnImagesLoadedListener callback) { listener = callback; }
	// Hands each notice to the listener set at that moment, so a screen opened while the images
	// load still hears of them.
	public void onImagesLoaded(EventListing eventList, Event event, int count) {
		OnImagesLoadedListener l = listener;
		if(l!=null) l.onImagesLoaded(eventList, event, count);
	}
	
	public RSSConnection(Context c) {
		super(LocalCache.RSS);
		context = c;
		activeThreads = new ArrayList<Thread>();
	}
	public RSSConnection(Context c, String login, String password) {
		super(LocalCache.RSS, login, password);
		context = c;
		activeThreads = new ArrayList<Thread>();
	}
	
	@Override
	protected boolean hasNetworkConnection() { return NetworkUtils.hasNetworkConnection(context); }
	@Override
	protected void logDebug(String tag, String msg) { Log.d(tag, msg); }
	@Override
	protected void onEventsLoaded(final EventListing list) {
		if(!list.isEmpty()) {
			Date eventDate = list.getEventDate();
			// Suggestions load only for undated listings or those dated today or later; a listing
			// dated yesterday makes today after it true and is skipped.
			if(eventDate==null || !DateUtils.today().after(list.getEventDate()))
				SearchSuggestionsProvider.loadSearchData(list);
			final RSSConnection connection = this;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					if(list.Events!=null)
						LocalCache.Images.loadImages(connection, list, connection);
					// Each thread removes itself when done, under the lock, because waitForImages
					// copies the list from another thread.
					synchronized(activeThreads) {
						activeThreads.remove(Thread.currentThread());
					}
				}
			});
			// Registering before start means the thread's own removal always finds it in the list.
			synchronized(activeThreads) {
				activeThreads.add(thread);
			}
			thread.start();
		}
	}
	
	public void waitForImages() {
		if(activeThreads!=null) {
			List<Thread> threads;
			synchronized(activeThreads) {
				// Joining a copy rather than holding the lock matters: a finishing thread needs
				// the lock to remove itself, so a join inside it would never return.
				threads = new ArrayList<Thread>(activeThreads);
			}
			// Threads started after the copy is taken are not waited for.
			for(Thread thread : threads) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					// An interrupt is printed and the loop moves on to join the next thread.
					e.printStackTrace();
				}
			}
		}
	}

}
