/*
 * Extends a configuration item with an optional point in decimal degrees and a radius in
 * kilometres, and tests whether a coordinate lies inside that radius. The coordinate form of
 * inRegion rejects regions without a point. Otherwise it gets the great-circle distance in meters
 * from getDistance and passes it to the distance overload, which converts to kilometres and
 * compares with getRadius.
 */
package com.jalrenor.datamodel;

import java.util.List;

public class Region extends RSSConfigItem {
	
	public static final String MyLocation = "My Location";
	public static final String DefaultLocation = "New York";
	public static final Integer DefaultLocationID = Integer.valueOf(1);
	
	public static final int DEFAULT_RADIUS = 50; 
	public static final int KILOMETER = 1000; // Kilometer in meters
	public static final int EARTH_RADIUS = 6371 * KILOMETER; // Earth Radius in meters
	
	// Location in decimal degrees
	public Float Latitude;
	public Float Longitude;
	
	// Information for calculating distances
	public Float Radius; // Radius in kilometers
	
	/**
	 * Builds a picker list: index 0 is always MyLocation and item i sits at i+1, so two items give
	 * an array of three.
	 */
	public static String[] getRegionValues(List<RSSConfigItem> data) {
		int count = data.size();
		String[] values = new String[count+1];
		values[0] = MyLocation;
		for( int i = 0; i < count; i++ ) {
			values[i+1] = data.get(i).getValue();
		}
		return values;
	}
	
	public Region() { super(); }
	public Region(int id) { super(id); }
	public Region(String name) { super(name); }
	public Region(int id, String name) { super(id, name); }
	public Region(int id, String name, String description) { super(id, name); Description = description; }
	public Region(RSSConfigItem source) { 
		super(source.getID(), source.getValue(), source.getCode());
		Description = source.getDescription();
	}
	
	public boolean hasLocation() { return (Latitude != null)&&(Longitude != null); } 
	/**
	 * An unset Radius falls back to DEFAULT_RADIUS, 50 km.
	 */
	public double getRadius() { return (Radius != null) ? Radius.doubleValue() : DEFAULT_RADIUS; }
	
	private double rad(double deg) { return deg * Math.PI / 180.0; }
	/**
	 * Latitude and Longitude must be set, because unboxing them fails on null; inRegion checks
	 * hasLocation before calling this.
	 */
	public double getDistance( double latitude, double longitude ) {
		// Haversine formula, result in meters
		double mlat = Latitude.doubleValue();
		double mlng = Longitude.doubleValue();
		double dLat  = rad(mlat - latitude);
		double dLong = rad(mlng - longitude);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		        Math.cos(rad(latitude)) * Math.cos(rad(mlat)) * 
		        Math.sin(dLong/2) * Math.sin(dLong/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		return EARTH_RADIUS * c;
	}
		
	// Expects the passed latitude and longitude values in decimal degrees
	public boolean inRegion( double latitude, double longitude ) {
		if ( !hasLocation() )
			return false;

		return inRegion( getDistance(latitude,longitude) );
	}
	
	/**
	 * Takes meters: 30000 becomes 30 km, which is inside the default 50. The comparison is strict,
	 * so exactly 50 km counts as outside.
	 */
	public boolean inRegion( double distance ) {
		double dm = distance / KILOMETER;
		return Math.abs(dm) < getRadius();
	}

}
