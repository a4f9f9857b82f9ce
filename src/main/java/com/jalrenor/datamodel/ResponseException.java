/*
 * A connection failure that can carry the request's RSSResults.
 */
package com.jalrenor.datamodel;

public class ResponseException extends ConnectionException {
	private static final long serialVersionUID = 1477381801458370628L;
	private RSSResults results;

	public ResponseException() { super(); }
	public ResponseException(String msg) { super(msg); }
	public ResponseException(String msg, Throwable e) { super(msg, e); }
	/**
	 * The message comes from getMessage, which joins both parts; getMessage1 and getMessage2
	 * return empty strings when no results were given.
	 */
	public ResponseException(RSSResults responseMessage) { 
		super(responseMessage.getMessage());
		results = responseMessage;
	}
	
	public RSSResults getResults() { return results; }
	public String getMessage1() { return (results != null) ? results.Message : ""; }
	public String getMessage2() { return (results != null) ? results.Message2 : ""; }
}
