/*
 * Holds the local user's profile: consent flags, language, preferred locations and genres, extra
 * settings and the Guest account. Most name and contact getters delegate to Guest and return empty
 * strings when there is no Guest, so a profile works before any account exists. Locations and
 * genres are stored as lists and exposed as comma-joined strings.
 */
package com.jalrenor.datamodel;

import java.util.ArrayList;
import java.util.List;

public class Profile {
    /**
     * Codes compared by isLinked; the empty default matches a guest with no link, or no guest at
     * all.
     */
    public static final String LINK_DEFAULT = "";
    public static final String LINK_FACEBOOK = "Facebook";
    public static final String LINK_FACEBOOK_HTC = "Facebook for HTC";
    public static final String LINK_TWITTER = "Twitter";
    public static final String LINK_TWITTER_HTC = "Twitter for HTC";
    public static final String LINK_GOOGLE = "Google";
    public static final String LINK_LINKEDIN = "LinkedIn";

    public boolean TOSRead; // User reads the terms of service
    public boolean PrivacyRead; // User reads the privacy statement
    public Settings Settings; // Other settings
    public String Language; // Current Language
    public List<String> Locations; // User preferred location
    public List<String> Genres; // User preferred Genres
    public Guest Guest;

    /**
     * @param code -The link code to compare, or blank if none.
     * @return Returns true if the current Guest code matches the given code. False, otherwise.
     */
    public boolean isLinked(String code) {
        // Without a Guest, only the empty code counts as linked.
        return Guest != null ? Guest.isLinked(code) : "".equals(code);
    }

    public String getTOSRead() {
        return TOSRead ?  "YES" : "NO";
    }

    public String getPrivacyRead() {
        return PrivacyRead ?  "YES" : "NO";
    }

    public String getLanguage() {
        return Language == null ? "" : Language;
    }

    public Settings getSettings() {
        // Created on first access so callers never get null.
        if(Settings == null) Settings = new Settings();
        return Settings;
    }

    public boolean isRegistered() {
        return Guest != null && Guest.isRegistered();
    }

    public String getFirstName() {
        return Guest != null ? Guest.getFirstName() : "";
    }

    public String getLastName() {
        return Guest != null ? Guest.getLastName() : "";
    }

    public String getEmail() {
        return Guest != null ? Guest.getEmail() : "";
    }

    public String getPassword() {
        return Guest != null ? Guest.getPassword() : "";
    }

    public String getLocations() {
        // Adds a comma before each value once the buffer has text, e.g. [North, South] gives
        // North,South; an empty first value leaves the buffer empty, so no comma precedes the next
        // one.
        StringBuffer buf = new StringBuffer();
        if(Locations != null) {
            for(String value : Locations) {
                if(buf.length() > 0) {
                    buf.append(",");
                    buf.append(value);
                } else {
                    buf.append(value);
                }
            }
        }
        return buf.toString();
    }

    public void addLocation(String value) {
        if(Locations == null) {
            Locations = new ArrayList<String>();
        }
        Locations.add(value);
    }

    /**
     * Same joining rule as getLocations.
     */
    public String getGenres() {
        StringBuffer buf = new StringBuffer();
        if(Genres != null) {
            for(String value : Genres) {
                if(buf.length() > 0) {
                    buf.append(",");
                    buf.append(value);
                } else {
                    buf.append(value);
                }
            }
        }
        return buf.toString();
    }

    public void addGenre(String value) {
        if(Genres == null) {
            Genres = new ArrayList<String>();
        }
        Genres.add(value);
    }

    /**
     * Same joining as Guest.getName but through this profile's getters, so a missing Guest yields
     * an empty name.
     */
    public String getName() {
        String name = getFirstName();
        String lastname = getLastName();
        if("".equals(name) || "".equals(lastname)) {
            if("".equals(name)) {
                name = lastname;
            }
        } else {
            name += " " + lastname;
        }
        return name;
    }

    @Override
    public String toString() {
        // Unregistered profiles print a fixed label instead of a possibly empty email.
        return !isRegistered() ? "Unregistered" : getEmail();
    }
}
