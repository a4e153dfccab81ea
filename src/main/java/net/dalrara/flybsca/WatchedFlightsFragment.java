/*
 * Shows the flights the user watches, as stored by FlightWatchNotifications, and keeps their
 * status current. onViewCreated loads the stored flights into a FlightListAdapter and starts a
 * one-minute Timer. That timer, onStart and a swipe each call fetchFlightStatuses, which runs
 * LoadWatchedFlightsTask over the flights field. The task asks the API about each flight in turn,
 * then on the main thread shows the flights that were answered. The flights field holds what the
 * next fetch queries; only a fresh load from storage or a fetch that answers every flight replaces
 * it.
 */
package net.dalrara.flybsca;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.dalrara.flybsca.api.ApiResponse;
import net.dalrara.flybsca.api.CharleroiAirportAPI;
import net.dalrara.flybsca.api.Flight;
import net.dalrara.flybsca.notifications.FlightWatchNotifications;

public class WatchedFlightsFragment extends Fragment implements FlightClickListener<Flight>, SwipeRefreshLayout.OnRefreshListener {
    private final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    private RecyclerView recyclerView;
    /**
     * Input of the next fetch; after a partial fetch it can differ from what is displayed.
     */
    private Flight[] flights;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Timer timer;

    /**
     * Load the watched flights and show them
     */
    private void loadWatchedFlights() {
        // The stored flights are shown before the field is updated; displayFlights reads its
        // parameter, not the field.
        Flight[] flights = FlightWatchNotifications.getWatchedFlights(getActivity());

        //Show flights
        displayFlights(flights);
        this.flights = flights;
    }

    static WatchedFlightsFragment newInstance() {
        return new WatchedFlightsFragment();
    }

    /**
     * Function to update displayed flights
     *
     * @param flights to display
     */
    private void displayFlights(Flight[] flights) {
        // An empty array triggers a hint about watching flights, and the adapter then shows its
        // no-watched-flights placeholder row.
        if (flights == null || flights.length < 1) {
            try {
                final Snackbar mySnackbar = Snackbar.make(recyclerView, R.string.hint_watch_flight, Snackbar.LENGTH_LONG);
                mySnackbar.setAnchorView(getActivity().findViewById(R.id.bottom_navigation));
                mySnackbar.show();
            } catch (Exception e) {
                // ignored, the hint is optional
            }
        }

        ((FlightListAdapter) recyclerView.getAdapter()).setFlights(flights);
    }

    /**
     * Function to fetch status of watched flights
     */
    private void fetchFlightStatuses() {
        // The array is passed as varargs. If it is null, the loop in doInBackground throws, and
        // the fetch fails.
        new LoadWatchedFlightsTask(new WeakReference<>(this)).execute(flights);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // After unwatching, the stored set is reloaded, so both the display and the next fetch's
        // input reflect the change.
        if (id == R.id.action_turn_off_notifications) {
            FlightWatchNotifications.unwatchAllFlights(getContext());
            loadWatchedFlights();
            Snackbar mySnackbar = Snackbar.make(recyclerView, R.string.confirmation_unwatch_all, Snackbar.LENGTH_LONG);
            mySnackbar.setAnchorView(getActivity().findViewById(R.id.bottom_navigation));
            mySnackbar.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs each time the fragment starts, after onViewCreated has found the swipe layout. On a new
     * view, both this call and the timer's first tick start a fetch.
     */
    @Override
    public void onStart() {
        super.onStart();

        swipeRefreshLayout.setRefreshing(true);
        fetchFlightStatuses();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerview_primary);

        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());


        recyclerView.setLayoutManager(layoutManager);
        // specify an adapter
        FlightListAdapter mAdapter = new FlightListAdapter(getActivity(), this, R.string.placeholder_no_watched_flights);
        // The adapter is set before loadWatchedFlights below, because displayFlights casts it from
        // the RecyclerView.
        recyclerView.setAdapter(mAdapter);
        // Found before the timer starts, since every fetch result turns this spinner off.
        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);

