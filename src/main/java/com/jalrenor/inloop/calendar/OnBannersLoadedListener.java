/*
 * Callbacks for a banner list's arrival, its image progress by count, and load failure.
 */
package com.jalrenor.inloop.calendar;

import com.jalrenor.datamodel.Banner;
import com.jalrenor.datamodel.BannerList;

public interface OnBannersLoadedListener 
{
  void onBannersLoaded(BannerList listing);
  void onImagesLoaded(BannerList listing, Banner banner, int count);
  void onBannersLoadError(BannerList listing, Throwable ex);
}
