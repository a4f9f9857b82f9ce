package com.jalrenor.datamodel.rss;

import com.jalrenor.datamodel.BannerList;
import com.jalrenor.datamodel.EventListing;
import com.jalrenor.datamodel.Guest;
import com.jalrenor.datamodel.RSSConfig;
import com.jalrenor.datamodel.parsers.BannerParser;
import com.jalrenor.datamodel.parsers.EventParser;
import com.jalrenor.datamodel.parsers.RSSConfigParser;
import com.jalrenor.utils.CacheItem;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Parses a locally cached RSS file into one of several models. The getters synchronize on the
 * instance, so parsing of one file is serialized.
 */
public class RSSFile extends CacheItem {

	/*
	 * Constructors
	 */

	/**
	 * Default package-only constructor.
	 * 
	 * @param filename
	 *            The name of the file to manage.
	 */
	RSSFile(String filename) {
		// Package-private so that instances come from RSSCache.get, which keeps one per filename.
		super(filename);
	}

	/*
	 * Providers
	 */

	public synchronized EventListing getEvents()
			throws MalformedURLException, ParserConfigurationException,
			SAXException, IOException {
		// Parses with no registered guest.
		return getEvents(null);
	}

	public synchronized EventListing getEvents(Guest registeredGuest)
			throws ParserConfigurationException, SAXException, IOException {

		// get handle to local file
		File localPath = getPath();

		// make sure the file exists before trying to parse it
		EventListing listing;
		// A missing file gives null rather than an exception, so callers must check the result.
		if (!localPath.exists()) {
			listing = null;

		} else {
			try {

				// parse the file to construct event listing
				listing = new EventParser(registeredGuest)
						.parseRSS(localPath.toURL().openStream());

			} catch (SAXException ex) {
				// A file that fails to parse is removed, so later calls return null instead of
				// failing again. The parse error is still rethrown. An IOException leaves the file
				// in place.
				localPath.delete();
				throw ex;
			}
		}

		return listing;
	}

	public synchronized BannerList getBanners()
			throws ParserConfigurationException, SAXException, IOException {

		// get handle to local file
		File localPath = getPath();

		// make sure the file exists before trying to parse it
		BannerList list;
		if (!localPath.exists()) {
			list = null;

		} else {
			try {

				// parse the file to construct banner list
				list = new BannerParser().parseRSS(localPath.toURL()
						.openStream());

			} catch (SAXException ex) {
				localPath.delete();
				throw ex;
			}
		}

		return list;
	}

	public synchronized RSSConfig getRSSConfig()
			throws ParserConfigurationException, SAXException, IOException {

		// get handle to local file
		File localPath = getPath();

		// make sure the file exists before trying to parse it
		RSSConfig config;
		if (!localPath.exists()) {
			config = null;

		} else {
			try {

				// parse the file to construct rss configuration
				config = RSSConfigParser.parseRSS(localPath.toURL()
						.openStream());

			} catch (SAXException ex) {
				localPath.delete();
				throw ex;
			}
		}

		return config;
	}
}
