/*
 * Shows one flight received as the Intent extra "flight": onCreate reads it, then bindFlight fills
 * the title, airports, terminal, airline logo, times and status. A pull-to-refresh starts a
 * background task that fetches the same flight again by number, airport code and action. On
 * success the task replaces the flight field and binds again; on failure it shows a snackbar. The
 * options menu watches or unwatches the flight for notifications. It can also stop all watches.
 * The bell icon is redrawn after each menu action.
 */
package net.dalrara.flybsca;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

import net.dalrara.flybsca.api.ApiResponse;
import net.dalrara.flybsca.api.CharleroiAirportAPI;
import net.dalrara.flybsca.api.Flight;
import net.dalrara.flybsca.api.FlightAction;
import net.dalrara.flybsca.notifications.FlightWatchNotifications;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class FlightDetailActivity extends AppCompatActivity {

    /**
     * Replaced on each successful refresh; every bind method reads it.
     */
    private Flight flight;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set only in onCreateOptionsMenu; updateNotificationIcon needs it to be set first.
     */
    MenuItem notificationItem;

    public static Intent createDepartureIntent(Context context, Flight flight) {
        Intent detailActivity = new Intent(context, FlightDetailActivity.class);
        detailActivity.putExtra("flight", flight);
        // Departure intents carry origin 0 and arrival intents origin 1, beside the serialized
        // flight.
        detailActivity.putExtra("origin", 0);
        return detailActivity;
    }

    public static Intent createArrivalIntent(Context context, Flight flight) {
        Intent detailActivity = new Intent(context, FlightDetailActivity.class);
        detailActivity.putExtra("flight", flight);
        detailActivity.putExtra("origin", 1);
        return detailActivity;
    }

    /**
     * Opens the flight as a departure or an arrival, following its action.
     */
    public static Intent createIntent(Context context, Flight flight) {
        if (flight.getFlightAction() == FlightAction.ARRIVING) {
            return createArrivalIntent(context, flight);
        }
        return createDepartureIntent(context, flight);
    }

    /**
     * Static and holding the activity only by a WeakReference, so a running request does not keep
     * a closed screen in memory.
     */
    private static class FlightRefreshTask extends AsyncTask<Flight, Integer, ApiResponse<Flight>> {

        private final WeakReference<FlightDetailActivity> activityRef;

        FlightRefreshTask(WeakReference<FlightDetailActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        protected ApiResponse<Flight> doInBackground(Flight... flights) {
            // Only the first argument is used, and only its flight number, airport code and action
            // go to the API.
            return CharleroiAirportAPI.getInstance().getFlight(flights[0].getFlightNumber(), flights[0].getAirportIata(), flights[0].getFlightAction());
        }

        @Override
        protected void onPostExecute(ApiResponse<Flight> flightApiResponse) {
            super.onPostExecute(flightApiResponse);
            FlightDetailActivity activity = activityRef.get();
            // The activity may have been collected while the request ran; the result is then
            // dropped.
            if (activity == null) return;
            // The spinner is stopped before success or failure is handled, so it never stays on.
            activity.swipeRefresh.setRefreshing(false);

            if (flightApiResponse.isSuccesful()) {
                activity.flight = flightApiResponse.getData();
                activity.bindFlight();
            } else {
                // A FileNotFoundException gets its own not-found message; any other failure gets
                // the generic error.
                if (flightApiResponse.getException() instanceof FileNotFoundException) {
                    Snackbar.make(activity.swipeRefresh, R.string.error_refresh_not_found, Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(activity.swipeRefresh, R.string.error_refresh_unexpected_error, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    private void updateNotificationIcon() {
        Log.d("FlightDetail","Updating notification icon");
        // A filled bell means the flight is watched, an empty one that it is not.
        if (FlightWatchNotifications.isWatched(this, flight)) {
            notificationItem.setIcon(R.drawable.ic_notifications);
        } else {
            notificationItem.setIcon(R.drawable.ic_notifications_none);
        }

        Drawable icon = notificationItem.getIcon();
        if (icon != null) {
            // mutate gives this drawable its own state, so the white tint does not spread to other
            // uses of the same resource.
            icon.mutate();
            icon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void updateTitle() {
        // Falls back to the raw destination text when no airport record was resolved for the
        // flight.
        String airportName = flight.getDestination();
        if (flight.getDestinationAirport() != null) {
            airportName = flight.getDestinationAirport().getName();
        }
        setTitle(String.format(getString(R.string.title_flight), flight.getFlightNumber(), airportName));
    }

    private void bindFlight() {
        bindAirports();
        bindTerminal();

        ((ImageView) findViewById(R.id.image_logo)).setImageDrawable(ContextCompat.getDrawable(this, flight.getAirline().getLogoDrawable()));
        findViewById(R.id.image_logo).setContentDescription(flight.getAirline().getName());

        bindTimes();
        bindStatus();
    }

    private void bindTimes() {
        // Planned and estimated times are shown as 24-hour hours and minutes.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");

        // The same views are labelled as departure or arrival times, following the flight's
        // action.
        if (flight.getFlightAction() == FlightAction.DEPARTING) {
            ((TextView) findViewById(R.id.text_title_planned)).setText(R.string.detail_flight_departure_planned);
            ((TextView) findViewById(R.id.text_title_estimated)).setText(R.string.detail_flight_departure_estimated);
        } else {
            ((TextView) findViewById(R.id.text_title_planned)).setText(R.string.detail_flight_arrival_planned);
            ((TextView) findViewById(R.id.text_title_estimated)).setText(R.string.detail_flight_arrival_estimated);
        }

        ((TextView) findViewById(R.id.text_planned_datetime)).setText(formatter.print(flight.getPlannedDateTime()));

        // The estimated block appears only when an estimate exists, and is hidden again when a
        // refresh drops it.
        if (flight.getEstimatedDateTime() != null) {
            findViewById(R.id.container_estimated_time).setVisibility(View.VISIBLE);
            findViewById(R.id.text_title_estimated).setVisibility(View.VISIBLE);
            findViewById(R.id.text_estimated_datetime).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_estimated_datetime)).setText(formatter.print(flight.getEstimatedDateTime()));
        } else {
            findViewById(R.id.container_estimated_time).setVisibility(View.GONE);
            findViewById(R.id.text_estimated_datetime).setVisibility(View.GONE);
        }
        // Layouts without the gate views skip the gate and belt part.
        if (findViewById(R.id.text_gate) == null || findViewById(R.id.text_title_gate) == null)
            return;

        // Shown again first, as a flight bound before without gate or belt may have hidden them.
        findViewById(R.id.text_title_gate).setVisibility(View.VISIBLE);
        findViewById(R.id.text_gate).setVisibility(View.VISIBLE);
        // The same pair of views shows the gate for departures and the baggage belt for arrivals;
        // either is hidden when its value is null.
        if (flight.getFlightAction() == FlightAction.DEPARTING) {
            if (flight.getGate() != null) {
                ((TextView) findViewById(R.id.text_title_gate)).setText(R.string.detail_flight_gate);
                ((TextView) findViewById(R.id.text_gate)).setText(flight.getGate());
            } else {
                findViewById(R.id.text_title_gate).setVisibility(View.GONE);
                findViewById(R.id.text_gate).setVisibility(View.GONE);
            }
        } else {
            if (flight.getBelt() != null) {
                ((TextView) findViewById(R.id.text_title_gate)).setText(R.string.detail_flight_belt);
                ((TextView) findViewById(R.id.text_gate)).setText(flight.getBelt());
            } else {
                findViewById(R.id.text_title_gate).setVisibility(View.GONE);
                findViewById(R.id.text_gate).setVisibility(View.GONE);
            }
        }
    }

    private void bindAirports() {
        // The code and name views need a resolved airport and a layout that has them; otherwise
        // only the plain destination text is set.
        if (flight.getDestinationAirport() != null && findViewById(R.id.text_departure_code) != null) {
            // For an arriving flight the stored destination is the far end, so it fills the
            // departure side and the home airport fills the arrival side; departures do the
            // reverse.
            if (flight.getFlightAction() == FlightAction.ARRIVING) {
                ((TextView) findViewById(R.id.text_departure_code)).setText(flight.getDestinationAirport().getIata());
                ((TextView) findViewById(R.id.text_departure_name)).setText(flight.getDestinationAirport().getName());
                ((TextView) findViewById(R.id.text_arrival_name)).setText(R.string.airport_home);
                ((TextView) findViewById(R.id.text_arrival_code)).setText(R.string.airport_home_code);
            } else {
                ((TextView) findViewById(R.id.text_arrival_code)).setText(flight.getDestinationAirport().getIata());
                ((TextView) findViewById(R.id.text_arrival_name)).setText(flight.getDestinationAirport().getName());
                ((TextView) findViewById(R.id.text_departure_name)).setText(R.string.airport_home);
                ((TextView) findViewById(R.id.text_departure_code)).setText(R.string.airport_home_code);
            }
        } else {
            ((TextView) findViewById(R.id.text_destination)).setText(flight.getDestination());
        }
        ((TextView) findViewById(R.id.text_flightnumber)).setText(flight.getFlightNumber());
    }

    private void bindStatus() {
        findViewById(R.id.container_status).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.text_status)).setText(flight.getLocalizedFlightStatus(this).toUpperCase());
    }

    private void bindTerminal() {
        ImageView imageViewTerminal = findViewById(R.id.image_terminal);
        LinearLayout containerTerminal = findViewById(R.id.container_terminal);

        // Terminal 1 gets its own image and background; any other value is shown as terminal 2.
        if (flight.getTerminal() == 1) {
            imageViewTerminal.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.terminal1));
            imageViewTerminal.setContentDescription("Terminal 1");
            containerTerminal.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_cornerbottom_t1_16dp));
        } else {
            imageViewTerminal.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.terminal2));
            imageViewTerminal.setContentDescription("Terminal 2");
            containerTerminal.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_cornerbottom_t2_16dp));
        }
    }

    public void refresh() {
        // Check for the instance
        if (flight == null) {
            // Without a flight there is nothing to look up, so the request is not started.
            return;
        }

        // Start the refresh in a different thread
        new FlightRefreshTask(new WeakReference<>(this)).execute(flight);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_flight_detail_coded);

        getWindow().setStatusBarColor(getResources().getColor(R.color.backgroundPrimaryExtraDark));
        // The flight must be read before updateTitle and bindFlight, which both use it.
        flight = (Flight) getIntent().getSerializableExtra("flight");
        updateTitle();

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        swipeRefresh = findViewById(R.id.swipeRefresh);
        // Each pull gesture calls refresh, and the task turns the spinner off when it ends.
        swipeRefresh.setOnRefreshListener(this::refresh);

        bindFlight();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.flightdetail, menu);
        // The menu item is stored before the icon is drawn, as updateNotificationIcon uses it.
        notificationItem = menu.findItem(R.id.action_toggle_notifications);
        updateNotificationIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_toggle_notifications) {
            // Toggles on the current watch state and confirms the new state in a snackbar.
            if (!FlightWatchNotifications.isWatched(this, flight)) {
                FlightWatchNotifications.watch(getApplication(), flight);
                Snackbar.make(swipeRefresh, R.string.confirmation_watch, Snackbar.LENGTH_LONG).show();
            } else {
                FlightWatchNotifications.unwatch(getApplication(), flight);
                Snackbar.make(swipeRefresh, R.string.confirmation_unwatch, Snackbar.LENGTH_LONG).show();
            }
        } else if (item.getItemId() == R.id.action_turn_off_notifications) {
            FlightWatchNotifications.unwatchAllFlights(getApplication());
            Snackbar.make(swipeRefresh, R.string.confirmation_unwatch_all, Snackbar.LENGTH_LONG).show();
        }

        // Runs after every item, including ones not handled here, so the bell always matches the
        // stored state.
        updateNotificationIcon();
        return super.onOptionsItemSelected(item);
    }

    /**
     * These lifecycle overrides only call through to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
