/*
 * Describes an event venue with an optional region and address. Its getters return empty strings,
 * or 0 for the region ID, when those parts are unset. The address setters create the Address on
 * first use, so any of them can be called first. fromAddress builds a venue from a name line and
 * an address line, and equality compares name and region.
 */
package com.jalrenor.datamodel;

public class Venue {
	
	public static final String PrivateName = "Secret Location";
	public static final String PrivateAddress = "Available to select guests";
	
	public String VenueID = "";
	public String Name;
	public boolean IsPrivate;
	public Region Region;
	public Address Address;
	public String Phone;
	public String Website;
	
	public static Venue fromAddress( String address ) {
		return fromAddress( address, "\n" );
	}
	/**
	 * delim is a regular expression passed to String.split. Fewer than two parts gives null, and
	 * any parts after the second are ignored.
	 */
	public static Venue fromAddress( String address, String delim ) {
		Venue answer;
		String[] parts = address.split(delim);
		if ( parts.length < 2 )
			answer = null; 
		else {
			answer = new Venue( parts[0].trim() );
			// The class name is fully qualified because a bare Address here would resolve to the
			// field of that name rather than to the type.
			answer.Address = com.jalrenor.datamodel.Address.fromAddress(parts[1]);
		}
		return answer;
	}
	
	public Venue() { }
	public Venue(String name) { Name = name; }
	public Venue(String id, String name) {
		VenueID = id;
		Name = name;
	}
	public Venue(String id, String name, Region region) {
		VenueID = id;
		Name = name;
		Region = region;
	}
		
	public String getName() { return (Name != null) ? Name : ""; }
	
	/**
	 * Appends with no separator, so repeated calls build one name from pieces.
	 */
	public void addVenueName( String value ) {
		if ( Name == null )
			Name = value;
		else
			Name = Name + value;
	}
	
	public String getAddressFull() {
		return ( Address == null ) ? "" : Address.getAddressFull();
	}
	public String getCityStateZip() {
		return ( Address == null ) ? "" : Address.getCityStateZip();
	}
	public String getAddress() {
		return ( Address != null ) ? Address.getAddress() : "";
	}
	public String getCity() {
		return ( Address != null ) ? Address.getCity() : "";
	}
	public String getState() {
		return ( Address != null ) ? Address.getState() : "";
	}
	public String getZip() {
		return ( Address != null ) ? Address.getZip() : "";
	}
	public String getCountry() {
		return ( Address != null ) ? Address.getCountry() : "";
	}
	
	public void setAddress( String value ) {
		if ( Address == null ) Address = new Address();
		Address.Address = value;
	}
	public void setCity( String value ) {
		if ( Address == null ) Address = new Address();
		Address.City = value;
	}
	public void setState( String value ) {
		if ( Address == null ) Address = new Address();
		Address.State = value;
	}
	public void setZip( String value ) {
		if ( Address == null ) Address = new Address();
		Address.Zip = value;
	}
	public void setCountry( String value ) {
		if ( Address == null ) Address = new Address();
		Address.Country = value;
	}
	
	public String getRegion() { return ( Region != null ) ? Region.getValue() : ""; }
	public int getRegionID() { return ( Region != null ) ? Region.getID() : 0; }
	
	public String getPrivate() { return IsPrivate ? "YES" : "NO"; }
	
	public String getPhone() { return ( Phone == null ) ? "" : Phone; }
	public String getWebsite() { return ( Website == null ) ? "" : Website; }
	
	@Override
	public boolean equals(Object obj) {
		if ( this == obj )
			return true;
		else if ( !(obj instanceof Venue) )
			return false;
		else {
			Venue rhs = (Venue)obj;
			// Names are compared through getName, so a null name equals an empty one; the regions
			// must then both be null or be equal.
			if ( !getName().equals(rhs.getName()) )
				return false;
			else
				if ( Region == null )
					return ( rhs.Region == null );
				else
					return ( Region.equals(rhs.Region) );
		}
	}

	@Override
	public String toString() { return getName(); }
}
