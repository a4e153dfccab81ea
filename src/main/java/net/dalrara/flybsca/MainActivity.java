/*
 * Hosts one fragment at a time and swaps it from the bottom navigation. Departures are shown
 * first, then the user can switch to arrivals or to the watched-flights list. onCreate also
 * schedules notifications, and the whole setup is timed by a performance trace.
 */
package net.dalrara.flybsca;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import net.dalrara.flybsca.api.FlightAction;
import net.dalrara.flybsca.scheduler.NotificationScheduler;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    private void showFragment(int target, Bundle args) {
        Fragment f;

        // Target 1 shows arrivals and 2 watched flights; 0 or any other value falls to the
        // default, departures.
        switch (target) {
            case 1:
                f = FlightListFragment.newInstance(FlightAction.ARRIVING);
                break;
            default:
                f = FlightListFragment.newInstance(FlightAction.DEPARTING);
                break;
            case 2:
                f = WatchedFlightsFragment.newInstance();
                break;
        }

        // A given bundle replaces any arguments the fragment already holds; null leaves them as
        // they are.
        if (args != null) {
            f.setArguments(args);
        }

        // Replacing the fragment in the container removes the one shown before.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_main_fragment_container, f)
                .commit();
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each menu item maps to a target number for showFragment.
        switch (item.getItemId()) {
            case R.id.action_departures:
                showFragment(0, null);
                break;
            case R.id.action_arrivals:
                showFragment(1, null);
                break;
            case R.id.action_watched_flights:
                showFragment(2, null);
                break;
        }
        // Returns true for every item, so the navigation marks the tapped item as selected.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The trace is started before any setup and stopped as the last step, so it times all of
        // onCreate.
        Trace trace = FirebasePerformance.startTrace("MainActivity_onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setStatusBarColor(getResources().getColor(R.color.backgroundDayNight));
        setTitle(R.string.app_name);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        BottomNavigationView bottom_navigation = findViewById(R.id.bottom_navigation);
        bottom_navigation.setOnNavigationItemSelectedListener(this);
        // Departures are shown first, without extra arguments.
        showFragment(0, null);

        NotificationScheduler.schedule(this, 3, 5);

        trace.stop();
    }
}
