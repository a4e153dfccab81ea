/*
 * Drives MainActivity and FlightDetailActivity under Robolectric against the portal that
 * PortalRule serves, and checks what the departure rows, the arrival rows and the detail screen
 * show. Each test waits for background loads with waitFor. Some tests edit the portal's data file
 * with portal.replace before a refresh, so that the next load reads the changed answer. The last
 * test covers the placeholder row shown for an empty answer and the snackbar shown for a failed
 * load.
 */
package net.dalrara.flybsca;

import static net.dalrara.flybsca.PortalRule.row;
import static net.dalrara.flybsca.PortalRule.snackbar;
import static net.dalrara.flybsca.PortalRule.text;
import static net.dalrara.flybsca.PortalRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlightListTest {

    /**
     * Each test gets a fresh copy of the default data, so replacements made in one test do not
     * leak into another.
     */
    @Rule
    public final PortalRule portal = new PortalRule();

    private static RecyclerView loaded(MainActivity activity, int rows) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerview_primary);
        // The first row's view type must be 200 as well as the count matching, which rules out the
        // type-400 placeholder row shown for an empty answer.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getAdapter().getItemViewType(0) == 200);
        return list;
    }

    private static int drawable(View row, int id) {
        // Robolectric records which drawable resource an image was created from, so the test
        // compares resource ids rather than pixels.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void departuresShowEveryRowField() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = loaded(activity, 5);

        View delayed = row(list, 1);
        assertEquals("Budapest Ferenc Liszt", text(delayed, R.id.text_destination));
        assertEquals("09:15", text(delayed, R.id.text_planned_datetime));
        assertEquals("09:55", text(delayed, R.id.text_datetime_estimated_departure));
        assertEquals("DELAYED", text(delayed, R.id.text_status));
        assertEquals("WizzAir", text(delayed, R.id.text_company));
        assertEquals(R.drawable.tag_wizzair, shadowOf(delayed.findViewById(R.id.container_company_tag).getBackground()).getCreatedFromResId());
        assertEquals("W62217", text(delayed, R.id.text_flightnumber));
        assertEquals(R.drawable.terminal2, drawable(delayed, R.id.image_terminal));
        assertEquals("Gate 12", text(delayed, R.id.text_gate));

        View onTime = row(list, 0);
        // text returns null for a hidden view, so this asserts that the row which is on time keeps
        // its estimate field hidden.
        assertNull(text(onTime, R.id.text_datetime_estimated_departure));
        assertEquals("BOARDING", text(onTime, R.id.text_status));
        assertEquals(R.drawable.terminal1, drawable(onTime, R.id.image_terminal));

        View unknownAirline = row(list, 3);
        // A row whose airline is not recognised shows Unknown, an empty status and no gate.
        assertEquals("Unknown", text(unknownAirline, R.id.text_company));
        assertEquals("", text(unknownAirline, R.id.text_status));
        assertNull(text(unknownAirline, R.id.text_gate));
        assertEquals("Porto Francisco Sá Carneiro", text(row(list, 4), R.id.text_destination));
    }

    @Test
    public void arrivalsShowTheBaggageBelt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The departures must finish loading before the tab switch, so that the second loaded call
        // waits for the arrivals and not for the earlier list.
        loaded(activity, 5);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_arrivals);
        // Runs the fragment swap now instead of on a later looper pass.
        activity.getSupportFragmentManager().executePendingTransactions();
        RecyclerView list = loaded(activity, 3);

        View landed = row(list, 0);
        assertEquals("Málaga-Costa del Sol", text(landed, R.id.text_destination));
        assertEquals("10:05", text(landed, R.id.text_planned_datetime));
        assertEquals("09:50", text(landed, R.id.text_datetime_estimated_departure));
        assertEquals("LANDED", text(landed, R.id.text_status));
        // For arrivals, the gate field holds the baggage belt.
        assertEquals("Belt 3", text(landed, R.id.text_gate));
        assertEquals("Istanbul Sabiha Gökçen", text(row(list, 1), R.id.text_destination));
    }

    @Test
    public void rowTapOpensTheDetailWhichRefreshes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = loaded(main, 5);
        row(list, 1).performClick();
        // Robolectric keeps the intent that the tap started, and building the detail activity from
        // it gives the detail the tapped flight.
        Intent started = shadowOf(main).getNextStartedActivity();
        FlightDetailActivity detail = Robolectric.buildActivity(FlightDetailActivity.class, started).setup().get();
        View screen = detail.getWindow().getDecorView();

        assertEquals("W62217 Budapest Ferenc Liszt", detail.getTitle().toString());
        assertEquals("CRL", text(screen, R.id.text_departure_code));
        assertEquals("Brussels South Charleroi", text(screen, R.id.text_departure_name));
        assertEquals("BUD", text(screen, R.id.text_arrival_code));
        assertEquals("Budapest Ferenc Liszt", text(screen, R.id.text_arrival_name));
        assertEquals("W62217", text(screen, R.id.text_flightnumber));
        assertEquals("WizzAir", detail.findViewById(R.id.image_logo).getContentDescription());
        assertEquals(R.drawable.logo_wizzair, drawable(screen, R.id.image_logo));
        assertEquals("Terminal 2", detail.findViewById(R.id.image_terminal).getContentDescription());
        assertEquals("Planned departure", text(screen, R.id.text_title_planned));
        assertEquals("09:15", text(screen, R.id.text_planned_datetime));
        assertEquals("Expected departure", text(screen, R.id.text_title_estimated));
        assertEquals("09:55", text(screen, R.id.text_estimated_datetime));
        assertEquals("Gate", text(screen, R.id.text_title_gate));
        // The detail screen shows the bare gate number under a separate Gate title, while the list
        // row shows Gate 12.
        assertEquals("12", text(screen, R.id.text_gate));
        assertEquals("DELAYED", text(screen, R.id.text_status));

        // This changes the estimate in the data file; the detail reloads in the background, hence
        // the waitFor.
        portal.replace("\"09:55\"", "\"10:20\"");
        detail.refresh();
        waitFor(() -> "10:20".equals(text(screen, R.id.text_estimated_datetime)));

        // Renaming the flight number means the portal no longer lists the flight, and the detail
        // reports that in a snackbar.
        portal.replace("W62217", "W62218");
        detail.refresh();
        waitFor(() -> "This flight is no longer listed".equals(snackbar(detail)));

        // A flight shown without estimate and gate shows both once a refresh brings them.
        row(list, 2).performClick();
        FlightDetailActivity later = Robolectric.buildActivity(FlightDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View laterScreen = later.getWindow().getDecorView();
        assertNull(text(laterScreen, R.id.text_estimated_datetime));
        assertNull(text(laterScreen, R.id.text_gate));
        // Every empty estimate in the data gains 11:40 and a gate 9, so after the refresh the
        // flight has both.
        portal.replace("\"heta\": \"\"", "\"heta\": \"11:40\", \"porte_vista\": \"9\"");
        later.refresh();
        waitFor(() -> "9".equals(text(laterScreen, R.id.text_gate)));
        assertEquals("Gate", text(laterScreen, R.id.text_title_gate));
        // The container is checked as well, since text only looks at the TextView's own
        // visibility.
        assertEquals(View.VISIBLE, later.findViewById(R.id.container_estimated_time).getVisibility());
        assertEquals("11:40", text(laterScreen, R.id.text_estimated_datetime));
    }

    @Test
    public void emptyAnswerShowsPlaceholderAndFailedLoadSnackbar() throws Exception {
        // With no flight marked D, the departures answer is empty and the list shows the type-400
        // placeholder row.
        portal.replace("\"sens\": \"D\"", "\"sens\": \"X\"");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_primary);
        waitFor(() -> list.getAdapter().getItemViewType(0) == 400);
        assertEquals("No more flights today", text(row(list, 0), R.id.text_status));

        // With the portal stopped, the manual refresh fails and a snackbar reports the failure.
        portal.stop();
        ((FlightListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_container)).refreshFlights();
        waitFor(() -> "The flights could not be loaded".equals(snackbar(activity)));
    }
}
