/*
 * Parses an XML event feed with SAX into an EventListing, and the parser instance itself is the
 * content handler. parseRSS sends the stream to an XMLReader, and startDocument creates a fresh
 * listing and text buffer. At each end tag, the trimmed text goes to setStringValue, which writes
 * it onto the event, promoter or guest list that is currently open. Open containers are tracked in
 * instance fields: an entry element opens an Event, promoter and list elements open nested objects
 * that are attached to the event when they close, and a closed entry is added to the listing.
 * Because this state lives on the instance, one parser object should run only one parse at a time.
 */
package com.jalrenor.datamodel.parsers;

import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.EventListing;
import com.jalrenor.datamodel.Guest;
import com.jalrenor.datamodel.GuestList;
import com.jalrenor.datamodel.Promoter;
import com.jalrenor.datamodel.RSSConfigItem;
import com.jalrenor.datamodel.Region;
import com.jalrenor.datamodel.Venue;
import com.jalrenor.utils.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class EventParser extends DefaultHandler {
	public static final String DEFAULT_HISTORY_FILE = "rss-history.xml";
	/**
	 * Prefix put in front of each im:image_name value, so a value of a.jpg is stored as
	 * flyers/a.jpg.
	 */
	public static final String DIRECTORY_FLYER_IMAGES = "flyers/";

	/**
	 * Declares UTF-8 as the encoding and returns the same listing that getParsedData returns after
	 * the parse.
	 */
	public EventListing parseRSS(InputStream data) throws ParserConfigurationException, SAXException, IOException {
		return parseRSS(data, "UTF-8");
	}

	/**
	 * A new SAX parser is built on every call, but all content events go to this instance, so the
	 * result is this object's listing once the parse ends.
	 */
	private EventListing parseRSS(InputStream data, String encoding) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Keep external entities out of the parse where the parser supports it
		try {
			// setFeature throws for features the underlying parser does not recognise; the catch
			// lets parsing go on with that parser's defaults.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		InputSource is;
		// A null encoding reads the bytes through an InputStreamReader using the platform default
		// charset; otherwise the parser decodes the byte stream with the named encoding.
		if (encoding == null) {
			is = new InputSource();
			InputStreamReader isr = new InputStreamReader(data);
			is.setCharacterStream(isr);
		} else {
			is = new InputSource(data);

			is.setEncoding(encoding);
		}

		xr.setContentHandler(this);
		xr.parse(is);
		return this.getParsedData();
	}

	/**
	 * When true, each finished entry goes through addSortedByRank instead of addEvent; it is read
	 * at every closing entry tag.
	 */
	public boolean SortByRank;

	public EventParser() {
	}

	public EventParser(Guest guest) {
		registeredGuest = guest;
	}

	public EventParser(Guest guest, boolean sortByRank) {
		registeredGuest = guest;
		SortByRank = sortByRank;
	}

	public EventParser(boolean sortByRank) {
		SortByRank = sortByRank;
	}

	public EventListing getParsedData() {
		return parsedDataSet;
	}

	/**
	 * Holds character data collected since the previous end tag; endElement trims it, uses it,
	 * then empties it.
	 */
	private StringBuffer currentString;
	private EventListing parsedDataSet;

	@Override
	public void startDocument() throws SAXException {
		// Replaces the listing from any earlier parse, so getParsedData afterwards returns only
		// this document's events.
		parsedDataSet = new EventListing();
		currentString = new StringBuffer();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	/**
	 * Guest given to every Event built at an entry start tag; it stays null when the parser was
	 * built by a constructor that takes no guest.
	 */
	private Guest registeredGuest;

	/**
	 * Event for the entry being read; while it is null, endElement does not call setStringValue.
	 */
	private Event currentEvent;
	/**
	 * True only between promoters tags, so only promoter elements inside that section open a
	 * Promoter.
	 */
	private boolean inPromoters = false;
	/**
	 * True only between promoter_lists tags, so only promoter_list elements inside that section
	 * open a GuestList.
	 */
	private boolean inPromoterLists = false;
	/**
	 * List being filled, opened by any guest_list or by a promoter_list inside promoter_lists;
	 * list-only tags are dropped while it is null.
	 */
	private GuestList currentList;
	/**
	 * While this is non-null, promoter and message tags fill it instead of the event's own
	 * promoter fields.
	 */
	private Promoter currentPromoter;

	/**
	 * Sends one element's trimmed text to a field chosen by tag name. Numeric and date text that
	 * fails to parse leaves the field unchanged. Flags are true only for the exact text YES, so
	 * yes or an empty body gives false.
	 */
	private void setStringValue(String tagName, String value) {
		if ("im:event_ID".equals(tagName)) {
			try {
				currentEvent.EventID = Integer.parseInt(value);
			} catch (Exception e) {
			}
		} else if ("im:venue_id".equals(tagName))
			currentEvent.setVenueID(value);
		else if ("title".equals(tagName)) {
			// The title element's text is stored as the venue name.
			currentEvent.setVenueName(value);
		} else if ("address".equals(tagName)) {
			currentEvent.setVenueAddress(value);
		} else if ("city".equals(tagName)) {
			currentEvent.setVenueCity(value);
		} else if ("state".equals(tagName)) {
			currentEvent.setVenueState(value);
		} else if ("zip".equals(tagName)) {
			currentEvent.setVenueZip(value);
		} else if ("im:venue_private".equals(tagName)) {
			currentEvent.setVenuePrivate("YES".equals(value));
		} else if ("description".equals(tagName)) {
			currentEvent.EventDetails = value;
		} else if ("content".equals(tagName)) {
			currentEvent.Content = value;
		} else if ("im:event_active".equals(tagName)) {
			currentEvent.IsActive = "YES".equals(value);
		} else if ("im:event_new".equals(tagName)) {
			currentEvent.IsNew = "YES".equals(value);
		} else if ("im:event_auto".equals(tagName)) {
			currentEvent.IsAuto = "YES".equals(value);
		} else if ("im:event_locked".equals(tagName)) {
			currentEvent.IsLocked = "YES".equals(value);
		} else if ("im:event_private".equals(tagName)) {
			currentEvent.IsPrivate = "YES".equals(value);
		} else if ("im:venue_private".equals(tagName)) {
			if (currentEvent.Venue == null)
				currentEvent.Venue = new Venue();

			currentEvent.Venue.IsPrivate = "YES".equals(value);
		}

		else if ("im:event_rank".equals(tagName)) {
			try {
				currentEvent.EventRank = Float.parseFloat(value);
			} catch (Exception e) {
			}
		} else if ("im:event_rank_count".equals(tagName)) {
			try {
				currentEvent.EventRankCount = Integer.parseInt(value);
			} catch (Exception e) {
			}
		} else if ("im:guest_rank".equals(tagName)) {
			try {
				currentEvent.GuestRank = Float.parseFloat(value);
			} catch (Exception e) {
			}
		} else if ("im:guest_count".equals(tagName)) {
			try {
				currentEvent.GuestCount = Integer.parseInt(value);
			} catch (Exception e) {
			}
		} else if ("im:guest_comment".equals(tagName)) {
			currentEvent.GuestComment = value;
		} else if ("im:guest_attending".equals(tagName)) {
			currentEvent.GuestAttending = "YES".equals(value);
		} else if ("im:guest_attended".equals(tagName)) {
			currentEvent.GuestAttended = "YES".equals(value);
		} else if ("im:guest_listed".equals(tagName)) {
			currentEvent.GuestListed = "YES".equals(value);
		} else if ("im:event_name".equals(tagName)) {
			currentEvent.EventName = value;
		} else if ("im:event_source".equals(tagName)) {
			currentEvent.EventSource = value;
		} else if ("im:ticket_source".equals(tagName)) {
			currentEvent.TicketSource = value;
		} else if ("im:ticket_url".equals(tagName)) {
			currentEvent.TicketURL = value;
		} else if ("im:event_date".equals(tagName)) {
			try {
				currentEvent.EventDate = DateUtils.getDate(value);
			} catch (Exception e) {
			}
		} else if ("im:publish_date".equals(tagName)) {
			try {
				currentEvent.PublishDate = DateUtils.getDate(value);
			} catch (Exception e) {
			}
		} else if ("im:expire_date".equals(tagName)) {
			try {
				currentEvent.ExpireDate = DateUtils.getDate(value);
			} catch (Exception e) {
			}
		} else if ("im:register_date".equals(tagName)) {
			try {
				currentEvent.RegisterDate = DateUtils.getDate(value);
			} catch (Exception e) {
			}
		} else if ("im:lineup".equals(tagName)) {
			// Calls appendLineup instead of assigning, so several im:lineup elements in one entry
			// all reach the event.
			currentEvent.appendLineup(value);
		} else if ("im:event_time".equals(tagName)) {
			currentEvent.EventTime = value;
		} else if ("im:event_password".equals(tagName)) {
			currentEvent.EventPassword = value;
		} else if ("im:age_limit".equals(tagName)) {
			currentEvent.AgeLimit = value;
		} else if ("im:region_id".equals(tagName)) {
			// Venue and region are created on demand, so the region id and region name can arrive
			// in either order. A non-integer id still creates the venue but leaves the region as
			// it was.
			if (currentEvent.Venue == null)
				currentEvent.Venue = new Venue();
			try {
				int id = Integer.parseInt(value);
				if (currentEvent.Venue.Region != null)
					currentEvent.Venue.Region.ID = id;
				else
					currentEvent.Venue.Region = new Region(id);
			} catch (Exception e) {
			}

		}

		else if ("im:region".equals(tagName)) {
			if (currentEvent.Venue == null)
				currentEvent.Venue = new Venue();
			if (currentEvent.Venue.Region != null)
				currentEvent.Venue.Region.Value = value;
			else
				currentEvent.Venue.Region = new Region(value);
		}
		else if ("im:event_genre_id".equals(tagName)) {
			// Genre follows the same rule: whichever of id or name arrives first creates the
			// RSSConfigItem, and the other fills it in.
			try {
				int id = Integer.parseInt(value);
				if (currentEvent.Genre != null)
					currentEvent.Genre.ID = id;
				else
					currentEvent.Genre = new RSSConfigItem(id);
			} catch (Exception e) {
			}
		} else if ("im:event_genre".equals(tagName)) {
			if (currentEvent.Genre != null)
				currentEvent.Genre.Value = value;
			else
				currentEvent.Genre = new RSSConfigItem(value);
		} else if ("im:promoter_id".equals(tagName)) {
			// When both a list and a promoter are open, the list takes the id; the event gets it
			// only when neither is open.
			if (currentList != null) {
				currentList.PromoterID = value;
			} else {
				if (currentPromoter != null) {
					currentPromoter.PromoterID = value;
				} else
					currentEvent.setPromoterID(value);
			}
		} else if ("im:promoter".equals(tagName)) {
			// im:promoter and im:promoter_first both write the name, so the value from the element
			// that closes later is the one kept.
			if (currentPromoter != null) {
				currentPromoter.Name = value;
			} else
				currentEvent.setPromoterName(value);
		} else if ("im:promoter_first".equals(tagName)) {
			if (currentPromoter != null) {
				currentPromoter.Name = value;
			} else
				currentEvent.setPromoterName(value);
		} else if ("im:promoter_email".equals(tagName)) {
			if (currentPromoter != null) {
				currentPromoter.Email = value;
			} else
				currentEvent.setPromoterEmail(value);
		} else if ("im:promoter_telephone".equals(tagName)) {
			if (currentPromoter != null) {
				currentPromoter.Phone = value;
			} else
				currentEvent.setPromoterPhone(value);
		} else if ("im:message_global".equals(tagName)) {
			if (currentPromoter != null) {
				currentPromoter.MessageGlobal = value;
			} else
				currentEvent.setPromoterMessageGlobal(value);
		} else if ("im:message_private".equals(tagName)) {
			if (currentPromoter != null) {
				currentPromoter.Message = value;
			} else
				currentEvent.setPromoterMessage(value);
		} else if ("im:payment_info".equals(tagName)) {
			// There is no event-level fallback here: outside a promoter this value is dropped.
			if (currentPromoter != null) {
				currentPromoter.PaymentInfo = value;
			}
		} else if ("im:promoter_rank".equals(tagName)) {
			try {
				if (currentPromoter != null) {
					currentPromoter.Rank = Float.parseFloat(value);
				} else
					currentEvent.setPromoterRank(Float.parseFloat(value));
			} catch (Exception e) {
			}
		} else if ("list_rank".equals(tagName)) {
			// Parsed as an integer, so a fractional text such as 2.5 throws and leaves the list
			// rank unchanged.
			try {
				if (currentList != null)
					currentList.Rank = Integer.parseInt(value);
			} catch (Exception e) {
			}
		} else if ("im:price_info".equals(tagName)) {
			if (currentList != null)
				currentList.setPriceInfo(value);
		} else if ("payment_info".equals(tagName)) {
			// This unprefixed payment_info becomes the list description, unlike im:payment_info
			// above, which goes to the promoter.
			if (currentList != null)
				currentList.setDescription(value);
		} else if ("im:list_message".equals(tagName)) {
			if (currentList != null)
				currentList.Message = value;
		} else if ("im:list_email".equals(tagName)) {
			if (currentList != null)
				currentList.Email = value;
		} else if ("im:list_url".equals(tagName)) {
			if (currentList != null)
				currentList.URL = value;
		} else if ("im:list_type".equals(tagName)) {
			// Priority is list, then promoter, then the event itself.
			if (currentList != null)
				currentList.ListType = value;
			else if (currentPromoter != null)
				currentPromoter.ListType = value;
			else
				currentEvent.setPromoterListType(value);
		}

		else if ("im:price".equals(tagName)) {
			// Inside a list the text is taken as a numeric price; anywhere else it is kept as
			// admission text, and the currency and amount attributes were already read at the
			// start tag.
			if (currentList != null) {
				try {
					currentList.setPrice(Float.valueOf(value));
				} catch (Exception e) {
				}
			} else {
				currentEvent.setAdmissionInfo(value);
			}
		}
		else if ("im:service_fee".equals(tagName)) {
			if (currentList != null) {
				try {
					currentList.setServiceCharge(Float.valueOf(value));
				} catch (Exception e) {
				}
			}
		} else if ("im:list_manual".equals(tagName)) {
			if (currentList != null)
				try {
					currentList.Manual = "YES".equals(value);
				} catch (Exception e) {
				}
		} else if ("im:list_id".equals(tagName)) {
			if (currentList != null)
				try {
					currentList.ListID = Integer.valueOf(value);
				} catch (Exception e) {
				}
		} else if ("im:image".equals(tagName)) {
			try {
				currentEvent.setFlyerURL(value);
			} catch (Exception e) {
			}
		} else if ("im:image_name".equals(tagName)) {
			currentEvent.setFlyerFilename(DIRECTORY_FLYER_IMAGES + value);
		} else if ("im:guestlist_type".equals(tagName)) {
			// Uses the same list, then promoter, then event priority as im:list_type.
			if (currentList != null)
				currentList.GuestlistType = value;
			else if (currentPromoter != null)
				currentPromoter.GuestlistType = value;
			else
				currentEvent.GuestlistType = value;

		}
	}

	// Overridden DefaultHandler methods
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Start tags only open containers and read attributes; element text is applied later, in
		// endElement.
		if (qName.equals("entry")) {
			// Each entry gets a new Event built with the registered guest, replacing whatever
			// event reference was held before.
			currentEvent = new Event(registeredGuest);
		} else if (qName.equals("promoter")) {
			if (inPromoters)
				currentPromoter = new Promoter();
		} else if (qName.equals("guest_list")) {
			currentList = new GuestList();
		} else if (qName.equals("promoter_list")) {
			if (inPromoterLists)
				currentList = new GuestList();
		} else if (qName.equals("promoters")) {
			inPromoters = true;
		} else if (qName.equals("promoter_lists")) {
			inPromoterLists = true;
		} else if (qName.equals("im:last_update")) {
			if (currentEvent != null) {
				try {
					// If parsing the update_time attribute throws, both the entry's time and the
					// listing-wide time are left untouched; when isUpdatedBefore returns true, the
					// listing takes this entry's time.
					String value = atts.getValue("update_time");
					currentEvent.LastUpdated = DateUtils.getDateTime(value);
					if (parsedDataSet.isUpdatedBefore(currentEvent.LastUpdated))
						parsedDataSet.LastUpdated = currentEvent.LastUpdated;
				} catch (Exception e) {
				}
			}
		} else if (qName.equals("im:price")) {
			if (currentEvent != null) {

				// An empty attribute is skipped; an absent amount reaches parseFloat as null,
				// which throws and leaves the price unset.
				String attrValue = atts.getValue("currency");
				if (!"".equals(attrValue))
					currentEvent.setAdmissionCurrency(attrValue);
				attrValue = atts.getValue("amount");
				if (!"".equals(attrValue))
					try {
						currentEvent.setAdmissionPrice(Float.parseFloat(attrValue));
					} catch (Exception e) {
					}
			}
		}
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// Closing tags first attach finished objects to their parent, and then apply the text
		// collected since the previous end tag.
		if (qName.equals("entry")) {
			if (currentEvent != null) {
				if (SortByRank)
					parsedDataSet.addSortedByRank(currentEvent);
				else
					parsedDataSet.addEvent(currentEvent);
				// Clearing the event also stops the setStringValue call below, and any later text
				// outside an entry, from reaching this event.
				currentEvent = null;
			}
		} else if (qName.equals("promoter")) {
			// A promoter closed outside an entry is not attached and stays in currentPromoter
			// until a new one replaces it.
			if (currentEvent != null && currentPromoter != null) {
				currentEvent.addPromoter(currentPromoter);
				currentPromoter = null;
			}
		} else if (qName.equals("promoter_list")) {
			if (currentEvent != null && currentList != null) {
				currentEvent.addGuestList(currentList);
				currentList = null;
			}
		} else if (qName.equals("guest_list")) {
			if (currentEvent != null && currentList != null) {
				// A guest_list replaces the event's single GuestList, while each promoter_list is
				// handed to addGuestList.
				currentEvent.GuestList = currentList;
				currentList = null;
			}
		} else if (qName.equals("promoters")) {
			inPromoters = false;
		} else if (qName.equals("promoter_lists")) {
			inPromoterLists = false;
		}

		// This runs for every closing tag, container tags included; their text is whatever came
		// after the last child's end tag, usually whitespace that trims to empty.
		if (currentEvent != null) {
			setStringValue(qName, currentString.toString().trim());
		}
		// Because the buffer is emptied at every end tag, for <a>x<b>y</b></a> element b receives
		// xy and element a receives an empty string.
		currentString.setLength(0);
	}

	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node across several calls, so chunks are appended rather than
		// assigned.
		currentString.append(ch, start, length);
	}

}
