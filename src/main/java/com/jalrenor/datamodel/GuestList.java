/*
 * Describes one guest list offered for an event, with its type, contact details, a reply message
 * and price details kept in a lazily created Admission. Getters return empty strings or null while
 * Admission is absent, and each description and price setter creates it on first use, so the
 * setters can be called in any order.
 */
package com.jalrenor.datamodel;

public class GuestList {
    public int ListID;
    public String PromoterID = "";
    public String ListType = ""; // Guestlist Type
    public int Rank;
    public String URL;
    public String Email;
    public String Message; // Reply Message
    public String GuestlistType;

    public boolean Manual; // Manual entry
    /**
     * Stays null until a description or price setter runs.
     */
    public Admission Admission; // Price information

    public String getDescription() {
        return Admission != null ? Admission.getDescription() : "";
    }

    public void setDescription(String info) {
        if(Admission == null) {
            Admission = new Admission();
        }
        Admission.Description = info;
    }

    public String getEmail() {
        return Email != null ? Email : "";
    }
    public String getURL() {
        return URL != null ? URL : "";
    }

    public String getMessage() {
        return Message != null ? Message : "";
    }

    /**
     * Counts as replied once any non-empty message is stored.
     */
    public boolean isReplyReceived() {
        return !"".equals(getMessage());
    }

    public String getListType() {
        // Returns the field as is; it starts empty but is not replaced when null, unlike the other
        // getters.
        return ListType;
    }

    public String getGuestlistType() {
        return GuestlistType != null ? GuestlistType : "";
    }

    public String getPriceInfo() {
        return Admission != null ? Admission.toString() : "";
    }

    public Float getPrice() {
        // Null when no price is known, which is distinct from a price of zero.
        return Admission != null ? Admission.Price : null;
    }

    public Float getServiceCharge() {
        return Admission != null ? Admission.ServiceCharge : null;
    }

    public void setPriceInfo(String info) {
        if(Admission == null) {
            Admission = new Admission();
        }
        Admission.Info = info;
    }

    public void setPrice(Float price) {
        if(Admission == null) {
            Admission = new Admission();
        }
        Admission.Price = price;
    }

    public void setServiceCharge(Float fee) {
        if(Admission == null) {
            Admission = new Admission();
        }
        Admission.ServiceCharge = fee;
    }


    public GuestList() {
    }

    public GuestList(String type) {
        this();
        ListType = type;
    }

    public GuestList(int id, String type) {
        this();
        ListID = id;
        ListType = type;
    }

    @Override
    public String toString() {
        return getListType();
    }
}
