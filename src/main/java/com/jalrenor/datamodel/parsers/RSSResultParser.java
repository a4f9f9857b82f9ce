package com.jalrenor.datamodel.parsers;

import com.jalrenor.datamodel.RSSResults;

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

/**
 * SAX handler whose parse state lives in fields, so one instance must not parse two streams at
 * once. Each parse replaces the results of the previous one.
 */
public class RSSResultParser extends DefaultHandler {

	// holds the current record being created
	private RSSResults currentResults;

	// buffer to hold the current string value for given element
	private StringBuffer currentString;

	/**
	 * Parse the incoming data stream as XML RSS feed and return the results
	 * for the specified stream, using UTF-8 encoding.
	 * 
	 * @param stream
	 *            The input stream that contains the XML data feed.
	 * @return The results specified by the input stream.
	 */
	public RSSResults parseRSS(InputStream stream)
			throws ParserConfigurationException, SAXException, IOException {

		// pass through call
		return parseRSS(stream, "UTF-8");
	}

	/**
	 * Parse the incoming data stream as XML RSS feed and return the results
	 * for the specified stream, decoded with the specified character
	 * encoding. A null encoding uses the platform default reader.
	 * 
	 * @param stream
	 *            The input stream that contains the XML data feed.
	 * @return The results specified by the input stream.
	 */
	public RSSResults parseRSS(InputStream stream, String encoding)
			throws ParserConfigurationException, SAXException, IOException {

		// get a new SAX parser
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();

		// get the XML reader
		XMLReader xr = sp.getXMLReader();

		// do not resolve external entities
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Both kinds of external entity are switched off, so a feed cannot make the parser load
		// other files or URLs while parsing.
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		// create input source
		InputSource is;
		// A character stream takes precedence over the byte stream, so the encoding named in the
		// XML declaration is not used on this path.
		if (encoding == null) {
			is = new InputSource();
			Reader isr = new InputStreamReader(stream);
			is.setCharacterStream(isr);
		} else {
			is = new InputSource(stream);
			// The encoding applies to the byte stream. It would have no effect if a character
			// stream were set.
			is.setEncoding(encoding);
		}

		// set handler and parse
		xr.setContentHandler(this);
		xr.parse(is);

		// If parse throws, this line is never reached. The previous parse's results stay in the
		// field.
		return getParsedData();
	}

	/**
	 * Get the results that have been parsed from the XML stream.
	 * 
	 * @return the results parsed from the XML stream.
	 */
	public RSSResults getParsedData() {
		return currentResults;
	}

	@Override
	public void startDocument() throws SAXException {
		currentResults = new RSSResults();
		// Resetting here lets the same handler be reused for another document.
		currentString = new StringBuffer();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	/**
	 * Stores the specified string value in the appropriate field in the current
	 * results. Based on the given element name and value from the XML
	 * file.
	 * 
	 * @param tagName
	 *            The name of the XML element.
	 * @param value
	 *            The string value for the XML element.
	 */
	private void setStringValue(String tagName, String value) {

		// set error code
		if ("im:error_code".equals(tagName)) {
			try {
				// A missing or non-numeric error code is ignored, and ErrorCode keeps whatever
				// value RSSResults gave it.
				currentResults.ErrorCode = Integer.parseInt(value);
			} catch (Exception ex) {
			}

			// set error message
		} else if ("im:message".equals(tagName)) {
			currentResults.Message = value;

			// set second error message
		} else if ("im:message2".equals(tagName)) {
			currentResults.Message2 = value;

			// set data field
		} else if ("im:data".equals(tagName)) {
			// Each im:data element is passed on in document order, so repeated elements all reach
			// the results.
			currentResults.addData(value);
		}
	}

	/**
	 * The buffer is cleared only when an element ends. Text that comes before a child element's
	 * start therefore becomes part of that child's value.
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		// set the appropriate field in the data structure
		if (currentResults != null) {
			// Matching uses the qualified name, so the feed must use the literal "im:" prefix.
			// Values are trimmed of surrounding whitespace.
			setStringValue(qName, currentString.toString().trim());
		}

		// reset the string buffer
		currentString.setLength(0);
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// A single text node may arrive over several calls, so text is appended rather than
		// replaced.
		currentString.append(ch, start, length);
	}
}
