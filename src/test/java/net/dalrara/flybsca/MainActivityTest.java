/*
 * Checks that MainActivity starts on the departures list under the manifest's Launcher
 * application. It also checks that the bottom navigation swaps between the departures, arrivals
 * and watched-flights fragments, and that switching leaves just one extra refresh timer thread.
 */
package net.dalrara.flybsca;

import static net.dalrara.flybsca.PortalRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dalrara.flybsca.api.FlightAction;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final PortalRule portal = new PortalRule();

    @Test
    public void startsWithTitleNavigationAndDepartures() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Launcher);
        // Counted before the activity starts, so the final check measures only the timers that
        // this activity adds.
        long timersBefore = timers();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        Menu menu = navigation.getMenu();
        assertEquals(3, menu.size());
        assertEquals("Departures", menu.getItem(0).getTitle().toString());
        assertEquals("Arrivals", menu.getItem(1).getTitle().toString());
        assertEquals("Watched flights", menu.getItem(2).getTitle().toString());
        // flightAction is read straight from the fragment, because that field is what tells the
        // two list fragments apart.
        assertEquals(FlightAction.DEPARTING, ((FlightListFragment) shown(activity)).flightAction);

        navigation.setSelectedItemId(R.id.action_arrivals);
        assertEquals(FlightAction.ARRIVING, ((FlightListFragment) shown(activity)).flightAction);
        navigation.setSelectedItemId(R.id.action_watched_flights);
        assertTrue(shown(activity) instanceof WatchedFlightsFragment);
        navigation.setSelectedItemId(R.id.action_departures);
        // Called only for its side effect of completing the switch back before the timers are
        // counted.
        shown(activity);
        // Only the shown list's refresh timer is left running.
        waitFor(() -> timers() == timersBefore + 1);
    }

    private static long timers() {
        // java.util.Timer threads are named Timer- followed by a number unless they are given a
        // name, so this counts the running timers.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static Fragment shown(MainActivity activity) {
        // Without this, the fragment from a navigation change just made would not yet be in the
        // container.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_container);
    }
}
