/*
 * Wraps one cache file name and resolves it against CacheUtils' cache directory on every call, so
 * changing that directory redirects later existence checks, deletes and saves.
 */
package com.jalrenor.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CacheItem {
	private String filename;
	
	protected CacheItem(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}
	
	public File getPath() {
		return CacheUtils.getLocalStoragePath(filename);
	}
	
	public synchronized boolean exists() {
		return getPath().exists();
	}
	
	public synchronized boolean delete() {
		return getPath().delete();
	}
	
	public synchronized void saveFile(InputStream input) throws IOException {
		CacheUtils.saveFile(input, getPath());
	}

}
