/*
 * Gson target for one flight record of the feed: @SerializedName maps the JSON names onto fields,
 * including nested airport and airline objects and enums for direction and check-in zone. Dates
 * and times stay as strings, and RawFlightConverter combines them and turns the record into a
 * Flight.
 */
package net.dalrara.flybsca.api.charleroi2021;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RawFlight {

    /**
     * Day in dd/MM/yyyy form, the pattern parseDateTime applies when it joins this value with each
     * time below.
     */
    @SerializedName("flightdate")
    private String date;

    /**
     * Time of day as HH:mm; the other time fields use the same form and the same date.
     */
    @SerializedName("hp")
    private String plannedTime;

    @SerializedName("heta")
    private String estimatedTime;

    @SerializedName("tapis")
    private String baggage_belt;

    @SerializedName("hbloc")
    private String runwayTime;

    @SerializedName("zone")
    private RawFlightCheckinZone zone;

    @SerializedName("hdelivbag")
    private String estimatedBagDeliveryTime;

    @SerializedName("status")
    private String status;

    @SerializedName("flightnumber")
    private String flightNumber;

    @SerializedName("sens")
    private RawFlightAction flightAction;

    @SerializedName("airportid")
    private RawAirport airport;

    @SerializedName("airlineid")
    private RawAirline airline;

    @SerializedName("porte_vista")
    private String gate;

    /**
     * A number held as text, which the converter reads with Integer.parseInt.
     */
    @SerializedName("terminal")
    private String terminal;

    @SerializedName("typeapp")
    private String airplaneType;


    public RawAirline getAirline() {
        return airline;
    }

    public String getAirplaneType() {
        return airplaneType;
    }

    public RawAirport getAirport() {
        return airport;
    }

    public String getBaggageBelt() {
        return baggage_belt;
    }

    public String getDate() {
        return date;
    }

    public String getEstimatedBagDeliveryTime() {
        return estimatedBagDeliveryTime;
    }

    public String getEstimatedTime() {
        return estimatedTime;
    }

    public RawFlightAction getFlightAction() {
        return flightAction;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getGate() {
        return gate;
    }

    public String getPlannedTime() {
        return plannedTime;
    }

    public String getStatus() {
        return status;
    }

    public String getTerminal() {
        return terminal;
    }

    public RawFlightCheckinZone getZone() {
        return zone;
    }

    /**
     * Gson maps "A" and "D" to these constants and leaves the field null for any other value,
     * which the converter then treats as arriving.
     */
    enum RawFlightAction {
        @SerializedName("A")
        ARRIVING,

        @SerializedName("D")
        DEPARTING;

    }

    /**
     * Each constant matches a full image address string in the JSON; toString gives just "A" or
     * "B", and that becomes the check-in area.
     */
    enum RawFlightCheckinZone {

        @SerializedName("https://eparking.charleroi-airport.com/mediawind/zone-a.jpg")
        A,

        @SerializedName("https://eparking.charleroi-airport.com/mediawind/zone-b.jpg")
        B;

    }
}
