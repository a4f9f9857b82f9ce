/*
 * Wraps an Event so it can be written to and rebuilt from an Android Parcel. writeToParcel writes,
 * in a fixed order, the current connection version string, one boolean array of flags, the scalar
 * fields, and then the nullable parts it marked as present. The private Parcel constructor,
 * reached through CREATOR, reads the same sequence back. It uses the stored version to decide how
 * long the flag array is and which later fields exist. The enum ordinals index the flag array on
 * both sides, so writer, reader and enum order must change together.
 */
package com.jalrenor.inloop.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrenor.datamodel.Admission;
import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.Promoter;
import com.jalrenor.utils.Version;

import java.util.ArrayList;
import java.util.Date;

/**
 * Event class for data parcel
 */
public class EventParcel implements Parcelable {

    /**
     * key enumeration for parcelled object
     */
    private enum ParcelFlags {
        /**
         * Ordinals are array indexes: the last four entries were appended for newer versions, and
         * the reader assumes parcels from older versions hold only the leading flags, so new
         * entries must go at the end.
         */
        IsActive,
        IsNew,
        IsAuto,
        IsPrivate,
        IsLocked,
        GuestAttended,
        DJLineup,
        PromoterList,
        EventDate,
        LastUpdated,
        RegisterDate,
        Venue,
        Promoter,
        Admissions,
        Flyer,
        Genre,
        Guest,
        Thumbnail,
        PublishDate,
        ExpireDate,
        GuestAttending
    }

    /**
     * Holds the Event that is written out, or the one rebuilt from a parcel; the reconstructor
     * fills this object field by field.
     */
    public Event Event;

    /**
     * default constructor for parcelled object
     */
    public EventParcel() {
        // Gives the reconstructor a non-null Event whose defaults remain for any field the parcel
        // does not carry.
        Event = new Event();
    }

    /**
     * Initialize with an Event Data Model object
     *
     * @param oEvent Event object
     */
    public EventParcel(Event oEvent) {
        // Keeps the given reference, so later changes to oEvent show up in what is written.
        Event = oEvent;
    }

    /**
     * Return description of the event
     *
     * @return event description
     */
    @Override
    public String toString() {
        return Event.toString();
    }

