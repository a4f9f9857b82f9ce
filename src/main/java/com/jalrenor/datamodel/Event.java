/*
 * Central event record that holds schedule, admissions, promoters, venue, DJ lineup, graphics,
 * guest lists and the current guest's attendance state. Most setters create the nested Promoter,
 * Venue, Graphic or first Admission on demand and then write one field, so callers can build an
 * event field by field. Venue getters hide a private venue's details unless the guest is listed.
 * The lineup is kept both as a list and as a cached text form. Equality uses EventID first and
 * then name, date and venue.
 */
package com.jalrenor.datamodel;

import com.jalrenor.utils.DateUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Event {
	public static final String TICKETS_NONE = "";
	public static final String TICKETS_FRONTGATE = "Frontgate";
	public static final String TICKETS_CLUBTICKETS = "ClubTickets";
	public static final String TICKETS_TICKETFLY = "Ticketfly";
	public static final String TICKETS_RA = "RA";
	public static final String TICKETS_WANTICKETS = "Wantickets";
	public static final String TICKETS_INLOOP = "inLoop";

	public static final String GUESTLIST_NONE = "None";
	public static final String GUESTLIST_WEB = "Web";
	public static final String GUESTLIST_EMAIL= "Email";
	public static final String GUESTLIST_SMS= "SMS";
	
	public static final String SOURCE_FACEBOOK = "Facebook";
	public static final String SOURCE_PACHA = "PACHA";
	public static final String SOURCE_RESIDENT_ADVISOR = "RA";
	public static final String SOURCE_FRONTGATE = "FRONTGATE";
	public static final String SOURCE_TICKETFLY = "TICKETFLY";
	public static final String SOURCE_WANTICKETS = "WANTICKETS";
	public static final String SOURCE_CLUBTICKETS = "CLUBTICKETS";
	
	public boolean IsActive = true;
	public boolean IsNew = false;
	public boolean IsAuto = false;
	public boolean IsPrivate = false;
	public boolean IsLocked = false;
	public String GuestlistType = GUESTLIST_NONE;
	public String EventPassword;
	
	public int EventID;
	public Date LastUpdated;

	public Date RegisterDate;
	public Guest Guest;
	public Date EventDate;
	public Date PublishDate;
	public Date ExpireDate;
	public String EventName;
	public String EventTime;
	/**
	 * The first entry is the primary admission that getAdmission and the setAdmission* methods
	 * read and write.
	 */
	public ArrayList<Admission> Admissions;
	/**
	 * A TimeZone ID string that is turned into a TimeZone by getTimeZone.
	 */
	public String Timezone;
	public String EventDetails;
	public String AgeLimit;
	public RSSConfigItem Genre;
	public Promoter Promoter;
	public Venue Venue;
	public ArrayList<Promoter> PromoterList;
	/**
	 * EventRank and GuestRank take priority over promoter ranks in getRank only when they are
	 * above zero.
	 */
	public float EventRank;
	public int EventRankCount;
	
	public String EventSource;
	public String TicketSource;
	public String TicketURL;
	public String EventDetailsURI;

	public String Content;
	
	public Graphic Flyer;
	public Graphic Thumbnail;
	
	public List<String> DJLineup;
	/**
	 * Caches the raw text given to appendLineup, or the comma-joined list built by getDJLineup().
	 * Once it exists, getDJLineup() returns it as it is, so DJs added later through addDJ or
	 * setLineup do not show in that string.
	 */
	private StringBuffer lineupBuffer;
	
	/**
	 * The single guest list whose reply and message this guest sees. It is separate from
	 * GuestLists, which holds every list for the event sorted by rank.
	 */
	public GuestList GuestList;
	public ArrayList<GuestList> GuestLists;
	
	/**
	 * Per-guest state for one guest's view of the event. It is filled from a registration through
	 * setGuestAttending.
	 */
	public boolean GuestAttending;
	public boolean GuestAttended;
	public boolean GuestListed;
	public float GuestRank;
	public int GuestCount;
	public String GuestComment;

	public Event() {
	}
	
	public Event(String eventName) {
		this();
		this.EventName = eventName;
	}
	
	public Event(Guest guest) {
		this();
		this.Guest = guest;
	}
	
	public String getActive() {
		return IsActive ? "YES" : "NO";
	}
	
	public String getAuto() {
		return IsAuto ? "YES" : "NO";
	}
	
	public String getPrivate() {
		return IsPrivate ? "YES" : "NO";
	}

	public String getLocked() {
		return IsLocked ? "YES" : "NO";
	}

	/**
	 * An event without a date counts as empty, and toString then prints "Empty".
	 */
	public boolean isEmpty() {
		return EventDate == null;
	}

	public boolean isExpired() {
		return isExpired(DateUtils.today());
	}
	
	/**
	 * The event expires 36 hours after EventDate, so one dated at midnight expires at noon the
	 * following day. EventDate must be set.
	 */
	public boolean isExpired(Calendar today) {
		Calendar c = Calendar.getInstance();
		c.setTime(EventDate);
		c.add(Calendar.DATE, 1);
		c.add(Calendar.HOUR, 12);
		return today.after(c);
	}
	
	/**
	 * True while EventDate plus one day is still after DateUtils.today(). EventDate must be set.
	 */
	public boolean isFuture() {
		Calendar today = DateUtils.today();
		Calendar c = Calendar.getInstance();
		c.setTime(EventDate);
		c.add(Calendar.DATE, 1);
		return c.after(today);
	}
	
	public boolean isReplyReceived() {
		// A reply on the guest list takes precedence over the promoter's reply, and
		// getPromoterMessage follows the same order.
		if(GuestList != null && GuestList.isReplyReceived()) return true;
		if(Promoter == null) return false;
		return Promoter.isReplyReceived();
	}
	
	public String getPromoterMessage() {
		if(GuestList != null && GuestList.isReplyReceived()) return GuestList.getMessage();
		if(Promoter == null) return "";
		return Promoter.getMessage();
	}
	
	public boolean isGuestAttending() {
		return GuestAttending;
	}
	
	public boolean isGuestListed() {
		return GuestListed;
	}	
	
	public int getGuestCount() {
		return GuestCount;
	}	
	
	/**
	 * The first positive source wins: EventRank, then GuestRank, then the single Promoter's rank
	 * even if it is zero, then the highest rank in PromoterList. Example: both ranks 0, no
	 * Promoter, list ranks 2 and 5 gives 5.
	 */
	public float getRank() {
		float rank = 0;
		if(EventRank>0) {
			rank = EventRank;
		}else if(GuestRank>0) {
			rank = GuestRank;
		}else if(Promoter!=null) {
			rank = Promoter.Rank;
		}else if(PromoterList!=null) {
			for(Promoter promoter : PromoterList) {
				if(rank < promoter.Rank)
					rank = promoter.Rank;
			}
		}
		return rank;
	}
	
	/**
	 * Copies only the guest-specific references and flags from a registration record. The event's
	 * own name, date, venue and admissions are left unchanged.
	 */
	public void setGuestAttending(Event registeredEvent) {
		Guest = registeredEvent.Guest;
		Promoter = registeredEvent.Promoter;
		GuestList = registeredEvent.GuestList;
		GuestAttending = registeredEvent.GuestAttending;
		GuestAttended = registeredEvent.GuestAttended;
		GuestListed = registeredEvent.GuestListed;
		GuestRank = registeredEvent.GuestRank;
		GuestComment = registeredEvent.GuestComment;
		RegisterDate = registeredEvent.RegisterDate;
	}
	
	public String getGuestComment() {
		return GuestComment==null ? "" : GuestComment;
	}
	
	public Date getEventDate() {
		return EventDate;
	}
	
	public Date getPublishDate() {
		return PublishDate;
	}

	public Date getExpireDate() {
		return ExpireDate;
	}

	public String getName() {
		return EventName != null ? EventName : "";
	}
	
	public String getSource() {
		return EventSource != null ? EventSource : "";
	}
	
	public String getTicketSource() {
		return TicketSource != null ? TicketSource : "";
	}
	
	public String getTicketURL() {
		return TicketURL != null ? TicketURL : "";
	}
	
	public boolean hasTickets() {
		// Only TicketURL decides this, and TicketSource is not checked.
		return !"".equals(getTicketURL());
	}
	
	public boolean isOpened() {
		// An event counts as opened once at least one guest list has been added.
		return getGuestListCount()>0;
	}
	
	public String getEventDetails() {
		return EventDetails != null ? EventDetails : "";
	}
	
	public void addAdmission(Admission admission) {
		if(Admissions==null)
			Admissions = new ArrayList<Admission>();
		Admissions.add(admission);
	}
	
	public Admission getAdmission() {
		return Admissions == null || Admissions.size() == 0 ? null : Admissions.get(0); 
	}
	
	public Admission getAdmission(int index) {
		// An index past the end gives null rather than an exception.
		return Admissions == null || Admissions.size() == 0 || index >= Admissions.size() ? null : Admissions.get(index); 
	}

	public int getAdmissionCount() {
		return Admissions == null? 0 : Admissions.size();
	}
	
	public String getAdmissionInfo() {
		Admission price = getAdmission();
		return price != null ? price.getInfo() : "";
	}
	
	/**
	 * The admission setters all edit the first admission. If there is none, they first add a new
	 * one with the default USD currency.
	 */
	public void setAdmissionPrice(float price) {
		Admission admission = getAdmission();
		if(admission==null) {
			admission = new Admission();
			addAdmission(admission);
		}
		admission.Price = price;
	}
	
	public void setAdmissionInfo(String notes) {
		Admission admission = getAdmission();
		if(admission==null) {
			admission = new Admission();
			addAdmission(admission);
		}
		admission.Info = notes;
	}
	
	public void setAdmissionCurrency(String curr) {
		Admission admission = getAdmission();
		if(admission==null) {
			admission = new Admission();
			addAdmission(admission);
		}
		admission.Currency = curr;
	}
	
	public String getEventTime() {
		return EventTime != null ? EventTime : "";
	}

	public String getAgeLimit() {
		return AgeLimit==null?"": AgeLimit;
	}

	public TimeZone getTimeZone() {
		// Null when unset or empty. Java's TimeZone.getTimeZone returns GMT for an ID it does not
		// recognise.
		return Timezone != null && !"".equals(Timezone) ? TimeZone.getTimeZone(Timezone) : null;
	}
	
	public Date getRegisterDate() {
		return RegisterDate;
	}
	
	public String getGenre() {
		return Genre != null? Genre.getValue() : "";
	}

	public int getGenreID() {
		return Genre != null? Genre.getID() : 0;
	}

	public String getGuestlistType() {
		// The fallback "None" matches GUESTLIST_NONE.
		return GuestlistType != null && !"".equals(GuestlistType) ? GuestlistType : "None";
	}
	
	public void setFlyerURL(String url) throws MalformedURLException {
		if(Flyer==null) {
			Flyer = new Graphic();
		}
		Flyer.setURL(new URL(url));
	}
	
	public void setFlyerFilename(String uri) {
		if(Flyer==null) {
			Flyer = new Graphic();
		}
		Flyer.Filename = uri;
	}
	
	public void setThumbnailURL(String url) throws MalformedURLException {
		if(Thumbnail==null) {
			Thumbnail = new Graphic();
		}
		Thumbnail.setURL(new URL(url));
	}
	
	public void setThumbnailFilename(String uri) {
		if(Thumbnail==null) {
			Thumbnail = new Graphic();
		}
		Thumbnail.Filename = uri;
	}

	public void addGuestList(GuestList list) {
		if(GuestLists == null) {
			GuestLists = new ArrayList<GuestList>();
		}
		insertSorted(GuestLists, list);
	}

	// Keeps lists ordered by rank, then by price info
	private void insertSorted(List<GuestList> guestLists, GuestList list) {
		// The new list goes in front of the first entry with a higher rank, or with an equal rank
		// and a greater price info. Ties on both go after the existing entries. Example: ranks
		// [1,3] with 2 inserted gives [1,2,3].
		for(int i=0; i<guestLists.size(); i++) {
			GuestList current = guestLists.get(i);
			if(current.Rank > list.Rank) {
				guestLists.add(i, list);
				return;
			}else if(current.Rank == list.Rank && current.getPriceInfo().compareTo(list.getPriceInfo()) > 0) {
				guestLists.add(i, list);
				return;
			}
		}
		guestLists.add(list);
	}

	public int getGuestListCount() {
		return GuestLists == null? 0 : GuestLists.size();
	}

	public GuestList getGuestList() {
		// Because the lists are sorted, this returns the list with the lowest rank.
		return GuestLists == null || GuestLists.size() == 0 ? null : GuestLists.get(0); 
	}

	public void addPromoter(Promoter promoter) {
		if(PromoterList==null)
			PromoterList = new ArrayList<Promoter>();
		PromoterList.add(promoter);
	}

	public List<String> getPromoterList() {
		List<String> values = new ArrayList<String>();
		if(PromoterList!=null) {
			for(Promoter promoter : PromoterList) {
				values.add(promoter.toString());
			}
		}
		return values;
	}
	
	public String getPromoters() {
		// Joined with commas and no spaces, for example "A,B".
		StringBuffer promoters = new StringBuffer();
		if(PromoterList!=null) {
			for(Promoter promoter : PromoterList) {
				if(promoters.length()>0) {
					promoters.append(",");
					promoters.append(promoter.toString());
				}else {
					promoters.append(promoter.toString());
				}
			}
		}
		return promoters.toString();
	}
	
	public Promoter getPromoter(int index) {
		// PromoterList must be set and the index in range, or this throws.
		return PromoterList.get(index);
	}

	public int getPromoterCount() {
		return PromoterList==null ? 0 : PromoterList.size();
	}

	public void setPromoterID(String id) {
		// The setPromoter* methods write to the single Promoter, creating it if needed, and never
		// touch PromoterList.
		if(Promoter==null) {
			Promoter = new Promoter();
		}
		Promoter.PromoterID = id;
	}
	
	public void setPromoterName(String name) {
		if(Promoter==null) {
			Promoter = new Promoter();
		}
		Promoter.Name = name;
	}
	
	public void setPromoterEmail(String email) {
		if(Promoter==null) {
			Promoter = new Promoter();
		}
		Promoter.Email = email;
	}
	public void setPromoterPhone(String mobile) {
		if(Promoter==null) {
			Promoter = new Promoter();
		}
		Promoter.Phone = mobile;
	}
	public void setPromoterListType(String listType) {
		if(Promoter==null) {
			Promoter = new Promoter();
		}
		Promoter.ListType = listType;
	}
	
	public void setPromoterMessage(String message) {
		if(Promoter==null) {
			Promoter = new Promoter();
		}
		Promoter.Message = message;
	}
	
	public void setPromoterRank(float rank) {
		if(Promoter==null) {
			Promoter = new Promoter();
		}
		Promoter.Rank = rank;
	}
	
	public void setPromoterMessageGlobal(String message) {
		if(Promoter==null) {
			Promoter = new Promoter();
		}
		Promoter.MessageGlobal = message;
	}
	
	public void setVenueID(String id) {
		if(Venue==null) {
			Venue = new Venue();
		}
		Venue.VenueID = id;
	}
	
	public String getVenueAddressFull() {
		// For a private venue that the guest is not listed on, the name and address getters return
		// placeholder text, while getVenueCityStateZip returns "".
		return Venue!=null && (!Venue.IsPrivate || isGuestListed()) ? Venue.getAddressFull() : "Available to select guests";
	}
	
	public String getVenueAddress() {
		return Venue!=null && (!Venue.IsPrivate || isGuestListed()) ? Venue.getAddress() : "Available to select guests";
	}
	
	public String getVenueCityStateZip() {
		return Venue==null ? "" : (Venue.IsPrivate && !isGuestListed() ? "" : Venue.getCityStateZip());
	}
	
	public void setVenuePrivate(boolean prv) {
		if(Venue==null) {
			Venue = new Venue();
		}
		Venue.IsPrivate = prv;
	}
	
	public String getVenueName() {
		return Venue!=null && (!Venue.IsPrivate || isGuestListed()) ? Venue.getName() : "Secret Location";
	}
	
	public void setVenueName(String name) {
		if(Venue==null) {
			Venue = new Venue();
		}
		Venue.Name = name;
	}

	public void setVenueAddress(String address) {
		if(Venue==null) {
			Venue = new Venue();
		}
		Venue.setAddress(address);
	}
	
	public void setVenueCity(String city) {
		if(Venue==null) {
			Venue = new Venue();
		}
		Venue.setCity(city);
	}
	
	public void setVenueState(String state) {
		if(Venue==null) {
			Venue = new Venue();
		}
		Venue.setState(state);
	}
	
	public void setVenueZip(String zip) {
		if(Venue==null) {
			Venue = new Venue();
		}
		Venue.setZip(zip);
	}
	
	public void setVenueCountry(String country) {
		if(Venue==null) {
			Venue = new Venue();
		}
		Venue.setCountry(country);
	}

	/**
	 * Clears the list and splits on commas or line breaks. Empty pieces are still added, so "A,,B"
	 * gives three entries. lineupBuffer is not changed, and a null argument throws.
	 */
	public void setLineup(String lineup) {
		if(DJLineup!=null) {
			DJLineup.clear();
		}
		
		String[] parts = lineup.split(",|\\r?\\n");
		for(String dj:parts) {
			dj = dj.trim();
			addDJ(dj);
		}
	}
	
	/**
	 * Appended text is joined with no separator, and the whole buffer is parsed again on each
	 * call. Example: appending "A" and then "B" gives a single DJ "AB", so the caller must supply
	 * the comma.
	 */
	public void appendLineup(String lineup) {
		if(lineupBuffer==null)
			lineupBuffer = new StringBuffer();
		lineupBuffer.append(lineup);
		setLineup(lineupBuffer.toString());
	}
	
	public String getDJLineup() {
		return getDJLineup(null);
	}
	
	/**
	 * With a separator, the list is joined on every call. With none, the cached buffer is
	 * returned, or it is built from the list, joined with commas, and kept for later calls.
	 */
	public String getDJLineup(String sep) {
		if(sep!=null) {
			StringBuffer str = new StringBuffer();
			if(DJLineup != null) {
				for(String dj : DJLineup) {
					if(str.length()>0) {
						str.append(sep);
						str.append(dj);
					}else {
						str.append(dj);
					}
				}
			}
			return str.toString();
		}else if(lineupBuffer != null) {
			return lineupBuffer.toString();
		}else {
			lineupBuffer = new StringBuffer();
			if(DJLineup != null) {
				for(String dj : DJLineup) {
					if(lineupBuffer.length()>0) {
						lineupBuffer.append(",");
						lineupBuffer.append(dj);
					}else {
						lineupBuffer.append(dj);
					}
				}
			}
			return lineupBuffer.toString();
		}
	}
	
	public void addDJ(String djName) {
		if(DJLineup == null) {
			DJLineup = new ArrayList<String>();
		}
		DJLineup.add(djName);
	}
	
	public String getContent() {
		return Content != null ? Content : "";
	}
	
	/**
	 * Events with the same EventID are equal, including two that both keep the default 0.
	 * Otherwise name, EventDate and Venue must match. A non-Event argument is not equal.
	 */
	public boolean equals(Object obj) {
		boolean equals = false;
		if(obj instanceof Event) {
			if(this == obj) {
				equals = true;
			}else {
				Event rhs = (Event) obj;
				if(EventID == rhs.EventID) {
					equals = true;
				}else {
					if(getName().equals(rhs.getName()) && (getEventDate()==null ? 
						rhs.getEventDate()==null : getEventDate().equals(rhs.getEventDate()))) {
						if(Venue==null) {
							equals = rhs.Venue==null ? true : false;
						}else {
							// When both venues are set, the match depends on Venue.equals.
							equals = Venue.equals(rhs.Venue);
						}
					}
				}
			}
		}
		return equals;
	}
	
	/**
	 * The same for every event: two events equal by EventID may differ in name and date, and two
	 * equal by name, date and venue may differ in EventID, so no field can feed the hash.
	 */
	public int hashCode() {
		return 0;
	}
	
	public String getEventDetailsURI() {
		return EventDetailsURI != null ? EventDetailsURI : "";
	}
	
	public String getPassword() {
		return EventPassword==null ? "" : EventPassword;
	}
	
	public String toString() {
		String name = "Empty";
		if(!isEmpty()) {
	        name = getName();
	        if(name==null)
	        	name = super.toString();
		}
		return name;
	}
	
	public static enum CreateMode {Create, Overwrite, UpdateOnly, TicketsOnly, OverwriteTickets, CreateTickets, UpdateTickets, MergeTickets}
	public static enum DupeDetection {None, Simple, Compound, SimpleSource, CompoundSource}
	
}
