package net.dalrara.flybsca.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;

import net.dalrara.flybsca.api.Flight;

/**
 * The flights the user watches, stored as JSON in SharedPreferences, keyed by the flight's number
 * and direction, so that they outlive the app's process.
 */
public class FlightWatchNotifications {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("watched_flights", Context.MODE_PRIVATE);
    }

    private static String getKey(Flight flight) {
        return flight.getFlightNumber() + "_" + flight.getFlightAction();
    }

    public static boolean isWatched(Context context, Flight flight) {
        return getPreferences(context).contains(getKey(flight));
    }

    /**
     * Stores the flight, replacing what was stored for it before.
     */
    public static void watch(Context context, Flight flight) {
        getPreferences(context).edit().putString(getKey(flight), flight.toSimpleJson()).apply();
    }

    public static void unwatch(Context context, Flight flight) {
        getPreferences(context).edit().remove(getKey(flight)).apply();
    }

    public static void unwatchAllFlights(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    /**
     * The stored flights, empty when none is watched.
     */
    public static Flight[] getWatchedFlights(Context context) {
        Collection<?> stored = getPreferences(context).getAll().values();
        Flight[] flights = new Flight[stored.size()];
        int i = 0;
        for (Object json : stored) {
            flights[i++] = Flight.fromJson((String) json);
        }
        return flights;
    }
}