    /**
     * Event reconstructor from parcel
     *
     * @param oSource Parcel
     */
    private EventParcel(Parcel oSource) {
        // Runs the default constructor first so Event exists before any field is assigned.
        this();
        // The writer's version string comes first and decides which of the later reads take place.
        Version oVersion = new Version(oSource.readString());
        Version oV121 = new Version(1, 2, 1);
        Version oV122 = new Version(1, 2, 2);
        Version oV130 = new Version(1, 3, 0);
        // restore event properties
        int iSize = ParcelFlags.values().length - 4;
        // With 21 enum entries, a 1.2.2 parcel gives 21 - 4 + 1 + 2 = 20 flags, which leaves out
        // only GuestAttending.
        if (oVersion.compareTo(oV121) >= 0) iSize++; // added Thumbnail flag
        if (oVersion.compareTo(oV122) >= 0) iSize += 2; // added PublishDate, ExpireDate flag
        if (oVersion.compareTo(oV130) >= 0) iSize++; // added GuestAttending flag
        // readBooleanArray needs this length to match the stored array length, which is why the
        // size is rebuilt from the version.
        boolean[] aFlags = new boolean[iSize];
        oSource.readBooleanArray(aFlags);
        // The first six flags are plain boolean values; the rest only mark whether a nullable part
        // follows.
        Event.IsActive = aFlags[ParcelFlags.IsActive.ordinal()];
        Event.IsNew = aFlags[ParcelFlags.IsNew.ordinal()];
        Event.IsAuto = aFlags[ParcelFlags.IsAuto.ordinal()];
        Event.IsPrivate = aFlags[ParcelFlags.IsPrivate.ordinal()];
        Event.IsLocked = aFlags[ParcelFlags.IsLocked.ordinal()];
        Event.GuestAttended = aFlags[ParcelFlags.GuestAttended.ordinal()];
        Event.EventID = oSource.readInt();
        Event.EventName = oSource.readString();
        Event.EventDetails = oSource.readString();
        Event.EventTime = oSource.readString();
        Event.EventPassword = oSource.readString();
        Event.GuestlistType = oSource.readString();
        // Guest comment, rank and count are read here, right after GuestlistType, because the
        // writer puts them in that place.
        if (oVersion.compareTo(oV130) >= 0) {
            Event.GuestComment = oSource.readString();
            Event.GuestRank = oSource.readFloat();
            Event.GuestCount = oSource.readInt();
            Event.GuestAttending = aFlags[ParcelFlags.GuestAttending.ordinal()];
        }
        // The checks from here on also keep the reads in step for parcels that lack these strings.
        if (oVersion.compareTo(oV121) >= 0) {
            Event.EventSource = oSource.readString();
            Event.TicketSource = oSource.readString();
            Event.TicketURL = oSource.readString();
            Event.Timezone = oSource.readString();
        }
        if (oVersion.compareTo(oV122) >= 0) {
            Event.AgeLimit = oSource.readString();
        }
        // Content follows AgeLimit in every version, matching the write order.
        Event.Content = oSource.readString();
        // When the flag is false nothing was written, so the list keeps its default from the Event
        // constructor.
        if (aFlags[ParcelFlags.DJLineup.ordinal()]) {
            Event.DJLineup = new ArrayList<>();
            oSource.readStringList(Event.DJLineup);
        }
        if (aFlags[ParcelFlags.PromoterList.ordinal()]) {
            // Promoters are stored as an array of PromoterParcel, and each entry is unwrapped back
            // to its Promoter.
            Parcelable[] aParcel = oSource.readParcelableArray(PromoterParcel.class.getClassLoader());
            ArrayList<Promoter> oList = new ArrayList<>();
            for (Parcelable oParcel : aParcel) oList.add(((PromoterParcel) oParcel).Promoter);
            Event.PromoterList = oList;
        }
        // Dates travel through writeValue and readValue, and each one is present only when its
        // flag is set.
        if (aFlags[ParcelFlags.EventDate.ordinal()])
            Event.EventDate = (Date) oSource.readValue(Date.class.getClassLoader());
        if (aFlags[ParcelFlags.LastUpdated.ordinal()])
            Event.LastUpdated = (Date) oSource.readValue(Date.class.getClassLoader());
        if (aFlags[ParcelFlags.RegisterDate.ordinal()])
            Event.RegisterDate = (Date) oSource.readValue(Date.class.getClassLoader());
        // Before 1.2.2 the flag array has no slots for these two dates, so this check also keeps
        // the index inside the shorter array.
        if (oVersion.compareTo(oV122) >= 0) {
            if (aFlags[ParcelFlags.PublishDate.ordinal()])
                Event.PublishDate = (Date) oSource.readValue(Date.class.getClassLoader());
            if (aFlags[ParcelFlags.ExpireDate.ordinal()])
                Event.ExpireDate = (Date) oSource.readValue(Date.class.getClassLoader());
        }
        if (aFlags[ParcelFlags.Venue.ordinal()])
            Event.Venue = ((VenueParcel) oSource.readParcelable(VenueParcel.class.getClassLoader())).Venue;
        if (aFlags[ParcelFlags.Promoter.ordinal()])
            Event.Promoter = ((PromoterParcel) oSource.readParcelable(PromoterParcel.class.getClassLoader())).Promoter;
        // Before 1.2.1 a single admission was stored as one parcelable; later versions store an
        // array, which is read into the same list.
        if (aFlags[ParcelFlags.Admissions.ordinal()]) {
            ArrayList<Admission> oList = new ArrayList<>();
            if (oVersion.compareTo(oV121) < 0) {
                oList.add(((AdmissionParcel) oSource.readParcelable(AdmissionParcel.class.getClassLoader())).Admission);
            } else {
                Parcelable[] aParcel = oSource.readParcelableArray(PromoterParcel.class.getClassLoader());
                for (Parcelable oParcel : aParcel) oList.add(((AdmissionParcel) oParcel).Admission);
            }
            Event.Admissions = oList;
        }
        if (aFlags[ParcelFlags.Flyer.ordinal()])
            Event.Flyer = ((GraphicParcel) oSource.readParcelable(GraphicParcel.class.getClassLoader())).Graphic;
        // Thumbnail sits at ordinal 17, which pre-1.2.1 arrays of 17 flags lack, so the version
        // test must come first.
        if (oVersion.compareTo(oV121) >= 0 && aFlags[ParcelFlags.Thumbnail.ordinal()])
            Event.Thumbnail = ((GraphicParcel) oSource.readParcelable(GraphicParcel.class.getClassLoader())).Graphic;
        if (aFlags[ParcelFlags.Genre.ordinal()])
            Event.Genre = ((RSSConfigItemParcel) oSource.readParcelable(RSSConfigItemParcel.class.getClassLoader())).ConfigItem;
        if (aFlags[ParcelFlags.Guest.ordinal()])
            Event.Guest = ((GuestParcel) oSource.readParcelable(GuestParcel.class.getClassLoader())).Guest;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation
     *
     * @return a bitmask indicating the set of special object types marshalled by the Parcelable
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content bits are reported.
        return 0;
    }

