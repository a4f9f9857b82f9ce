/*
 * Two public guest flags, both false until set.
 */
package com.jalrenor.datamodel;

public class Registration {
    public boolean GuestAttended;
    public boolean GuestListed;
}
