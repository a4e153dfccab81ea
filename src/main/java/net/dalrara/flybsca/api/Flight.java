/*
 * Holds one flight's data and derives display values from it. The planned and estimated times
 * drive the delay and early checks, where a null estimate means on time. A dedicated Gson turns
 * the object into compact JSON and back, writing each DateTime as an object holding a millisecond
 * timestamp. The airline and destination airport are looked up on first access and cached in
 * transient fields, so they are rebuilt after deserialization rather than stored.
 */
package net.dalrara.flybsca.api;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

import net.dalrara.flybsca.R;
import net.dalrara.flybsca.airportdb.AirlineInfo;
import net.dalrara.flybsca.airportdb.Airport;
import net.dalrara.flybsca.airportdb.AirportDbHolder;

import org.joda.time.DateTime;
import org.joda.time.Duration;

@Keep
public class Flight implements Serializable {

    @SerializedName("airportIata")
    private String airportIata;

    @SerializedName("flightNumber")
    private String flightNumber;

    @SerializedName("belt")
    private String belt;

    @SerializedName("plannedDateTime")
    private DateTime plannedDateTime;

    @SerializedName("estimatedDateTime")
    private DateTime estimatedDateTime;

    @SerializedName("destination")
    private String destination;

    /**
     * A primitive, so it reads 0 when the JSON has no terminal.
     */
    @SerializedName("terminal")
    private int terminal;

    @SerializedName("callSign")
    private String callSign;

    /**
     * getLocalizedFlightStatus switches on this, so it must not be null there.
     */
    @SerializedName("flightStatus")
    private FlightStatus flightStatus;

    @SerializedName("flightAction")
    private FlightAction flightAction;

    @SerializedName("airlineIata")
    private String airlineIata;

    @SerializedName("parking")
    private String parking;

    @SerializedName("checkInArea")
    private String checkInArea;

    @SerializedName("gate")
    private String gate;

    /**
     * Cache for getAirline; transient, so neither Gson nor Java serialization writes it.
     */
    private transient AirlineInfo airline;

    /**
     * Cache for getDestinationAirport, transient for the same reason.
     */
    private transient Airport destinationAirport = null;

    @SerializedName("estimatedBagDeliveryDateTime")
    private DateTime estimatedBagDeliveryDateTime;

    @SerializedName("airlineLabel")
    private String airlineLabel;

    /**
     * Shallow copy: every field, the cached airline and airport included, is copied by reference.
     * Joda DateTime is immutable, so shared times cannot change under either copy.
     */
    public Flight(Flight flight) {

        this.airportIata = flight.airportIata;
        this.flightNumber = flight.flightNumber;
        this.belt = flight.belt;
        this.plannedDateTime = flight.plannedDateTime;
        this.estimatedDateTime = flight.estimatedDateTime;
        this.destination = flight.destination;
        this.terminal = flight.terminal;
        this.callSign = flight.callSign;
        this.flightStatus = flight.flightStatus;
        this.flightAction = flight.flightAction;
        this.airlineIata = flight.airlineIata;
        this.parking = flight.parking;
        this.checkInArea = flight.checkInArea;
        this.gate = flight.gate;
        this.airline = flight.airline;
        this.destinationAirport = flight.destinationAirport;
        this.estimatedBagDeliveryDateTime = flight.estimatedBagDeliveryDateTime;
        this.airlineLabel = flight.airlineLabel;
    }

    /**
     * Leaves every reference field null and terminal 0; Gson uses this constructor when
     * deserializing.
     */
    public Flight () {}

    /**
     * Builds a new Gson on each call. A DateTime is written as an object, so an instant 1.5
     * seconds after the epoch becomes {"timestamp":1500}; reading rebuilds it from those millis in
     * the default time zone, so the instant survives but the original zone does not. Null times
     * are skipped by Gson and never reach these adapters.
     */
    private static Gson createSerializer() {

        return (new GsonBuilder())
                .registerTypeAdapter(DateTime.class, (JsonSerializer<DateTime>) (src, typeOfSrc, context) -> {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("timestamp", src.getMillis());
                    return obj;
                })
                .registerTypeAdapter(DateTime.class, (JsonDeserializer<DateTime>) (json, typeOfT, context) -> {
                    // A time object without a timestamp key makes get return null, and getAsLong
                    // then throws NullPointerException.
                    Long timestamp = json.getAsJsonObject().get("timestamp").getAsLong();
                    return new DateTime(timestamp);
                } )
                .create();
    }
    /**
     * Failures are logged to Crashlytics and then rethrown, so callers still see the parse
     * exception.
     */
    public static Flight fromJson(String simpleJson) {
        try {
           return createSerializer().fromJson(simpleJson, Flight.class);
       } catch (Exception ex) {
           FirebaseCrashlytics.getInstance().log("Failed to deserialize flight");
           FirebaseCrashlytics.getInstance().recordException(ex);
           throw ex;
       }
    }

    /**
     * Unlike fromJson, a failure is recorded and swallowed, so callers must handle a null result.
     */
    public String toSimpleJson() {
        try {
            return createSerializer().toJson(this);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Failed to serialize flight");
            FirebaseCrashlytics.getInstance().recordException(ex);
            return null;
        }
    }

    /**
     * Builds AirlineInfo once from the IATA code, or from airlineLabel when the code is null or
     * empty: code "" with label "X Air" gives AirlineInfo("X Air"). Later calls to setAirlineIata
     * or setAirlineLabel do not change the cached value.
     */
    public AirlineInfo getAirline() {
        if (airline == null) {
            String airlineName = (airlineIata != null && !airlineIata.isEmpty()) ? airlineIata : airlineLabel;
            this.airline = new AirlineInfo(airlineName);
        }
        return this.airline;
    }