    /**
     * Flatten this object in to a Parcel
     *
     * @param dest  Parcel object to write the object data to
     * @param flags additional control flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Always stamps the current version, so a parcel written here is read back through every
        // version branch.
        dest.writeString(RSSConnection.Version.toString());
        // create flags array
        boolean[] aFlags = new boolean[ParcelFlags.values().length];
        aFlags[ParcelFlags.IsActive.ordinal()] = Event.IsActive;
        aFlags[ParcelFlags.IsNew.ordinal()] = Event.IsNew;
        aFlags[ParcelFlags.IsAuto.ordinal()] = Event.IsAuto;
        aFlags[ParcelFlags.IsPrivate.ordinal()] = Event.IsPrivate;
        aFlags[ParcelFlags.IsLocked.ordinal()] = Event.IsLocked;
        aFlags[ParcelFlags.GuestAttended.ordinal()] = Event.GuestAttended;
        aFlags[ParcelFlags.GuestAttending.ordinal()] = Event.GuestAttending;
        aFlags[ParcelFlags.DJLineup.ordinal()] = Event.DJLineup != null;
        aFlags[ParcelFlags.PromoterList.ordinal()] = Event.PromoterList != null;
        aFlags[ParcelFlags.EventDate.ordinal()] = Event.EventDate != null;
        aFlags[ParcelFlags.LastUpdated.ordinal()] = Event.LastUpdated != null;
        aFlags[ParcelFlags.RegisterDate.ordinal()] = Event.RegisterDate != null;
        aFlags[ParcelFlags.PublishDate.ordinal()] = Event.PublishDate != null;
        aFlags[ParcelFlags.ExpireDate.ordinal()] = Event.ExpireDate != null;
        aFlags[ParcelFlags.Venue.ordinal()] = Event.Venue != null;
        aFlags[ParcelFlags.Promoter.ordinal()] = Event.Promoter != null;
        aFlags[ParcelFlags.Admissions.ordinal()] = Event.Admissions != null;
        aFlags[ParcelFlags.Flyer.ordinal()] = Event.Flyer != null;
        aFlags[ParcelFlags.Thumbnail.ordinal()] = Event.Thumbnail != null;
        aFlags[ParcelFlags.Genre.ordinal()] = Event.Genre != null;
        aFlags[ParcelFlags.Guest.ordinal()] = Event.Guest != null;
        dest.writeBooleanArray(aFlags);
        // Parcel data is read in sequence without field names, so this write order must match the
        // constructor's read order exactly.
        dest.writeInt(Event.EventID);
        dest.writeString(Event.getName());
        dest.writeString(Event.getEventDetails());
        dest.writeString(Event.getEventTime());
        dest.writeString(Event.getPassword());
        dest.writeString(Event.getGuestlistType());
        // Comment, rank and count are written every time, because the current version is the one
        // stamped at the start.
        dest.writeString(Event.getGuestComment());
        dest.writeFloat(Event.GuestRank);
        dest.writeInt(Event.GuestCount);

        dest.writeString(Event.getSource());
        dest.writeString(Event.getTicketSource());
        dest.writeString(Event.getTicketURL());
        // A null Timezone is written as an empty string, so the reader gets "" instead of null.
        dest.writeString(Event.Timezone == null ? "" : Event.Timezone);
        dest.writeString(Event.getAgeLimit());
        dest.writeString(Event.getContent());
        // Nullable parts are written only when present, and the matching flag tells the reader
        // whether to expect them.
        if (Event.DJLineup != null) dest.writeStringList(Event.DJLineup);
        if (Event.PromoterList != null) {
            // Each Promoter is wrapped in a PromoterParcel so that the reader can unwrap the array
            // entries.
            PromoterParcel[] aParcel = new PromoterParcel[Event.PromoterList.size()];
            for (int i = 0; i < aParcel.length; i++) aParcel[i] = new PromoterParcel(Event.PromoterList.get(i));
            dest.writeParcelableArray(aParcel, 0);
        }
        if (Event.EventDate != null) dest.writeValue(Event.EventDate);
        if (Event.LastUpdated != null) dest.writeValue(Event.LastUpdated);
        if (Event.RegisterDate != null) dest.writeValue(Event.RegisterDate);
        if (Event.PublishDate != null) dest.writeValue(Event.PublishDate);
        if (Event.ExpireDate != null) dest.writeValue(Event.ExpireDate);
        // Nested objects are wrapped in their own parcel classes, and each one writes its own
        // version string first.
        if (Event.Venue != null) dest.writeParcelable(new VenueParcel(Event.Venue), flags);
        if (Event.Promoter != null) dest.writeParcelable(new PromoterParcel(Event.Promoter), flags);
        if (Event.Admissions != null) {
            AdmissionParcel[] aParcel = new AdmissionParcel[Event.Admissions.size()];
            for (int i = 0; i < aParcel.length; i++)
                aParcel[i] = new AdmissionParcel(Event.Admissions.get(i));
            dest.writeParcelableArray(aParcel, 0);
        }
        if (Event.Flyer != null) dest.writeParcelable(new GraphicParcel(Event.Flyer), flags);
        if (Event.Thumbnail != null) dest.writeParcelable(new GraphicParcel(Event.Thumbnail), flags);
        if (Event.Genre != null) dest.writeParcelable(new RSSConfigItemParcel(Event.Genre), flags);
        if (Event.Guest != null) dest.writeParcelable(new GuestParcel(Event.Guest), flags);
    }

    /**
     * interface the generates instances of your Parcelable class from a Parcel
     */
    public static final Parcelable.Creator<EventParcel> CREATOR = new Parcelable.Creator<EventParcel>() {

        @Override
        public EventParcel createFromParcel(Parcel oSource) {
            // Delegates to the private constructor, which reads the fields in the order
            // writeToParcel wrote them.
            return new EventParcel(oSource);
        }

        @Override
        public EventParcel[] newArray(int iSize) {
            // Gives an array of nulls of the requested size, as the Creator contract expects.
            return new EventParcel[iSize];
        }
    };
}
