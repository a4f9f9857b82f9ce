/*
 * Holds a guest's account details and the code of any linked account, with getters that turn null
 * fields into empty strings so callers can compare with equals. The copy constructor, clone and
 * hasChanged let a caller edit a copy and then detect whether the editable fields differ from the
 * original.
 */
package com.jalrenor.datamodel;

public class Guest implements Cloneable {
    public int GuestID;
    public String GuestCode;
    public String FirstName;
    public String LastName;
    public String Email;
    public String Password;

    public String Linked = ""; // Guest Code already linked if any.
    public boolean Verified; // If user verifies email
    public boolean Notifications = true; // If user wants to receive email notifications

    public String getLinked() {
        return Linked == null ? "" : Linked;
    }

    public boolean isLinked(String code) {
        return code.equals(getLinked());
    }

    public boolean isRegistered() {
        // Both email and first name must be non-empty; a last name alone is not enough.
        return !"".equals(getEmail()) && !"".equals(getFirstName());
    }

    public String getVerified() {
        return Verified ?  "YES" : "NO";
    }

    public String getNotifications() {
        return Notifications ?  "YES" : "NO";
    }

    public String getFirstName() {
        return FirstName != null ? FirstName : "";
    }

    public String getLastName() {
        return LastName != null ? LastName : "";
    }

    public String getEmail() {
        return Email != null ? Email : "";
    }

    public String getPassword() {
        return Password != null ? Password : "";
    }

    public boolean isPasswordSet() {
        return getPassword().trim().length() > 0;
    }

    public String getCode() {
        return GuestCode == null ? "" : GuestCode;
    }

    public Guest() {
    }

    public Guest(int id) {
        GuestID = id;
    }

    /**
     * Copies everything except GuestID and GuestCode, so a copy has ID 0 and a null code.
     */
    public Guest(Guest other) {
        this();
        if(other != null) {
            Linked = other.Linked;
            FirstName = other.FirstName;
            LastName = other.LastName;
            Email = other.Email;
            Password = other.Password;
            Verified = other.Verified;
            Notifications = other.Notifications;
        }
    }

    public boolean hasChanged(Guest other) {
        if(other == null) {
            return true;
        }
        // Verified and Notifications are not compared, so toggling only those reports no change.
        return !getLinked().equals(other.getLinked())
                || !getFirstName().equals(other.getFirstName())
                || !getLastName().equals(other.getLastName())
                || !getEmail().equals(other.getEmail())
                || !getPassword().equals(other.getPassword());
    }

    /**
     * Joins with a space only when both parts exist, e.g. Ann and Lee give Ann Lee, while an empty
     * first name gives just Lee.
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

    /**
     * Falls back to the email when both names are empty.
     */
    public String getNameOrEmail() {
        String name = getName();
        if("".equals(name)) {
            name = getEmail();
        }
        return name;
    }

    @Override
    public Object clone() {
        // Clone this object
        return new Guest(this);
    }

    @Override
    public String toString() {
        return getEmail();
    }
}
