/*
 * Holds a promoter's contact, payment and guest list details, with getters that turn nulls into
 * empty strings.
 */
package com.jalrenor.datamodel;

import java.util.ArrayList;

public class Promoter {
    public String PromoterID;
    public String Name;
    public String PaymentInfo;
    public String Email;
    public String Phone;
    public float Rank;
    public String ListType;    // Guestlist Type
    public String MessageGlobal;
    public String Message;
    public String GuestlistType;

    /**
     * Splits on commas and on line breaks with or without a carriage return and makes each piece a
     * name-only promoter without trimming, e.g. 'A, B' then a newline and 'C' gives A, space B and
     * C; an empty string gives one promoter with an empty name.
     */
    public static ArrayList<Promoter> toList(String items) {
        ArrayList<Promoter> list = new ArrayList<Promoter>();
        String values[] = items.split(",|\\r?\\n");
        for(String value: values) {
            list.add(new Promoter(value));
        }
        return list;
    }

    public String getName() {
        return Name != null ? Name : "";
    }

    public String getEmail() {
        return Email != null ? Email : "";
    }

    public String getPhone() {
        return Phone != null ? Phone : "";
    }

    public String getMessageGlobal() {
        return MessageGlobal != null ? MessageGlobal : "";
    }

    public String getMessagePrivate() {
        return Message != null ? Message : "";
    }

    public String getListType() {
        return ListType != null ? ListType : "";
    }

    public String getGuestlistType() {
        return GuestlistType != null ? GuestlistType : "";
    }

    public String getPaymentInfo() {
        return PaymentInfo != null ? PaymentInfo : "";
    }

    public boolean isReplyReceived() {
        return !"".equals(getMessage());
    }

    /**
     * The private message wins; the global one is used only when the private one is empty, and
     * isReplyReceived relies on this.
     */
    public String getMessage() {
        String value = getMessagePrivate();
        if("".equals(value)) {
            value = getMessageGlobal();
        }
        return value;
    }

    /**
     * Only this constructor sets PromoterID to empty; the name-only one leaves it null.
     */
    public Promoter() {
        PromoterID = "";
    }

    public Promoter(String name) {
        Name = name;
    }

    public Promoter(String userid, String name) {
        PromoterID = userid;
        Name = name;
    }

    @Override
    public String toString() {
        return getName();
    }
}
