/*
 * Reads a configuration XML document with SAX into an RSSConfig holding genres, regions, per-date
 * update times, a featured message and tips. The static parseRSS builds a new handler for each
 * call, so separate parses share no state. Start tags set section flags, open genre and region
 * objects, and read values that exist only as attributes. End tags either close those sections or
 * pass the trimmed text to setStringValue, which chooses a field based on the section flags that
 * are set.
 */
package com.jalrenor.datamodel.parsers;

import com.jalrenor.datamodel.RSSConfig;
import com.jalrenor.datamodel.RSSConfigItem;
import com.jalrenor.datamodel.Region;
import com.jalrenor.datamodel.rss.RSSConnection;
import com.jalrenor.utils.DateUtils;
import com.jalrenor.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RSSConfigParser extends DefaultHandler {
	public static final String DEFAULT_CONFIG_FILE = "rss-config.xml";

	/**
	 * Declares UTF-8 as the encoding of the stream.
	 */
	public static RSSConfig parseRSS(InputStream data) throws ParserConfigurationException, SAXException, IOException {
		return parseRSS(data, "UTF-8");
	}

	private static RSSConfig parseRSS(InputStream data, String encoding) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Keep external entities out of the parse where the parser supports it
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		RSSConfigParser handler = new RSSConfigParser();
		InputSource is;
		if (encoding == null) {
			is = new InputSource();
			InputStreamReader isr = new InputStreamReader(data);
			is.setCharacterStream(isr);
		} else {
			is = new InputSource(data);

			is.setEncoding(encoding);
		}
		xr.setContentHandler(handler);
		xr.parse(is);
		return handler.getParsedData();
	}

	public RSSConfig getParsedData() {
		return parsedDataSet;
	}

	private StringBuffer currentString;
	private RSSConfig parsedDataSet;

	@Override
	public void startDocument() throws SAXException {
		parsedDataSet = new RSSConfig();
		currentString = new StringBuffer();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	private boolean inGenres;
	private boolean inRegions;
	private boolean inLastUpdates;
	private boolean inFeatured;
	private boolean inTips;

	private RSSConfigItem currentItem;
	private Region currentRegion;

	/**
	 * Section flags are tested in the order genres, regions, featured, so a tag is applied only
	 * under the first section that is open. Within featured, a tip is added only when tips is open
	 * as well.
	 */
	private void setStringValue(String tagName, String value) {
		if (inGenres) {
			if ("im:genre_id".equals(tagName)) {
				try {
					currentItem.ID = Integer.parseInt(value);
				} catch (Exception e) {
				}
			} else if ("im:genre_rank".equals(tagName)) {
				try {
					currentItem.Rank = Integer.parseInt(value);
				} catch (Exception e) {
				}
			} else if ("im:genre_name".equals(tagName)) {
				// addValue and addDescription are called once per element, so repeated names or
				// descriptions inside one genre are all passed on.
				currentItem.addValue(value);
			} else if ("im:genre_desc".equals(tagName)) {
				currentItem.addDescription(value);
			} else if ("im:genre_code".equals(tagName)) {
				currentItem.Code = value;
			} else if ("im:genre_visible".equals(tagName)) {
				currentItem.Visible = "YES".equals(value);
			}
		} else if (inRegions) {
			if ("im:region_id".equals(tagName)) {
				try {
					currentRegion.ID = Integer.parseInt(value);
				} catch (Exception e) {
				}
			} else if ("im:region_rank".equals(tagName)) {
				try {
					currentRegion.Rank = Integer.parseInt(value);
				} catch (Exception e) {
				}
			} else if ("im:latitude".equals(tagName)) {
				try {
					currentRegion.Latitude = Float.parseFloat(value);
				} catch (Exception e) {
				}
			} else if ("im:longitude".equals(tagName)) {
				try {
					currentRegion.Longitude = Float.parseFloat(value);
				} catch (Exception e) {
				}
			} else if ("im:radius".equals(tagName)) {
				try {
					currentRegion.Radius = Float.parseFloat(value);
				} catch (Exception e) {
				}
			} else if ("im:region_name".equals(tagName)) {
				currentRegion.addValue(value);
			} else if ("im:region_desc".equals(tagName)) {
				currentRegion.addDescription(value);
			} else if ("im:region_code".equals(tagName)) {
				currentRegion.Code = value;
			}
		} else if (inFeatured) {
			if (tagName.equals("featured_title")) {
				// These write straight to the config, so a later accepted featured or android
				// section overwrites earlier titles and messages.
				parsedDataSet.FeaturedTitle = value;
			} else if (tagName.equals("featured_message")) {
				parsedDataSet.FeaturedMessage = value;
			} else if (tagName.equals("featured_message2")) {
				parsedDataSet.FeaturedMessage2 = value;
			} else if (tagName.equals("featured_url")) {
				parsedDataSet.FeaturedUrl = value;
			}
			if (inTips && tagName.equals("tip"))
				parsedDataSet.addTip(value);
		}
	}

	// Overridden DefaultHandler methods
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (qName.equals("genres")) {
			inGenres = true;
		} else if (qName.equals("regions")) {
			inRegions = true;
		} else if (qName.equals("last_updates")) {
			inLastUpdates = true;
		} else if (qName.equals("tips")) {
			inTips = true;
		} else if (qName.equals("featured") || qName.equals("android")) {

			// featured and android elements go through the same code, and the version attribute
			// decides whether the section is read.
			String version = atts.getValue("version");
			String expireDt = atts.getValue("expire_date");
			String persistant = atts.getValue("persistant");
			// An absent version skips the check and the section is read. An empty version also
			// skips it, without clearing. A version that fails to parse clears the featured data
			// and the section is still read.
			if (version != null) {
				try {
					if (!"".equals(version)) {
						Version ver = new Version(version);
						// When RSSConnection.Version compares at or above the message version, the
						// method returns before inFeatured is set, so the section's text tags are
						// ignored. Otherwise earlier featured data is cleared and this version is
						// recorded.
						if (RSSConnection.Version.compareTo(ver) >= 0)
							return;
						parsedDataSet.clearFeatured();
						parsedDataSet.MessageVersion = ver;
					}
				} catch (Exception e) {
					parsedDataSet.clearFeatured();
				}
			}
			try {
				// If getDate throws, MessageExpireDate keeps its previous value.
				parsedDataSet.MessageExpireDate = DateUtils.getDate(expireDt);
			} catch (Exception e) {
			}
			try {
				// Boolean.parseBoolean returns true only for the text true in any letter case, so
				// an absent attribute yields false.
				parsedDataSet.MessagePersistant = Boolean.parseBoolean(persistant);
			} catch (Exception e) {
			}
			inFeatured = true;
		} else if (qName.equals("genre")) {
			currentItem = new RSSConfigItem();
		} else if (qName.equals("region")) {
			currentRegion = new Region();
		} else if (qName.equals("last_update")) {
			// Each last_update inside last_updates adds an event-date and update-time pair; if
			// parsing either date throws, that row is skipped.
			if (inLastUpdates) {
				String eventDt = atts.getValue("event_date");
				String updateTm = atts.getValue("update_time");
				try {
					Date currentEventDt = DateUtils.getDate(eventDt);
					Date lastUpdated = DateUtils.getDateTime(updateTm);
					parsedDataSet.addLastUpdate(currentEventDt, lastUpdated);
				} catch (Exception e) {
				}
			}
		} else if (qName.equals("banner_updates")) {
			// A banner_updates element is read wherever it appears, with no section flag needed.
			String updateTm = atts.getValue("update_time");
			try {
				parsedDataSet.BannersUpdated = DateUtils.getDateTime(updateTm);
			} catch (Exception e) {
			}
		}
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// Section and container closing tags only change state and never reach setStringValue;
		// every other tag passes on its text.
		if (qName.equals("genres")) {
			inGenres = false;
		} else if (qName.equals("regions")) {
			inRegions = false;
		} else if (qName.equals("last_updates")) {
			inLastUpdates = false;
		} else if (qName.equals("featured")) {
			inFeatured = false;
		} else if (qName.equals("android")) {
			inFeatured = false;
		} else if (qName.equals("tips")) {
			inTips = false;
		} else if (qName.equals("genre")) {
			// A genre closed outside genres is not added and stays in currentItem until the next
			// genre start replaces it.
			if (currentItem != null && inGenres) {
				parsedDataSet.addGenre(currentItem);
				currentItem = null;
			}
		} else if (qName.equals("region")) {
			if (currentRegion != null && inRegions) {
				parsedDataSet.addRegion(currentRegion);
				currentRegion = null;
			}
		} else {
			setStringValue(qName, currentString.toString().trim());
		}
		// Emptying the buffer at every end tag limits each element's text to what arrived since
		// the previous end tag.
		currentString.setLength(0);
	}

	public void characters(char[] ch, int start, int length) {
		currentString.append(ch, start, length);
	}

}
