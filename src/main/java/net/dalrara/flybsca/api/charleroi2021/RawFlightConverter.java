/*
 * Turns a RawFlight into the app's Flight. It maps the direction, joins the feed's date with each
 * time string into a DateTime, copies optional fields only when they are present, and tidies the
 * destination label with titleCase. titleCase splits a label on separators and join rebuilds it,
 * dropping any empty pieces.
 */
package net.dalrara.flybsca.api.charleroi2021;

import net.dalrara.flybsca.api.Flight;
import net.dalrara.flybsca.api.FlightAction;
import net.dalrara.flybsca.api.FlightStatus;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class RawFlightConverter {

    /**
     * Needs a non-null airport, airline, date and planned time, and a numeric terminal; otherwise
     * it throws.
     */
    public static Flight convert(RawFlight rawFlight) {

        Flight f = new Flight();

        if (rawFlight.getFlightAction() == RawFlight.RawFlightAction.DEPARTING) {
            f.setFlightAction(FlightAction.DEPARTING);
        } else {
            f.setFlightAction(FlightAction.ARRIVING);
        }

        f.setFlightNumber(rawFlight.getFlightNumber());
        f.setPlannedDateTime(parseDateTime(rawFlight.getDate(), rawFlight.getPlannedTime()));

        if (rawFlight.getEstimatedTime() != null &&
                !rawFlight.getEstimatedTime().isEmpty()) {
            f.setEstimatedDateTime(parseDateTime(rawFlight.getDate(), rawFlight.getEstimatedTime()));
        }

        if (rawFlight.getEstimatedBagDeliveryTime() != null &&
                !rawFlight.getEstimatedBagDeliveryTime().isEmpty()) {
            f.setEstimatedBagDeliveryDateTime(parseDateTime(rawFlight.getDate(), rawFlight.getEstimatedBagDeliveryTime()));
        }

        f.setTerminal(Integer.parseInt(rawFlight.getTerminal()));
        f.setAirportIata(rawFlight.getAirport().getIata());

        f.setAirlineIata(rawFlight.getAirline().getIata());
        f.setAirlineLabel(rawFlight.getAirline().getLabel());

        f.setDestination(titleCase(rawFlight.getAirport().getLabel()));
        f.setFlightStatus(FlightStatus.fromString(rawFlight.getStatus()));

        if (rawFlight.getBaggageBelt() != null) {
            f.setBelt(rawFlight.getBaggageBelt());
        }

        if (rawFlight.getGate() != null) {
            f.setGate(rawFlight.getGate());
        }

        if (rawFlight.getZone() != null) {
            f.setCheckInArea(rawFlight.getZone().toString());
        }

        return f;
    }

    /**
     * Skips empty entries and puts no separator before the first kept entry, e.g. ("-",
     * ["A","","B"]) gives "A-B".
     */
    static String join(String sep, final String[] stringArray) {
        StringBuilder sb = new StringBuilder();
        for (String string : stringArray) {
            if (!string.isEmpty()) {
                if (sb.length() > 0)
                    sb.append(sep);
                sb.append(string);
            }
        }
        return sb.toString();
    }

    /**
     * Joins the two parts with a space and parses them in the default time zone; they must fit
     * dd/MM/yyyy and HH:mm, or parsing throws.
     */
    static DateTime parseDateTime(String date, String time) {
        return DateTime.parse(date + " " + time, DateTimeFormat.forPattern("dd/MM/yyyy HH:mm"));
    }

    //Title case every word longer than one character in a string
    static String titleCase(String text) {
        if (text.isEmpty()) {
            return text;
        }
        // Splitting "NORTH, WEST" on both the comma and the space gives ["NORTH","","WEST"]; join
        // later drops the empty piece.
        String[] words = text.split("(\\s|,|-)");
        // Text made only of separators, such as "-", splits into an empty array, and this branch
        // returns that text with its first character upper-cased.
        if (words.length < 1) {
            return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
        }
        for (int i = 0; i < words.length; i++) {
            // One-letter words keep their case, so "A" stays "A" while "DE" becomes "De".
            if (words[i].length() > 1) {
                words[i] = words[i].substring(0, 1).toUpperCase() + words[i].substring(1).toLowerCase();
            }
        }

        //Either join back with the correct seperator, or just use standard space
        if (text.contains("-")) {
            // A hyphen anywhere takes priority over commas: "SAINT-ETIENNE" gives "Saint-Etienne",
            // while "NORTH, WEST" takes the comma branch and gives "North, West".
            return join("-", words);
        } else if (text.contains(",")) {
            return join(", ", words);
        } else {
            return join(" ", words);
        }
    }
}
