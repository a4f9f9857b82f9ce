/*
 * Parses a banner XML feed into a BannerList, with this object acting as its own SAX handler.
 * startDocument resets the list and the text buffer, an entry start creates a Banner, and
 * characters collects text. Each end tag passes the trimmed text to setStringValue, and the end of
 * an entry adds the banner to the list. These fields hold the state of one parse, so two parses
 * running at once on one instance would share it.
 */
package com.jalrenor.datamodel.parsers;

import com.jalrenor.datamodel.Banner;
import com.jalrenor.datamodel.BannerList;
import com.jalrenor.datamodel.Promoter;
import com.jalrenor.datamodel.RSSConfigItem;
import com.jalrenor.utils.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BannerParser extends DefaultHandler {

	public static final String DEFAULT_BANNER_FILE = "rss-banners.xml";
	public static final String DIRECTORY_BANNER_IMAGES = "banners/";

	private BannerList parsedDataSet;
	private Banner currentBanner;
	private StringBuffer currentString;

	public BannerList parseRSS( InputStream xmlStream) throws ParserConfigurationException, SAXException, IOException {
		return parseRSS(xmlStream, "UTF-8");
	}

	private BannerList parseRSS( InputStream xmlStream, String encoding) throws ParserConfigurationException, SAXException, IOException {
		/* Get a SAXParser from the SAXPArserFactory. */
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();

		/* Get the XMLReader of the SAXParser we created. */
		XMLReader xr = sp.getXMLReader();
		/* Do not resolve external entities, where the reader supports it */
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
		}
		/* Wrap the stream in an InputSource */
		InputSource is;
		// Without an encoding, an InputStreamReader decodes the stream with the platform default
		// charset; with one, the parser decodes the bytes itself using the given name.
		if ( encoding == null ) {
			is = new InputSource();
			Reader isr = new InputStreamReader (xmlStream);
			is.setCharacterStream(isr);
		}
		else {
			is = new InputSource (xmlStream);
			is.setEncoding(encoding);
		}

		// Must be set before parse, since the callbacks below build the result.
		xr.setContentHandler(this);
		/* Parse the xml-data from the stream. */
		xr.parse(is);
		/* Parsing has finished. */

		return getParsedData();
	}

	/**
	 * Null until a parse has reached startDocument.
	 */
	public BannerList getParsedData() {
		return parsedDataSet;
	}

	@Override
	public void startDocument() throws SAXException {
		parsedDataSet = new BannerList();
		currentString = new StringBuffer();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	/**
	 * Maps an element name to a Banner field; unknown names are ignored. A number that fails to
	 * parse leaves its field unchanged, except weight, which becomes 1.
	 */
	private void setStringValue( String name, String value ) {
		if ("im:banner_id".equals(name) ) {
			try {
				currentBanner.BannerID = Integer.parseInt(value);
			} catch (Exception e) {
			}
		} else if ("im:banner_max_impressions".equals(name) ) {
			try {
				currentBanner.MaxImpressions = Integer.parseInt(value);
			} catch (Exception e) {
			}
		} else if ("im:banner_max_clicks".equals(name) ) {
			try {
				currentBanner.MaxClicks = Integer.parseInt(value);
			} catch (Exception e) {
			}
		} else if ("im:banner_weight".equals(name) ) {
			try {
				currentBanner.Weight = Float.parseFloat(value);
			} catch (Exception e) {
				currentBanner.Weight = 1f;
			}
		} else if ("im:banner_region_id".equals(name) ) {
			// Id and name tags may come in either order. The first creates the RSSConfigItem and
			// the second fills in its other field, so region_id 7 followed by region Boston gives
			// one item holding both.
			try {
				if ( currentBanner.Region == null )
					currentBanner.Region = new RSSConfigItem(Integer.parseInt(value));
				else
					currentBanner.Region.ID = Integer.parseInt(value);
			} catch (Exception e) {
			}
		} else if ("im:banner_genre_id".equals(name) ) {
			try {
				if ( currentBanner.Genre == null )
					currentBanner.Genre = new RSSConfigItem(Integer.parseInt(value));
				else
					currentBanner.Genre.ID = Integer.parseInt(value);
			} catch (Exception e) {
			}
		} else if ("im:banner_promoter_id".equals(name) ) {
			// Promoter follows the same pattern, with its id kept as a string.
			if ( currentBanner.Promoter == null )
				currentBanner.Promoter = new Promoter(value, null);
			else
				currentBanner.Promoter.PromoterID = value;
		} else if ("im:banner_name".equals(name) ) {
			currentBanner.Name = value;
		} else if ("im:banner_genre".equals(name) ) {
			if ( currentBanner.Genre == null )
				currentBanner.Genre = new RSSConfigItem(value);
			else
				currentBanner.Genre.Value = value;
		} else if ("im:banner_region".equals(name) ) {
			if ( currentBanner.Region == null )
				currentBanner.Region = new RSSConfigItem(value);
			else
				currentBanner.Region.Value = value;
		} else if ("im:banner_promoter".equals(name) ) {
			if ( currentBanner.Promoter == null )
				currentBanner.Promoter = new Promoter(value);
			else
				currentBanner.Promoter.Name = value;
		} else if ("im:image".equals(name) ) {
			try {
				currentBanner.setBannerURL(value);
			} catch (Exception e) {
			}
		} else if ("im:image_name".equals(name) ) {
			// Image names are stored under the banners directory, so top.png becomes
			// banners/top.png.
			currentBanner.setBannerFilename(DIRECTORY_BANNER_IMAGES + value);
		} else if ("im:banner_URL".equals(name) ) {
			currentBanner.URL = value;
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (qName.equals("entry")) {
			currentBanner = new Banner();
		} else if (qName.equals("im:last_update")&&(currentBanner != null)) {
			try {
				String s = atts.getValue("update_time");
				currentBanner.LastUpdated = DateUtils.getDateTime(s);
				if ( parsedDataSet.isUpdatedBefore(currentBanner.LastUpdated) )
					parsedDataSet.LastUpdated = currentBanner.LastUpdated;
			} catch ( Exception e ) {}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// Finished reading node
		if ((qName.equals("entry"))&&(currentBanner != null)) {
			parsedDataSet.addBanner(currentBanner);
			currentBanner = null;
		}
		
		if ( currentBanner != null )
			setStringValue(qName,currentString.toString().trim());
		
		// The buffer is cleared at every end tag, so only text since the previous end tag reaches
		// setStringValue; trim removes the whitespace between tags.
		currentString.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text node in several chunks, so text is appended rather than
		// assigned.
		currentString.append(ch, start, length);
	}

}