    public String getAirlineIata() {
        return airlineIata;
    }

    public String getAirlineLabel() {
        return airlineLabel;
    }

    public String getAirportIata() {
        return this.airportIata;
    }

    public String getBelt() {
        return this.belt;
    }

    public String getCallSign() {
        return this.callSign;
    }

    public String getCheckInArea() {
        return this.checkInArea;
    }

    /**
     * Planned-to-estimated span, positive when the estimate is later: planned 10:00 and estimated
     * 10:25 give 25 minutes, while an early flight gives a negative duration. A null estimate
     * gives zero; a null planned time is taken by Joda as now.
     */
    public Duration getDelay() {
       if (this.estimatedDateTime == null)
           return new Duration(0);
        return new Duration(this.plannedDateTime, this.estimatedDateTime);
    }

    public String getDestination() {
        return this.destination;
    }

    /**
     * Tries three sources and caches the first hit: the airport database by IATA code, then by the
     * destination text before the first comma ("Paris, Beauvais" searches "Paris"), then a new
     * Airport built from the device language's ISO 3 code, the IATA code and the full destination.
     * The last step means any path that does not throw returns non-null; a null destination throws
     * at contains once the IATA lookup misses.
     */
    public Airport getDestinationAirport() {
        if (destinationAirport == null) {
            destinationAirport = AirportDbHolder.getInstance().findByIata(getAirportIata());
            if (destinationAirport == null && destination.contains(",")) {
                Log.w("Flight", "Searching first part of destination name");
                destinationAirport = AirportDbHolder.getInstance().findByName(destination.split(",")[0]);
            }
            if (destinationAirport == null) {
                destinationAirport = new Airport(Locale.getDefault().getISO3Language(), airportIata, destination);
            }
        }
        return destinationAirport;
    }

    /**
     * getDelay with start and end swapped: planned 10:00 and estimated 9:50 give 10 minutes, and a
     * late flight gives a negative value.
     */
    public Duration getEarly() {
        if (this.estimatedDateTime == null)
            return new Duration(0);

        return new Duration(this.estimatedDateTime, this.plannedDateTime);
    }

    public DateTime getEstimatedBagDeliveryDateTime() {
        return estimatedBagDeliveryDateTime;
    }

    public DateTime getEstimatedDateTime() {
        return this.estimatedDateTime;
    }

    public FlightAction getFlightAction() {
        return this.flightAction;
    }

    public String getFlightNumber() {
        return this.flightNumber;
    }

    public FlightStatus getFlightStatus() {
        return this.flightStatus;
    }

    public String getGate() {
        return this.gate;
    }

    /**
     * Eight statuses map to string resources; DIVERTED and NORMAL fall to the default and show the
     * raw enum name. A null status throws NullPointerException at the switch.
     */
    public String getLocalizedFlightStatus(Context context) {
        switch (this.flightStatus) {
            case BOARDING:
                return context.getString(R.string.flightstatus_boarding);
            case LANDED:
                return context.getString(R.string.flightstatus_landed);
            case APPROACHING:
                return context.getString(R.string.flightstatus_approaching);
            case DEPARTED:
                return context.getString(R.string.flightstatus_departed);
            case CANCELED:
                return context.getString(R.string.flightstatus_canceled);
            case CLOSED:
                return context.getString(R.string.flightstatus_closed);
            case CHECKIN:
                return context.getString(R.string.flightstatus_checkin);
            case DELAYED:
                return context.getString(R.string.flightstatus_delayed);
            default:
                return this.flightStatus.name();
        }
    }

    public String getParking() {
        return this.parking;
    }

    public DateTime getPlannedDateTime() {
        return this.plannedDateTime;
    }

    public int getTerminal() {
        return this.terminal;
    }

    /**
     * Strictly later only: an estimate equal to the planned time makes the flight neither delayed
     * nor early.
     */
    public boolean isDelayed() {
        if (this.estimatedDateTime == null)
            return false;

        return this.estimatedDateTime.isAfter(this.plannedDateTime);
    }

    public boolean isEarly() {
        if (this.estimatedDateTime == null)
            return false;

        return this.estimatedDateTime.isBefore(this.plannedDateTime);
    }

    public void setAirlineIata(String airlineIata) {
        this.airlineIata = airlineIata;
    }

    public void setAirlineLabel(String airlineLabel) {
        this.airlineLabel = airlineLabel;
    }

    /**
     * getDestinationAirport caches its first result, so a code or destination set after that
     * lookup is not used by it.
     */
    public void setAirportIata(String airportIata) {
        this.airportIata = airportIata;
    }

    public void setBelt(String belt) {
        this.belt = belt;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    public void setCheckInArea(String checkInArea) {
        this.checkInArea = checkInArea;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setEstimatedBagDeliveryDateTime(DateTime estimatedBagDeliveryDateTime) {
        this.estimatedBagDeliveryDateTime = estimatedBagDeliveryDateTime;
    }

    /**
     * A null estimate makes the flight count as on time in isDelayed, isEarly, getDelay and
     * getEarly.
     */
    public void setEstimatedDateTime(DateTime estimatedDateTime) {
        this.estimatedDateTime = estimatedDateTime;
    }

    public void setFlightAction(FlightAction flightAction) {
        this.flightAction = flightAction;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setFlightStatus(FlightStatus flightStatus) {
        this.flightStatus = flightStatus;
    }

    public void setGate(String gate) {
        this.gate = gate;
    }

    public void setParking(String parking) {
        this.parking = parking;
    }

    public void setPlannedDateTime(DateTime plannedDateTime) {
        this.plannedDateTime = plannedDateTime;
    }

    public void setTerminal(int terminal) {
        this.terminal = terminal;
    }

}
