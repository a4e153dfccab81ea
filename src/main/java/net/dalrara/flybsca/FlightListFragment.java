/*
 * Shows either departing or arriving flights, chosen by the enum name that newInstance stores in
 * the arguments and onCreate reads back. A swipe and a Timer started in onViewCreated both refresh
 * the list; the timer fires at once and then every two minutes. Both paths go through
 * refreshFlights, which checks connectivity and starts a LoadFlightsTask. The task fetches on a
 * background thread, then on the main thread either hands the result to the FlightListAdapter or
 * shows an error snackbar. The timer lives as long as the view and is cancelled in onDestroyView.
 */
package net.dalrara.flybsca;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import net.dalrara.flybsca.api.ApiResponse;
import net.dalrara.flybsca.api.CharleroiAirportAPI;
import net.dalrara.flybsca.api.Flight;
import net.dalrara.flybsca.api.FlightAction;
import net.dalrara.flybsca.notifications.FlightWatchNotifications;

public class FlightListFragment extends Fragment implements FlightClickListener<Flight>{
    /**
     * Set in onCreate and read by LoadFlightsTask on its background thread to choose between
     * departures and arrivals.
     */
    FlightAction flightAction;

    private RecyclerView recyclerView;
    final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Periodic refresh timer, created in onViewCreated and cancelled in onDestroyView, so there is
     * one per view.
     */
    private Timer timer;


    /**
     * Create a new instance for the chosen action
     *
     * @param flightAction @see FlightAction for available options
     * @return FlightListFragment for the action
     */
    public static FlightListFragment newInstance(FlightAction flightAction) {
        // The enum is stored by name and restored in onCreate with valueOf, so the key "action"
        // must match in both places.
        FlightListFragment flightListFragment = new FlightListFragment();
        Bundle args = new Bundle();
        args.putString("action", flightAction.name());
        flightListFragment.setArguments(args);
        return flightListFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Unwatching does not change this list. A snackbar confirms it, anchored to the bottom
        // navigation so it sits above it.
        if (id == R.id.action_turn_off_notifications) {
            FlightWatchNotifications.unwatchAllFlights(getContext());
            Snackbar mySnackbar = Snackbar.make(swipeRefreshLayout, R.string.confirmation_unwatch_all, Snackbar.LENGTH_LONG);
            mySnackbar.setAnchorView(getActivity().findViewById(R.id.bottom_navigation));
            mySnackbar.show();
        }
        // The superclass result is returned for every item, including the one handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Execute an API-call to refresh flights in the background and show them in the recyclerview
     */
    public void refreshFlights() {
        // The connectivity check runs only while attached; without an activity the task is still
        // started.
        if (getActivity() != null) {
            try {
                final ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // With no active network, or one that is not connecting, the refresh ends early
                // and the spinner stops. A null ConnectivityManager skips the check.
                if (connMgr != null && (connMgr.getActiveNetworkInfo() == null ||
                        !connMgr.getActiveNetworkInfo().isConnectedOrConnecting())) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
            } catch (Exception e) {
                // Any failure of the check is treated like being offline.
                swipeRefreshLayout.setRefreshing(false);
                return;
            }
        }
        swipeRefreshLayout.setRefreshing(true);
        // The task holds only a weak reference, so a pending request does not keep a destroyed
        // fragment alive.
        new LoadFlightsTask(new WeakReference<>(this)).execute();
    }

    @Override
    public void onFlightClick(View view, Flight flight) {
        // The tapped row becomes a shared element under the transition name "ouranimation".
        startActivity(FlightDetailActivity.createIntent(getActivity(), flight),
                ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view, "ouranimation").toBundle());
    }

    /**
     * Requires onViewCreated to have set a FlightListAdapter, since the cast would fail for any
     * other adapter.
     */
    public void showFlights(Flight[] flights) {
        ((FlightListAdapter) recyclerView.getAdapter()).setFlights(flights);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recyclerview_primary);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        // The swipe and the timer both go through refreshFlights, so connectivity is checked the
        // same way for each.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFlights();
            }
        });

        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // specify an adapter

        FlightListAdapter mAdapter = new FlightListAdapter(getActivity(), this, R.string.placeholder_no_more_flights);
        recyclerView.setAdapter(mAdapter);

        // refresh flights every 2 min
        timer = new Timer();
        // TimerTask runs on the Timer's own thread, so the refresh is posted to the UI thread, and
        // ticks while detached from an activity are skipped. A delay of 0 makes the first tick
        // load the list immediately; later ticks come every 2 * 60 * 1000 = 120000 ms.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshFlights();
                        }
                    });
                }
            }
        }, 0, 2 * 60 * 1000);
    }

    /**
     * Without this cancel, a timer from an earlier view would keep calling refreshFlights.
     */
    @Override
    public void onDestroyView() {
        // The next view starts its own timer.
        timer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        // Missing arguments are reported to Crashlytics as a non-fatal exception, and the fragment
        // falls back to departures instead of failing.
        if (getArguments() != null) {
            flightAction = FlightAction.valueOf(getArguments().getString("action"));
        } else {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("FlightListFragment without arguments, falling back to departures"));
            flightAction = FlightAction.DEPARTING;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.flightlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_flight_list, container, false);
    }

    /**
     * Fetches one flight list from CharleroiAirportAPI off the main thread, then applies it on the
     * main thread if the fragment still exists.
     */
    static class LoadFlightsTask extends AsyncTask<Void, Integer, ApiResponse<Flight[]>> {

        private final WeakReference<FlightListFragment> fragmentRef;

        LoadFlightsTask(WeakReference<FlightListFragment> fragmentRef) {
            this.fragmentRef = fragmentRef;
        }


        @Override
        protected ApiResponse<Flight[]> doInBackground(Void... voids) {
            // If the fragment has been collected, no request is made and null is returned.
            if (fragmentRef != null && fragmentRef.get() != null) {
                if (fragmentRef.get().flightAction == FlightAction.DEPARTING) {
                    return CharleroiAirportAPI.getInstance().getDepartures();
                } else {
                    return CharleroiAirportAPI.getInstance().getArrivals();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ApiResponse<Flight[]> apiResponse) {
            super.onPostExecute(apiResponse);
            // A null result changes nothing, not even the spinner.
            if (apiResponse != null) {
                if (fragmentRef != null && fragmentRef.get() != null) {
                    FlightListFragment flightListFragment = fragmentRef.get();
                    // The spinner stops on both success and failure. On failure the previous list
                    // stays in place and, if the view exists, a snackbar reports it.
                    flightListFragment.swipeRefreshLayout.setRefreshing(false);
                    if (apiResponse.isSuccesful()) {
                        flightListFragment.showFlights(apiResponse.getData());
                    } else {
                        if (flightListFragment.getView() != null) {
                            Snackbar.make(flightListFragment.getView(), R.string.exception_flights_not_loaded, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }


    }

}
