/*
 * Holds one selectable configuration entry, such as a genre or region, identified by its numeric
 * ID, with a display value, description and code.
 */
package com.jalrenor.datamodel;

import java.util.List;

public class RSSConfigItem {
    public int ID;
    public int Rank;
    public String Value;
    public String Description;
    public String Code;
    /**
     * New items are visible unless changed.
     */
    public boolean Visible = true;

    /**
     * Maps each item through getValue, so a null value becomes an empty string in the array.
     */
    public static String[] getItemValues(List<RSSConfigItem> list) {
        String[] array = new String[list.size()];
        for(int i = 0; i < array.length; i++) {
            array[i] = list.get(i).getValue();
        }
        return array;
    }

    public RSSConfigItem() {}

    public RSSConfigItem(int id) {
        this();
        ID = id;
    }

    public RSSConfigItem(String value) {
        this();
        Value = value;
    }

    public RSSConfigItem(int id, String value) {
        this();
        ID = id;
        Value = value;
    }

    public RSSConfigItem(int id, String value, String code) {
        this();
        ID = id;
        Value = value;
        Code = code;
    }

    public int getID() { return ID; }
    public int getRank() {
        return Rank;
    }

    public String getValue() {
        return Value == null ? "" : Value;
    }

    /**
     * Appends rather than replaces, so text delivered in pieces builds up, e.g. Ho then use gives
     * House.
     */
    public void addValue(String value) {
        if(Value == null) {
            Value = value;
        } else {
            Value += value;
        }
    }

    public String getDescription() {
        return Description == null ? "" : Description;
    }

    /**
     * Same appending rule as addValue.
     */
    public void addDescription(String desc) {
        if(Description == null) {
            Description = desc;
        } else {
            Description += desc;
        }
    }

    public String getCode() {
        return Code == null ? "" : Code;
    }

    public boolean isVisible() { return Visible; }

    /**
     * Equality rests on ID alone, so two items with the same ID but different values are equal.
     */
    @Override
    public boolean equals(Object aThat) {
        boolean returnValue = true;
        if(this != aThat) {
            if(aThat == null) { returnValue = false; }
            else {
                RSSConfigItem that = (RSSConfigItem) aThat;
                if(getID() != that.getID())
                    returnValue = false;
            }
        }
        return returnValue;
    }

    @Override
    public String toString() {
        String value = getValue();
        // Items without a value print their ID, e.g. 7.
        if("".equals(value)) {
            value = "" + getID();
        }
        return value;
    }
}
