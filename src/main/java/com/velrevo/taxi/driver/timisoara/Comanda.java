/*
 * Holds one taxi order for the driver app and passes it between components as a Parcelable. The
 * string constructor parses order fields given as text, extracts the distance from the address and
 * maps a numeric code to a status name. The Parcel constructor restores fields in the exact order
 * writeToParcel writes them. ComandaComparator sorts orders by the parsed distance.
 */
package com.velrevo.taxi.driver.timisoara;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Comanda implements Parcelable {
    /**
     * Lets Android rebuild single orders and arrays from a Parcel through the Parcel constructor.
     */
    public static final Creator<Comanda> CREATOR = new ComandaCreator();
    public int accepted;
    public int active;
    public int arrived;
    public String address;
    public int completed;
    /**
     * Metres parsed from the address; it stays 0 when no "(N m)" part is present, and it is not
     * written to the Parcel, so a parcelled copy reads back 0.
     */
    public int distance;
    public int eta;
    public String orderId;
    public int paymentType;
    public int priceEstimate;
    /**
     * Starts equal to eta in the string constructor.
     */
    public int remaining;
    public int startTime;
    /**
     * Seconds since the epoch at construction, not milliseconds.
     */
    public long timestamp;
    public String status;
    public String nextStatus;
    public String latitude;
    public String longitude;
    public int tripType;
    public String notes;

    static class ComandaCreator implements Creator<Comanda> {
        ComandaCreator() {
        }

        public Comanda createFromParcel(Parcel parcel) {
            return new Comanda(parcel);
        }

        public Comanda[] newArray(int size) {
            return new Comanda[size];
        }
    }

    public Comanda() {
        this.priceEstimate = 0;
        this.status = "accept_refuz";
        this.nextStatus = "imbarcare";
        this.paymentType = 0;
        this.distance = 0;
    }

    /**
     * Defaults are set first, but readFromParcel then overwrites status, nextStatus, paymentType
     * and priceEstimate, so only distance keeps its default.
     */
    public Comanda(Parcel parcel) {
        this.priceEstimate = 0;
        this.status = "accept_refuz";
        this.nextStatus = "imbarcare";
        this.paymentType = 0;
        this.distance = 0;
        readFromParcel(parcel);
    }

    public Comanda(String orderId, String etaStr, String startTime, String code, String latitude, String longitude, String address, String priceEstimate) {
        this.priceEstimate = 0;
        this.status = "accept_refuz";
        this.nextStatus = "imbarcare";
        this.paymentType = 0;
        this.distance = 0;
        // the address text carries the distance in metres as "(123 m)"
        Matcher m = Pattern.compile("\\(([0-9]{1,10}) m\\)").matcher(address);
        // Only the first match is used. Example: "Main St (350 m)" gives 350. Ten digits can
        // exceed int range, and then parseInt throws NumberFormatException out of the constructor.
        if (m.find()) {
            this.distance = Integer.parseInt(m.group(1));
        }
        this.timestamp = System.currentTimeMillis() / 1000;
        this.orderId = orderId;
        this.address = address;
        // etaStr, startTime and priceEstimate must be decimal integers; a null or non-numeric
        // value throws NumberFormatException.
        this.eta = Integer.parseInt(etaStr);
        this.startTime = Integer.parseInt(startTime);
        this.priceEstimate = Integer.parseInt(priceEstimate);
        this.remaining = this.eta;
        this.latitude = latitude;
        this.longitude = longitude;
        // An unknown code yields an empty status, which replaces the "accept_refuz" default set
        // above.
        this.status = statusFromCode(code);
        this.active = 1;
        this.accepted = 0;
        this.arrived = 0;
        this.completed = 0;
    }

    public int getDistance() {
        return this.distance;
    }

    /**
     * Maps the codes "0" through "8" to status names, for example "3" to "debarcare".
     * Case-insensitive matching has no effect on digits, and a null code throws
     * NullPointerException.
     */
    public String statusFromCode(String code) {
        String status = "";
        if (code.equalsIgnoreCase("0")) {
            return "asteptare";
        }
        if (code.equalsIgnoreCase("1")) {
            return "accept_refuz";
        }
        if (code.equalsIgnoreCase("2")) {
            return "imbarcare";
        }
        if (code.equalsIgnoreCase("3")) {
            return "debarcare";
        }
        if (code.equalsIgnoreCase("4")) {
            return "comanda_posibila";
        }
        if (code.equalsIgnoreCase("5")) {
            return "just_text";
        }
        if (code.equalsIgnoreCase("6")) {
            return "finalizare";
        }
        if (code.equalsIgnoreCase("7")) {
            return "ocupat_fara_comanda";
        }
        return code.equalsIgnoreCase("8") ? "asteptare_cu_timeout" : status;
    }

    /**
     * Must read in exactly the order writeToParcel writes; adding or moving a field in only one of
     * the two shifts every later value.
     */
    public void readFromParcel(Parcel parcel) {
        this.address = parcel.readString();
        this.orderId = parcel.readString();
        this.eta = parcel.readInt();
        this.startTime = parcel.readInt();
        this.tripType = parcel.readInt();
        this.remaining = parcel.readInt();
        this.timestamp = parcel.readLong();
        this.latitude = parcel.readString();
        this.longitude = parcel.readString();
        this.notes = parcel.readString();
        this.status = parcel.readString();
        this.nextStatus = parcel.readString();
        this.paymentType = parcel.readInt();
        this.priceEstimate = parcel.readInt();
        this.active = parcel.readInt();
        this.accepted = parcel.readInt();
        this.arrived = parcel.readInt();
        this.completed = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes eighteen values, and distance is not among them.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.address);
        parcel.writeString(this.orderId);
        parcel.writeInt(this.eta);
        parcel.writeInt(this.startTime);
        parcel.writeInt(this.tripType);
        parcel.writeInt(this.remaining);
        parcel.writeLong(this.timestamp);
        parcel.writeString(this.latitude);
        parcel.writeString(this.longitude);
        parcel.writeString(this.notes);
        parcel.writeString(this.status);
        parcel.writeString(this.nextStatus);
        parcel.writeInt(this.paymentType);
        parcel.writeInt(this.priceEstimate);
        parcel.writeInt(this.active);
        parcel.writeInt(this.accepted);
        parcel.writeInt(this.arrived);
        parcel.writeInt(this.completed);
    }
}
