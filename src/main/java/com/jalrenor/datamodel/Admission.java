/*
 * Holds one price entry for an event: a currency code that defaults to USD, an optional price,
 * free text info, a service charge and a description. getPriceInfo renders the price with a symbol
 * for the currency, or falls back to the info text when no price is set.
 */
package com.jalrenor.datamodel;

public class Admission {
	public static final String CURRENCY_USD = "USD";
	public static final String CURRENCY_EUR = "EUR";
	public static final String CURRENCY_GBP = "GBP";
	public static final String CURRENCY_JPY = "JPY";
	public static final String CURRENCY_CHF = "CHF";
	public static final String CURRENCY_RUB = "RUB";
	public static final String DEFAULT_CURRENCY = CURRENCY_USD;
	
	public String Currency = DEFAULT_CURRENCY;
	public Float Price;
	public String Info;
	public Float ServiceCharge;
	public String Description;
	
	public Admission() {
	}
	
	public Admission(String info) {
		this();
		Info = info;
	}

	public String getCurrency() {
		return Currency != null ? Currency : "";
	}
	
	public String getPriceInfo() {
		// If there is no price, the info text is shown instead, and it is "" when Info is unset.
		if(Price==null) return getInfo();
		// Example: Price 15.0 with Currency "EUR" gives "€15.0". Roubles get a suffix instead of a
		// prefix, and any other code, including an empty or unknown one, gets "$". ServiceCharge
		// is not included.
		return CURRENCY_JPY.equals(getCurrency()) ? "¥"+Price : CURRENCY_EUR.equals(getCurrency()) ? "€"+Price : 
			CURRENCY_GBP.equals(getCurrency()) ? "£"+Price : CURRENCY_CHF.equals(getCurrency()) ? "₣"+Price : 
			CURRENCY_RUB.equals(getCurrency()) ? Price+" руб" : "$"+Price;
	}

	public String getInfo() {
		return Info != null ? Info : "";
	}

	public String getDescription() {
		return Description != null ? Description : "";
	}
	
	public String toString() {
		return getInfo();
	}
}
