/*
 * Shows a list of events. Each row holds a flyer thumbnail, the name with an optional relative and
 * short date, the DJ lineup, an optional guest-list message and the venue. While Loading is true,
 * every row uses the event_loading layout; the one-argument constructor seeds the list with one
 * empty Event so that a single loading row appears. Thumbnails are read straight from LocalCache
 * when AsyncImageLoad is false, or handed to an ImageDownloader that uses this adapter as its
 * ImageURLDecoder. initialDownloadComplete switches back to direct loading and redraws.
 */
package com.jalrenor.android.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrenor.android.ImageDownloader;
import com.jalrenor.android.ImageUtils;
import com.jalrenor.android.LocalCache;
import com.jalrenor.datamodel.Event;
import com.jalrenor.inloop.R;
import com.jalrenor.utils.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventListAdapter extends BaseAdapter implements ImageDownloader.ImageURLDecoder {
	private static final String tag = EventListAdapter.class.getSimpleName();
	private List<Event> list;
	/**
	 * Width in pixels of the no_event placeholder, passed as the width argument to the cache's
	 * loadBitmap.
	 */
	public int MaxImageWidth = -1;
	public boolean AsyncImageLoad;
	public boolean Loading;
	public boolean ShowDate;
	public boolean ShowDaysLeft;
	public boolean ContextMenu;
	public boolean PromoterMessageMode;
	private Activity _context;
	private View.OnClickListener listener;
	private View.OnLongClickListener longListener;
	private ImageDownloader loader;
	private Date today;
	
	public static final int STATUS_EVENTS_LOADED = 0;
	public static final int STATUS_IMAGES_LOADED = 1;
	public static final int STATUS_EVENTS_ERROR = 2;
	
	public EventListAdapter(Activity _context) {
		this._context = _context;
		this.list = new ArrayList<Event>();
		
		// For loading view
		this.list.add(new Event());
		
		MaxImageWidth = ImageUtils.getDrawableWidth(
				_context.getResources(), R.drawable.no_event);
		today = DateUtils.today().getTime();
		loader = new ImageDownloader(_context, _context.getResources().getDrawable(R.drawable.no_event), this);
	}
	
	public EventListAdapter(Activity _context, List<Event> list) {
		this._context = _context;
		
		// We won't directly set, but rather copy so that we don't modify the original list
		this.list = new ArrayList<Event>();
		for (Event evt : list) {
			this.list.add(evt);
		}
		
		MaxImageWidth = ImageUtils.getDrawableWidth(
				_context.getResources(), R.drawable.no_event);
		today = DateUtils.today().getTime();
		loader = new ImageDownloader(_context, _context.getResources().getDrawable(R.drawable.no_event), this);
		// Passes the number of events to the downloader as its expected count; only this
		// constructor does so.
		loader.setExpectedCount(list.size());
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
	
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		this.longListener = listener;
	}

	public String getItem(int position) {
		return list.get(position).toString();
	}
	
	public int getItemIndex(Event evt) {
		return list.indexOf(evt);
	}

	public int getCount() {
		return list.size();
	}

	public long getItemId(int position) {
		return position;
	}
	
	public static final int TYPE_LISTING = 0;
	public static final int TYPE_LOADING = 1;

	@Override
	public int getItemViewType(int position) {
		// The flag covers all positions at once, so the list shows either loading rows or
		// listings, never a mix.
		return Loading ? TYPE_LOADING : TYPE_LISTING;
	}
	
	@Override
	public int getViewTypeCount() {
	    return 2;
	}
	
	/**
	 * Returns true only when a non-default flyer bitmap came back from the cache. Otherwise,
	 * including when loading throws, the default drawable is shown and the tag is set to
	 * "Default".
	 */
	private boolean setThumbnailImage(ImageView thumbImage, Event evt) {
		Bitmap bitmap;
		boolean imageSet = false;
		
		if (evt.Flyer != null && !evt.Flyer.isDefault()) {
			try {
				bitmap = loadBitmap(evt.Flyer.getFilename());
				
				if (bitmap != null) {
					thumbImage.setImageBitmap(bitmap);
					thumbImage.setTag(evt.Flyer.getFilename());
					imageSet = true;
				}
			} catch (Exception ex) {
				Log.e(tag, "Error loading image: " + evt.Flyer.getFilename(), ex);
			}
		}

		if (!imageSet) {
			thumbImage.setImageDrawable(loader.getDefaultDrawable());
			thumbImage.setTag("Default");
		}
		
		return imageSet;
	}
	
	@Override
	public void initialDownloadComplete() {
		AsyncImageLoad = false;
		notifyDataSetChanged();
	}
	
	@Override
	public Bitmap loadBitmap(String url) throws IOException {
		// A null bitmap means the cached image is not ready yet, and setThumbnailImage then shows
		// the default drawable.
		Bitmap bitmap = LocalCache.Images.get(url).loadBitmap(MaxImageWidth, -1);
		
		if (bitmap != null) {
			Log.d(tag, "image loaded: " + url);
		} else {
			Log.w(tag, "image not ready: " + url);
		}
		
		return bitmap;
	}

	public View getView(int position, View row, ViewGroup parent) {
		Event evt = list.get(position);
		ViewHolder holder = null;
		
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (Loading) {
				row = inflater.inflate(R.layout.event_loading, parent, false);
			} else {
				row = inflater.inflate(R.layout.event_listing, parent, false);
	
				holder = new ViewHolder();
				holder.thumbImage = (ImageView) row.findViewById(R.id.event_thumb);
				holder.eventName = (TextView) row.findViewById(R.id.event_name);
				holder.eventArtist = (TextView) row.findViewById(R.id.event_artist);
				holder.eventPromoter = (TextView) row.findViewById(R.id.event_promoter);
				holder.eventVenue = (TextView) row.findViewById(R.id.event_venue);
				row.setTag(holder);
				
				// Listeners are attached only when a row is first inflated, so a listener set
				// later reaches only newly inflated rows.
				row.setOnClickListener(listener);
				
				// The context menu takes priority: while it is on, the long-click listener is
				// never attached.
				if (ContextMenu) {
					_context.registerForContextMenu(row);
				} else if (longListener != null) {
					row.setOnLongClickListener(longListener);
					row.setLongClickable(true);
				}
			}
		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		// Loading rows have no holder and nothing to bind.
		if (Loading) {
			return row;
		}
		
		if (!evt.isEmpty()) {
			// Load the image right away
			if (!AsyncImageLoad) {
				setThumbnailImage(holder.thumbImage, evt);
			} else {
				// Download in the background, then redraw
				if (evt.Flyer != null && !evt.Flyer.isDefault()) {
					String url = evt.Flyer.getFilename();
					loader.download(url, holder.thumbImage);
				} else {
					holder.thumbImage.setImageDrawable(loader.getDefaultDrawable());
					holder.thumbImage.setTag("Default");
				}
			}
			
			Log.d(tag, "Setting Event listing: " + evt);
			String msg = "";
			
			if (PromoterMessageMode) {
				msg = evt.getPromoterMessage();
			}
			
			if (evt.EventName != null) {
				StringBuffer strDt = new StringBuffer();
				
				if (ShowDaysLeft) {
					// Turns the day gap into words: 3 gives "in 3 days", 1 gives "Tomorrow", 0
					// gives "Today", -1 gives "Yesterday" and -4 gives "4 days ago".
					int diffDays = DateUtils.getDiffDays(today, evt.getEventDate());
					
					if (diffDays > 1) {
						strDt.append("in " + diffDays + " days");
					} else if (diffDays == 1) {
						strDt.append("Tomorrow");
					} else if (diffDays < -1) {
						strDt.append((-diffDays) + " days ago");
					} else if (diffDays == -1) {
						strDt.append("Yesterday");
					} else {
						strDt.append("Today");
					}
				}
				
				if (ShowDate) {
					if (strDt.length() > 0) {
						strDt.append(", ");
					}
					
					strDt.append(DateUtils.getShortMonthString(evt.getEventDate()));
				}
				
				if (strDt.length() > 0) {
					// With both flags set, the name reads like "Name (in 3 days, <short date>)".
					holder.eventName.setText(evt.getName() + " (" + strDt + ")");
				} else {
					holder.eventName.setText(evt.getName());
				}
			} else {
				holder.eventName.setText(_context.getResources().getString(R.string.no_events));
			}
			
			if (evt.DJLineup != null) {
				holder.eventArtist.setText(evt.getDJLineup(","));
			} else {
				holder.eventArtist.setText(_context.getResources().getString(R.string.no_artists));
			}
			
			// The guest-list line shows only in PromoterMessageMode with a non-empty message.
			// Otherwise it is set to GONE, so it takes no space.
			if (!"".equals(msg)) {
				holder.eventPromoter.setVisibility(View.VISIBLE);
				holder.eventPromoter.setText("Guest list info: " + msg);				
			} else {
				holder.eventPromoter.setVisibility(View.GONE);
				holder.eventPromoter.setText("");
			}
			
			if (evt.Venue != null) {
				holder.eventVenue.setText(evt.getVenueName());
			} else {
				holder.eventVenue.setText(_context.getResources().getString(R.string.no_venues));
			}
		}
		
		// Set even for empty events, so code reading the holder gets the row's current event.
		holder.Event = evt;
		return row;
	}
	
	public static class ViewHolder {
		ImageView thumbImage;
		TextView eventName;
		TextView eventArtist;
		TextView eventPromoter;
		TextView eventVenue;
		public Event Event;
	}
}
