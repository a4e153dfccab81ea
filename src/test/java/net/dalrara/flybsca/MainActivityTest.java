package net.dalrara.flybsca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dalrara.flybsca.api.FlightAction;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTitleNavigationAndDepartures() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Launcher);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        Menu menu = navigation.getMenu();
        assertEquals(3, menu.size());
        assertEquals("Departures", menu.getItem(0).getTitle().toString());
        assertEquals("Arrivals", menu.getItem(1).getTitle().toString());
        assertEquals("Watched flights", menu.getItem(2).getTitle().toString());
        assertEquals(FlightAction.DEPARTING, ((FlightListFragment) shown(activity)).flightAction);

        navigation.setSelectedItemId(R.id.action_arrivals);
        assertEquals(FlightAction.ARRIVING, ((FlightListFragment) shown(activity)).flightAction);
        navigation.setSelectedItemId(R.id.action_watched_flights);
        assertTrue(shown(activity) instanceof WatchedFlightsFragment);
    }

    private static Fragment shown(MainActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_container);
    }
}