        swipeRefreshLayout.setOnRefreshListener(this);
        // Load and show flights
        loadWatchedFlights();
        // refresh flights every 1 min
        timer = new Timer();
        // Each tick is posted to the UI thread, where fetchFlightStatuses reads the flights field
        // and calls AsyncTask.execute; ticks while detached are skipped. The first tick runs at
        // once, then every 60 * 1000 = 60000 ms.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fetchFlightStatuses();
                        }
                    });
                }
            }
        }, 0, 60 * 1000);
    }

    /**
     * Cancelling stops further ticks from this view's timer; without it, each new view would add
     * another running timer.
     */
    @Override
    public void onDestroyView() {
        // The next view starts its own timer.
        timer.cancel();
        super.onDestroyView();
    }


    @Override
    public void onFlightClick(View view, Flight flight) {
        // Opens the detail screen without the shared-element transition the flight list uses.
        startActivity(FlightDetailActivity.createIntent(getActivity(), flight));
    }

    @Override
    public void onRefresh() {
        // Called by the swipe layout, which onViewCreated registers with this fragment as its
        // listener.
        swipeRefreshLayout.setRefreshing(true);
        fetchFlightStatuses();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.flightlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_watched_flights, container, false);
    }

    /**
     * Takes the watched flights as varargs and returns one response per queried flight, or null
     * when the fetch failed.
     */
    private static class LoadWatchedFlightsTask extends AsyncTask<Flight, Integer, List<ApiResponse<Flight>>> {

        private final WeakReference<WatchedFlightsFragment> fragmentRef;

        LoadWatchedFlightsTask(WeakReference<WatchedFlightsFragment> fragmentRef) {
            this.fragmentRef = fragmentRef;
        }

        @Override
        protected List<ApiResponse<Flight>> doInBackground(Flight... flights) {
            // Any exception, or a request that fails other than by the flight not being found,
            // fails the whole fetch: the list stays and a toast tells of it.
            try {
                List<ApiResponse<Flight>> response = new ArrayList<>();

                // Requests run one after another in array order, so the responses keep the
                // flights' order. The loop stops at the first hard failure, leaving later flights
                // unqueried.
                for (Flight flight : flights) {
                    // Each flight is re-queried by its flight number, airport code and action.
                    ApiResponse<Flight> flightResponse = CharleroiAirportAPI.getInstance().getFlight(flight.getFlightNumber(), flight.getAirportIata(), flight.getFlightAction());
                    response.add(flightResponse);
                    Throwable failure = flightResponse.getException();
                    if (failure != null && !(failure instanceof FileNotFoundException)) {
                        return null;
                    }
                }
                return response;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ApiResponse<Flight>> apiResponse) {
            super.onPostExecute(apiResponse);
            // Nothing is done once the fragment has been collected.
            final WatchedFlightsFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            // On failure the list shown stays as it was, and any exception while stopping the
            // spinner or showing the toast is sent to Crashlytics.
            if (apiResponse == null) {
                try {
                    fragment.swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(fragment.getActivity(), R.string.data_load_failed, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                }
                return;
            }
            // Two passes: the first counts successes to size the array, the second copies them in
            // their original order. For example, 3 watched flights with 1 not found give an array
            // of 2.
            int successfulFlights = 0;
            for (ApiResponse<Flight> flightApiResponse : apiResponse) {
                if (flightApiResponse.isSuccesful()) {
                    successfulFlights++;
                }
            }
            Flight[] flights = new Flight[successfulFlights];
            int i = 0;
            for (ApiResponse<Flight> flightApiResponse : apiResponse) {
                if (flightApiResponse.isSuccesful()) {
                    flights[i] = flightApiResponse.getData();
                    i++;
                }
            }

            // The next periodic or swipe fetch queries the flights stored here. A flight that was
            // not found stays among them, so a later answer can show it again.
            if (successfulFlights == apiResponse.size()) {
                fragment.flights = flights;
            }
            // The answered flights are shown even when some were not found.
            fragment.displayFlights(flights);
            fragment.swipeRefreshLayout.setRefreshing(false);
        }
    }
}
