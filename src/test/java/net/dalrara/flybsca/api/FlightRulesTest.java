/*
 * Covers how raw portal JSON becomes a Flight and how a destination airport is found in the
 * airport database. It also covers how the API reports a flight that is no longer listed and a
 * refused request. PortalRule gives each test the default portal data.
 */
package net.dalrara.flybsca.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.net.CookieHandler;

import net.dalrara.flybsca.PortalRule;
import net.dalrara.flybsca.airportdb.Airport;
import net.dalrara.flybsca.airportdb.AirportDbHolder;
import net.dalrara.flybsca.api.charleroi2021.RawFlight;
import net.dalrara.flybsca.api.charleroi2021.RawFlightConverter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlightRulesTest {

    @Rule
    public final PortalRule portal = new PortalRule();

    /**
     * Builds the JSON of one departure planned at 23:05 from terminal 2, varying only the airport
     * label and the estimated time, and then converts it.
     */
    private static Flight convert(String label, String estimated) {
        return RawFlightConverter.convert(new Gson().fromJson("{\"flightdate\": \"17/12/2026\", \"hp\": \"23:05\", \"heta\": \"" + estimated
                + "\", \"sens\": \"D\", \"terminal\": \"2\", \"status\": \"BOARDING\", \"airportid\": {\"iata\": \"\", \"label\": \"" + label
                + "\"}, \"airlineid\": {\"iata\": \"\", \"label\": \"WIZZAIR\"}}", RawFlight.class));
    }

    @Test
    public void converterTitleCasesLabelsAndReadsTimes() {
        Flight flight = convert("PARIS, BEAUVAIS", "23:40");
        // Upper-case labels are title-cased word by word, keeping commas, hyphens and spaces.
        assertEquals("Paris, Beauvais", flight.getDestination());
        assertEquals("Saint-Etienne", convert("SAINT-ETIENNE", "").getDestination());
        assertEquals("A Coruna", convert("A CORUNA", "").getDestination());
        assertEquals("2026-12-17 23:05", flight.getPlannedDateTime().toString("yyyy-MM-dd HH:mm"));
        // The delay is the estimate minus the planned time: 23:40 - 23:05 = 35 minutes.
        assertEquals(35, flight.getDelay().getStandardMinutes());
        assertEquals(FlightAction.DEPARTING, flight.getFlightAction());
        assertEquals(FlightStatus.BOARDING, flight.getFlightStatus());
        assertEquals("WizzAir", flight.getAirline().getName());

        Flight noEstimate = convert("PARIS, BEAUVAIS", "");
        assertNull(noEstimate.getEstimatedDateTime());
        // An empty estimate becomes null, and a flight without an estimate is not delayed.
        assertFalse(noEstimate.isDelayed());
    }

    private static Airport airport(String iata, String destination) {
        Flight flight = new Flight();
        flight.setAirportIata(iata);
        flight.setDestination(destination);
        // The lookup goes through a Flight and uses only its IATA code and destination label.
        return flight.getDestinationAirport();
    }

    @Test
    public void airportFoundByIataThenByLabelElsePlaceholder() {
        // The IATA code matches whatever its letter case.
        assertEquals("Málaga-Costa del Sol", airport("agp", "Malaga").getName());
        Airport byLabel = airport("", "Porto, Francisco Sa Carneiro");
        assertEquals("OPO", byLabel.getIata());
        assertEquals("Porto Francisco Sá Carneiro", byLabel.getName());

        // A code with no match gives a placeholder that keeps the given code and label as they
        // are.
        Airport placeholder = airport("LIS", "Lisbon, Humberto Delgado");
        assertEquals("LIS", placeholder.getIata());
        assertEquals("Lisbon, Humberto Delgado", placeholder.getName());
        // A label that is only the start of an airport's name does not match.
        assertEquals("Porto", airport("", "Porto").getName());

        // The list gives Malaga's elevation as 53 feet.
        try (Cursor cursor = AirportDbHolder.getInstance().getReadableDatabase()
                .rawQuery("SELECT altitude FROM airports WHERE IATA = ?", new String[]{"AGP"})) {
            cursor.moveToFirst();
            // Altitudes are held in metres: 53 feet × 0.3048 ≈ 16.15 m.
            assertEquals(53 * 0.3048, cursor.getDouble(0), 0.001);
        }
    }

    @Test
    public void flightNoLongerListedIsNotFound() {
        assertEquals("PC1811", CharleroiAirportAPI.getInstance().getFlight("PC1811", "SAW", FlightAction.ARRIVING).getData().getFlightNumber());
        ApiResponse<Flight> response = CharleroiAirportAPI.getInstance().getFlight("PC1812", "SAW", FlightAction.ARRIVING);
        // NotificationScheduler takes this FileNotFoundException as the sign to unwatch a flight.
        assertTrue(response.getException() instanceof FileNotFoundException);
    }

    @Test
    public void refusedTokenGivesFailedResponse() {
        CharleroiAirportAPI api = CharleroiAirportAPI.getInstance();
        // Saved so the finally block can restore cookie handling for later tests.
        CookieHandler cookies = CookieHandler.getDefault();
        // Without its session cookie the portal refuses the form token.
        CookieHandler.setDefault(null);
        try {
            ApiResponse<Flight[]> response = api.getDepartures();
            assertFalse(response.isSuccesful());
            // The HTTP status code appears in the exception's message.
            assertTrue(response.getException().getMessage().contains("403"));
        } finally {
            CookieHandler.setDefault(cookies);
        }
    }
}
