/*
 * Direction of a flight; getFlight picks arrivals for ARRIVING and departures otherwise.
 */
package net.dalrara.flybsca.api;

public enum FlightAction {
    ARRIVING,
    DEPARTING
}
