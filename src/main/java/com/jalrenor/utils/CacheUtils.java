/*
 * Manages files under one shared cache directory, held in the mutable static CacheDir. It resolves
 * names against that directory, saves streams or URL contents into it, and clears it recursively
 * by age with an exclusion list. Every clearCache overload ends in the three-argument File
 * version. The String overloads first resolve their relative path against getCacheDir().
 */
package com.jalrenor.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

public final class CacheUtils {
	
    public static final int DEFAULT_BUFFER_SIZE = 1024;
    
    /**
     * Public and mutable, and read at call time. CacheItem paths and the no-argument clearCache
     * follow whatever it holds then, so it must be set before the cache is used.
     */
    public static File CacheDir = new File(".");
    
    public static void clearCache() {
    	clearCache(null);
    }
    
    public static void clearCache(Date beforeDt) {
    	clearCache(getCacheDir(), beforeDt);
    }
    
    public static void clearCache(String relativePath, Date beforeDt) {
    	clearCache(relativePath, beforeDt, null);
    }
    
    public static void clearCache(String relativePath, Date beforeDt, String[] excludeFiles) {
    	clearCache(new File(getCacheDir(), relativePath), beforeDt, excludeFiles);
    }
    
    public static void clearCache(File cacheDir, Date beforeDt) {
    	clearCache(cacheDir, beforeDt, null);
    }
    
    /**
     * A plain file passed as cacheDir is deleted outright. Inside a directory, a file is deleted
     * only if it is strictly older than beforeDt (any age when null) and its path does not end in
     * an excludeFiles entry, such as "rss-config.xml" or "flyers/x.png". Subdirectories are
     * emptied but kept.
     */
    public static void clearCache(File cacheDir, Date beforeDt, String[] excludeFiles) {
    	if (cacheDir != null && cacheDir.exists()) {
	    	if (cacheDir.isFile()) {
	    		cacheDir.delete();
	    	} else {
	    		File[] files = cacheDir.listFiles();
	    		// listFiles gives null on an I/O error, and then nothing in this directory is
	    		// touched.
	    		if (files != null) {
	    			for (File file : files) {
	    				if (file.isDirectory()) {
	    					clearCache(file, beforeDt, excludeFiles);
	    				} else if ((excludeFiles == null || !contains(excludeFiles, file.getPath())) &&
	    						(beforeDt == null || beforeDt.getTime() > file.lastModified())) {
	    					file.delete();
	    				}
	    			}
	    		}
	    	}
    	}
    }
    
    /**
     * Matches the end of the path after a "/", so "x.png" matches "cache/x.png" but not
     * "cache/ax.png". The path compared is file.getPath(), which is built from cacheDir.
     */
    private static boolean contains(String[] array, String value) {
    	boolean found = false;
    	for (String item : array) {
    		if (value.endsWith("/" + item)) {
    			found = true;
    			break;
    		}
    	}
    	return found;
    }
    
    public static File getCacheDir() {
    	return CacheDir;
    }
    
    public static File getLocalStoragePath(String filename) {
    	File storagePath = getCacheDir();
    	return new File(storagePath, filename);
    }

    public static void saveFile(URL url, File filePath) throws IOException {
    	// The stream opened here is closed by the InputStream overload's outer finally.
    	saveFile(url.openStream(), filePath);
    }
    
    public static void saveFile(InputStream input, File filePath) throws IOException {
        try {
        	// setup, read from the stream and save to a file
        	File fileDir = filePath.getParentFile();
        	fileDir.mkdirs();
        	// Opening truncates an existing file, so a failed copy leaves a partial file behind.
        	OutputStream output = new FileOutputStream(filePath.getPath());
        	try {
        	    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        	    int bytesRead = 0;

        	    // Copies in DEFAULT_BUFFER_SIZE chunks until read returns -1. A zero-byte read
        	    // writes nothing and loops again.
        	    while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
        	        output.write(buffer, 0, bytesRead);
        	    }
        	} finally {
        		// The output is closed before the outer finally closes the input. The input is
        		// still closed if creating the output or writing fails.
        		output.close();
        	}
        } finally {
        	input.close();
        }
    }
}
