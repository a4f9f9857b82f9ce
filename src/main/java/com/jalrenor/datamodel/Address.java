/*
 * Parses one delimited address string into street, city, state, zip and country fields, and
 * formats those fields back into a single line. Parsing fills fields by position. Formatting
 * leaves out null or empty fields and puts a separator only between fields that are present.
 * Getters return "" instead of null.
 */
package com.jalrenor.datamodel;

public class Address {
	public String Address;
	public String City;
	public String State;
	public String Zip;
	
	public String Country;

	public static Address fromAddress(String address) {
		// The default delimiter splits on a semicolon, a comma, or a line break (with or without a
		// carriage return).
		return fromAddress(address, ";|,|\\r?\\n");
	}
	
	/**
	 * Example: "12 Main St, Springfield, IL 62701, USA" gives Address "12 Main St", City
	 * "Springfield", State "IL", Zip "62701" and Country "USA". Parts after the fourth are
	 * dropped, and a null string throws from split.
	 */
	public static Address fromAddress(String addressStr, String delim) {
		String[] addressParts = addressStr.split(delim);
		Address address = new Address();
		if(addressParts.length>0) address.Address = addressParts[0].trim(); 
		if(addressParts.length>1) address.City = addressParts[1].trim(); 
		if(addressParts.length>2) {
			// The state and zip are split on single spaces, so "New York 10001" gives State "New"
			// and Zip "York", and any further tokens are dropped.
			String[] parts = addressParts[2].trim().split(" ");
			if(parts.length>0) address.State = parts[0].trim(); 
			if(parts.length>1) address.Zip = parts[1].trim(); 
		}
		if(addressParts.length>3) {
			address.Country = addressParts[3].trim();
		}
		return address;
	}
	
	public String getAddressFull() {
		StringBuffer buffer = new StringBuffer();
		// The street is followed by a space even when no city, state or zip follows, so the result
		// can end in a trailing space.
		if(Address != null && !"".equals(Address)) {
			buffer.append(Address);
			buffer.append(" ");
		}
		buildCityStateZip(buffer);
		return buffer.toString();
	}
	
	public String getCityStateZip() {
		StringBuffer buffer = new StringBuffer();
		buildCityStateZip(buffer);
		return buffer.toString();
	}
	
	/**
	 * Example: City "Springfield", State null, Zip "62701" gives "Springfield 62701". The comma
	 * appears only when both city and state are present.
	 */
	private void buildCityStateZip(StringBuffer buffer) {
		if(City != null && !"".equals(City)) {
			buffer.append(City);
		}
		if(State != null && !"".equals(State)) {
			if(City != null && !"".equals(City)) {
				buffer.append(", ");
			}
			buffer.append(State);
		}
		if(Zip != null && !"".equals(Zip)) {
			if((City != null && !"".equals(City)) || (State != null && !"".equals(State))) {
				buffer.append(" ");
			}
			buffer.append(Zip);
		}
	}
	
	public String getAddress() {
		return Address != null ? Address : "";
	}

	public String getCity() {
		return City != null ? City : "";
	}
	
	public String getState() {
		return State != null ? State : "";
	}

	public String getZip() {
		return Zip != null ? Zip : "";
	}

	public String getCountry() {
		return Country != null ? Country : "";
	}
	
	public String toString() {
		return getAddressFull();
	}
}
