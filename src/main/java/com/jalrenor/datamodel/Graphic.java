/*
 * Holds an image's URL and file name, deriving the name from the URL path when none was given.
 */
package com.jalrenor.datamodel;

import java.io.File;
import java.net.URL;

/**
 * Graphic information.
 *
 */
public class Graphic {
    public static final String DEFAULT_IMAGE = "Default.png";
    public URL URL;
    public String Filename;

    public Graphic(String filename) {
        Filename = filename;
    }

    public Graphic() {
    }

    public String getURL() {
        return URL != null ? URL.toString() : "";
    }

    public void setURL(URL url) {
        URL = url;
        // Only fills an empty name, e.g. a path /img/a.png gives a.png.
        if("".equals(getFilename())) {
            File file = new File(url.getPath());
            Filename = file.getName();
        }
    }

    public String getFilename() {
        return Filename != null ? Filename : "";
    }

    public boolean isDefault() {
        // Matches by suffix, so any name ending in Default.png counts.
        return getFilename().endsWith(DEFAULT_IMAGE);
    }

    public String toString() {
        return getFilename();
    }
}
