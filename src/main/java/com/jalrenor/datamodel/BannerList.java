/*
 * Holds a set of banners and the time it was last updated, and picks one banner per call at
 * random. The pick is either uniform or proportional to each banner's Weight, and getNextBanner
 * uses the weighted form. A null Banners list is treated as empty by the count, weight and pick
 * methods.
 */
package com.jalrenor.datamodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class BannerList {
	
	public Date LastUpdated;
	public List<Banner> Banners;
	
	public Banner getNextBanner() {
		return getNextBannerWeighted();
	}
	
	public Banner getNextBannerSimple() {
		Banner banner = null;
		if(!isEmpty()) {
			// A new Random is created on each call, and each index is equally likely.
			int currentBanner = new Random().nextInt(getBannerCount());
			banner = Banners.get(currentBanner);
		}
		return banner;
	}

	/**
	 * Example: weights 1 and 3 give a total of 4 and a target in [0,4). A target below 1 picks the
	 * first banner, and any other target picks the second. An empty list returns null.
	 */
	public Banner getNextBannerWeighted() {
		Banner banner = null;
		if(!isEmpty()) {
			float weightSum = 0;
			float targetWeight = new Random().nextFloat() * getTotalWeight();
			
			for(int i=0; i<Banners.size(); i++) {
				weightSum += Banners.get(i).Weight;
				if(targetWeight < weightSum) {
					banner = Banners.get(i);
					break;
				}
			}
			// Catches a target that never falls below the running sum, for example when all
			// weights are zero (0 < 0 is false) or through float rounding. The last banner is then
			// returned.
			if(banner==null) {
				banner = Banners.get(Banners.size()-1);
			}
		}
		return banner;
	}
	
	public Banner getBanner(int index) {
		// An index out of range throws from List.get.
		return Banners==null ? null : Banners.get(index);
	}
	
	public boolean isEmpty() {
		return getBannerCount()==0;
	}
	
	public int getBannerCount() {
		return Banners!= null ? Banners.size() : 0;
	}
	
	public float getTotalWeight() {
		if(Banners!=null) {
			float weight = 0;
			for(Banner banner : Banners) {
				weight += banner.Weight;
			}
			return weight;
		}
		return 0;
	}

	public List<Banner> getBanners() {
		return Banners;
	}

	public void addBanner(Banner banner) {
		if(Banners == null) {
			Banners = new ArrayList<Banner>();
		}
		Banners.add(banner);
	}

	/**
	 * A null argument gives false. A list with no LastUpdated counts as older than any given date.
	 */
	public boolean isUpdatedBefore(Date lastUpdated) {
		boolean isBefore = false;
		if(lastUpdated != null) {
			if(LastUpdated == null) {
				isBefore = true;
			}else if(LastUpdated.before(lastUpdated)) {
				isBefore = true;
			}
		}
		return isBefore;
	}

	public boolean isUpdatedAfter(Date lastUpdated) {
		// This is the plain negation, so equal dates and a null argument both count as "after".
		return !isUpdatedBefore(lastUpdated);
	}
}
