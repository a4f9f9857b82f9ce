/*
 * Holds user options as public fields; a new instance carries the defaults assigned below, such as
 * 30 days to keep and to load.
 */
package com.jalrenor.datamodel;

public class Settings {
	
	public boolean CacheToSD = true;
	public boolean CacheRSS = true;
	public boolean AutoClearCache = true;
	public boolean PreloadEvents = true;
	public int DaysToKeep = 30;
	public int DaysToLoad = 30;
	public boolean ConnectWhileRoaming = false;
	public boolean AddToCalendar = true;
	public boolean SortByRank = true;
	public boolean ShowTips = true;
	
	public Settings() {
		
	}
	
}
