/*
 * Carries the outcome of a request. A numeric error code of 0 means success, and the constants
 * name the kinds of failure. Two message parts are joined for display, and a lazily created text
 * buffer can be read whole or split on the pipe character.
 */
package com.jalrenor.datamodel;

public class RSSResults {
	
	public final static int ERROR_PARAMS = 1;
	public final static int ERROR_DATA = 2;
	public final static int ERROR_AUTHENTICATON = 3;
	public final static int ERROR_SQL = 4;
	
	public int ErrorCode = 0;
    public String Message = "";
    public String Message2 = "";
    
    /**
     * When both parts are non-empty the result is "msg1 (msg2)", so "Login failed" and "timeout"
     * give "Login failed (timeout)"; otherwise msg1 is returned alone.
     */
    public static String createMessage(String msg1, String msg2) {
    	if (( !"".equals(msg1) ) && ( !"".equals(msg2) ))
    		return msg1+" ("+msg2+")";
    	else
    		return msg1;
    }
    
    public StringBuffer Data;
    
    public boolean isError() { return ErrorCode != 0; }
    public boolean isErrorAuthentication() { return ErrorCode == ERROR_AUTHENTICATON; }
    public boolean isErrorData() { return ErrorCode == ERROR_DATA; }
    public boolean isErrorSql() { return ErrorCode == ERROR_SQL; }
    public boolean isErrorParam() { return ErrorCode == ERROR_PARAMS; }
    
    public String getMessage() { return createMessage(Message, Message2); }
    
    public void addData(String data) {
		if( Data == null ) 
			Data = new StringBuffer();
		Data.append(data);
	}
	public String getData() {
		if (Data == null)
			return "";
		else
			return Data.toString();
	}
	/**
	 * Returns null, not an empty array, when no data was added; "a|b" yields two elements.
	 */
	public String[] getDataArray() {
		String value = getData();
		if ( value.length() == 0 )
			return null;
		else
			return value.split("\\|");
	}
	
	@Override
	public String toString() { return getMessage(); }
}
