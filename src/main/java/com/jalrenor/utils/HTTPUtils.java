/*
 * Static helpers for building request URLs and for splitting the app's custom uris into segments.
 */
package com.jalrenor.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class HTTPUtils {

	/**
	 * URL-encodes a query parameter value as UTF-8; null becomes "".
	 */
	public static String escapeURLParams(String value) throws UnsupportedEncodingException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Splits a raw uri such as "events://venues/Club Name" on '/' and drops the empty parts, so
	 * segment 0 is the scheme ("events:"). Never null.
	 */
	public static List<String> getUriSegments(String uri) {
		List<String> segments = new ArrayList<String>();
		if (uri != null) {
			for (String segment : uri.split("/")) {
				if (segment.length() > 0)
					segments.add(segment);
			}
		}
		return segments;
	}
}
