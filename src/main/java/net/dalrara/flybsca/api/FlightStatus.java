/*
 * Flight states, with fromString turning unknown text into NORMAL.
 */
package net.dalrara.flybsca.api;

public enum FlightStatus {
    LANDED,
    APPROACHING,
    DEPARTED,
    CLOSED,
    BOARDING,
    CHECKIN,
    DELAYED,
    CANCELED,
    DIVERTED,
    NORMAL;

    /**
     * Exact, case-sensitive name match; null or unknown text such as "landed" yields NORMAL
     * instead of throwing.
     */
    public static FlightStatus fromString(String str) {
        try {
            return valueOf(str);
        }
        catch (Exception ex) {
            return NORMAL;
        }
    }
}
