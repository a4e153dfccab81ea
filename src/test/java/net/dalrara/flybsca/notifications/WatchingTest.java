/*
 * Robolectric tests drive flight watching end to end against a local portal that PortalRule
 * serves. They cover turning watching on and off from the detail screen, the watched-flights list,
 * the background check that NotificationScheduler runs as a scheduled job, and the texts of update
 * and gate notifications. Between fetches, portal.replace edits the served data so that a later
 * check or refresh sees a changed flight. check() plays the job scheduler's part: it runs the
 * pending job by hand and then reads back every notification posted. waitFor polls wherever a
 * result arrives later than the call that causes it.
 */
package net.dalrara.flybsca.notifications;

import static net.dalrara.flybsca.PortalRule.row;
import static net.dalrara.flybsca.PortalRule.snackbar;
import static net.dalrara.flybsca.PortalRule.text;
import static net.dalrara.flybsca.PortalRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.dalrara.flybsca.FlightDetailActivity;
import net.dalrara.flybsca.MainActivity;
import net.dalrara.flybsca.PortalRule;
import net.dalrara.flybsca.R;
import net.dalrara.flybsca.WatchedFlightsFragment;
import net.dalrara.flybsca.api.CharleroiAirportAPI;
import net.dalrara.flybsca.api.Flight;
import net.dalrara.flybsca.api.FlightAction;
import net.dalrara.flybsca.api.FlightStatus;
import net.dalrara.flybsca.scheduler.NotificationScheduler;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatchingTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own PortalRule;
     * its replace and stop calls change what the app's API receives.
     */
    @Rule
    public final PortalRule portal = new PortalRule();

    /**
     * This is the same application the app code runs in, so the JobScheduler and
     * NotificationManager read here hold what the app itself scheduled and posted.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Goes through the same API singleton that the app uses, so the flight reflects the portal's
     * data at the moment of the call.
     */
    private static Flight fetch(String flightNumber, FlightAction action) {
        return CharleroiAirportAPI.getInstance().getFlight(flightNumber, null, action).getData();
    }

    private MainActivity watchedScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_watched_flights);
        // Runs the fragment switch now, so the watched-flights fragment and its list view exist as
        // soon as this returns.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    /** Runs a check as the job scheduler runs the pending one, and waits for the next to be set. */
    private List<Notification> check() throws InterruptedException {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // Takes the first pending job; scheduleSetsTheWindowAndStartKeepsIt shows that exactly one
        // job is pending before any test schedules one.
        JobInfo job = jobScheduler.getAllPendingJobs().get(0);
        // Clearing the queue first means the waitFor below can only be satisfied by a job that the
        // service schedules during this run.
        jobScheduler.cancelAll();
        NotificationScheduler service = Robolectric.buildService(NotificationScheduler.class).create().bind().get();
        // The parameters carry the pending job's id and extras, as the scheduler would pass them;
        // onStartJob must return true, which tells JobService that the work goes on after the call
        // returns.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null)));
        waitFor(() -> !jobScheduler.getAllPendingJobs().isEmpty());
        // The rescheduled job must keep the same minimum latency, so a check never shifts the
        // polling window.
        assertEquals(job.getMinLatencyMillis(), jobScheduler.getAllPendingJobs().get(0).getMinLatencyMillis());
        // Returns every notification the shadow manager holds, including those from earlier checks
        // unless they were cancelled first.
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * A notification with no big text makes getCharSequence return null, so toString throws and
     * the test fails.
     */
    private static String bigText(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    private static Intent opened(Notification notification) {
        // When the pending intent holds several intents, the last one is the activity shown on tap
        // and any before it sit beneath it.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    private static int bell(FlightDetailActivity detail) {
        // Reads the drawable resource the bell icon was created from, so the test can tell
        // ic_notifications apart from ic_notifications_none.
        return shadowOf(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_toggle_notifications).getIcon()).getCreatedFromResId();
    }

    @Test
    public void bellWatchesAndWatchedScreenListsTheFlight() throws Exception {
        Flight flight = fetch("W62217", FlightAction.DEPARTING);
        FlightDetailActivity detail = Robolectric.buildActivity(FlightDetailActivity.class,
                FlightDetailActivity.createIntent(context, flight)).setup().get();
        // Each click flips the stored watch state; the stored flag, the icon and the snackbar are
        // all checked after each flip.
        shadowOf(detail).clickMenuItem(R.id.action_toggle_notifications);
        assertTrue(FlightWatchNotifications.isWatched(context, flight));
        assertEquals(R.drawable.ic_notifications, bell(detail));
        waitFor(() -> "You will be notified of changes to this flight".equals(snackbar(detail)));

        RecyclerView list = watchedScreen().findViewById(R.id.recyclerview_primary);
        // The list fills only after its fetch finishes, so the test waits until the adapter
        // reports view type 200 for row 0 before it reads that row.
        waitFor(() -> list.getAdapter().getItemViewType(0) == 200);
        assertEquals("W62217", text(row(list, 0), R.id.text_flightnumber));

        shadowOf(detail).clickMenuItem(R.id.action_toggle_notifications);
        assertFalse(FlightWatchNotifications.isWatched(context, flight));
        assertEquals(R.drawable.ic_notifications_none, bell(detail));
        waitFor(() -> "You will no longer be notified of this flight".equals(snackbar(detail)));
        // Watched again, then turned off from the detail menu.
        shadowOf(detail).clickMenuItem(R.id.action_toggle_notifications);
        shadowOf(detail).clickMenuItem(R.id.action_turn_off_notifications);
        assertFalse(FlightWatchNotifications.isWatched(context, flight));
    }

    private static Notification withText(List<Notification> posted, String text) {
        // get() throws NoSuchElementException when no notification has this text, which fails the
        // test on a missing notification.
        return posted.stream().filter(n -> text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).findFirst().get();
    }

    @Test
    public void checkPostsTheUpdateOfAChangedStatus() throws Exception {
        // Both flights are stored as the portal first serves them, and those stored copies are
        // what the check compares against.
        FlightWatchNotifications.watch(context, fetch("FR2341", FlightAction.DEPARTING));
        FlightWatchNotifications.watch(context, fetch("W62217", FlightAction.DEPARTING));
        // These edits move FR2341 from boarding to closed and give W62217 a new estimate and a new
        // gate, as the assertions below expect.
        portal.replace("\"BOARDING\"", "\"CLOSED\"");
        portal.replace("\"09:55\"", "\"10:20\"");
        portal.replace("\"porte_vista\": \"12\"", "\"porte_vista\": \"14\"");
        List<Notification> posted = check();

        // W62217's new estimate and its new gate are both still shown, and each opens its own flight.
        assertEquals(3, posted.size());
        assertEquals("W62217", ((Flight) opened(withText(posted, "The delay changed")).getSerializableExtra("flight")).getFlightNumber());
        assertEquals("14", ((Flight) opened(withText(posted, "New gate for flight W62217")).getSerializableExtra("flight")).getGate());
        Notification notification = withText(posted, "Gate closed");
        // The title comes from the flight's number and its destination name.
        assertEquals("Flight FR2341 to MÁLAGA-COSTA DEL SOL", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gate closed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The big text names both the old status and the new one.
        assertEquals("Flight FR2341 to MÁLAGA-COSTA DEL SOL was boarding and now has its gate closed.", bigText(notification));
        Intent opened = opened(notification);
        assertEquals(FlightDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("FR2341", ((Flight) opened.getSerializableExtra("flight")).getFlightNumber());
        assertEquals(FlightStatus.CLOSED, ((Flight) opened.getSerializableExtra("flight")).getFlightStatus());
        // After the check, the watched store holds the flight with its new status.
        assertEquals(FlightStatus.CLOSED, Arrays.stream(FlightWatchNotifications.getWatchedFlights(context))
                .filter(flight -> flight.getFlightNumber().equals("FR2341")).findFirst().get().getFlightStatus());

        // The stored flight is the new one, so the next check finds nothing to tell.
        context.getSystemService(NotificationManager.class).cancelAll();
        // cancelAll has emptied the shadow's list, so this count reflects only this second check.
        assertEquals(0, check().size());
    }

    @Test
    public void turnOffAllEmptiesTheWatchedScreen() throws Exception {
        FlightWatchNotifications.watch(context, fetch("FR2341", FlightAction.DEPARTING));
        FlightWatchNotifications.watch(context, fetch("PC1811", FlightAction.ARRIVING));
        MainActivity activity = watchedScreen();
        RecyclerView list = activity.findViewById(R.id.recyclerview_primary);
        // Both watched flights, one departing and one arriving, must appear before the menu is
        // used.
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        shadowOf(activity).clickMenuItem(R.id.action_turn_off_notifications);
        assertEquals(0, FlightWatchNotifications.getWatchedFlights(context).length);
        // With nothing watched, the one remaining row shows the empty-list message.
        assertEquals("You are not watching any flight", text(row(list, 0), R.id.text_status));
    }

    @Test
    public void watchedScreenKeepsItsFlightsThroughFailedFetches() throws Exception {
        FlightWatchNotifications.watch(context, fetch("FR2341", FlightAction.DEPARTING));
        FlightWatchNotifications.watch(context, fetch("PC1811", FlightAction.ARRIVING));
        // The portal's answer no longer contains FR2341, so only PC1811 can be listed, which the
        // wait for one row below checks.
        portal.replace("FR2341", "FR2343");
        MainActivity activity = watchedScreen();
        RecyclerView list = activity.findViewById(R.id.recyclerview_primary);
        WatchedFlightsFragment screen = (WatchedFlightsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_container);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The fetches begun so far are done and shown.
        CountDownLatch fetched = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time and in order, so the latch counts down
        // only after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        waitFor(() -> fetched.getCount() == 0);

        // A flight left out of one answer is fetched again by the next.
        portal.replace("FR2343", "FR2341");
        // Restoring the number brings the flight back after a refresh, so a failed fetch on this
        // screen leaves the flight watched.
        screen.onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // An unreachable portal keeps the list and says so.
        portal.stop();
        // With the server stopped the fetch fails; the screen shows a toast and keeps both rows.
        screen.onRefresh();
        waitFor(() -> context.getString(R.string.data_load_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void flightNoLongerListedIsUnwatched() throws Exception {
        Flight flight = fetch("FR2341", FlightAction.DEPARTING);
        FlightWatchNotifications.watch(context, flight);
        // Unlike the watched screen's refresh, a background check that gets an answer without this
        // flight drops it from the watched set.
        portal.replace("FR2341", "FR2343");
        List<Notification> posted = check();

        assertFalse(FlightWatchNotifications.isWatched(context, flight));
        assertEquals("No longer watched", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The removal notification opens the main activity, not a flight detail.
        assertEquals(MainActivity.class.getName(), opened(posted.get(0)).getComponent().getClassName());
    }

    private static Flight flight(FlightAction action, FlightStatus status, String estimated, String gate) {
        Flight flight = new Flight();
        flight.setFlightNumber("FR2341");
        flight.setAirportIata("AGP");
        flight.setFlightAction(action);
        flight.setFlightStatus(status);
        // All times fall on one fixed day, with the planned time at 10:00, so an estimate given as
        // a clock time turns directly into minutes of difference.
        flight.setPlannedDateTime(new DateTime(2026, 12, 17, 10, 0));
        // A null estimate leaves the flight with no estimated time at all.
        flight.setEstimatedDateTime(estimated == null ? null : new DateTime("2026-12-17T" + estimated));
        flight.setGate(gate);
        return flight;
    }

    @Test
    public void updateTextsFollowTheChange() {
        assertEquals("Flight FR2341 to MÁLAGA-COSTA DEL SOL was checking in and is now boarding.", bigText(FlightNotifications.createFlightUpdateNotification(context,
                flight(FlightAction.DEPARTING, FlightStatus.CHECKIN, null, "4"), flight(FlightAction.DEPARTING, FlightStatus.BOARDING, null, "4"))));

        // With both estimates measured against the planned 10:00, 10:15 means 15 minutes late and
        // 10:25 means 25, which matches the expected text.
        Notification delayChanged = FlightNotifications.createFlightUpdateNotification(context,
                flight(FlightAction.DEPARTING, FlightStatus.DELAYED, "10:15", "4"), flight(FlightAction.DEPARTING, FlightStatus.DELAYED, "10:25", "4"));
        assertEquals("The delay changed", delayChanged.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Flight FR2341 to MÁLAGA-COSTA DEL SOL has a new delay. The delay went from 15 to 25 minutes: departure expected at 10:25.", bigText(delayChanged));

        // For an arrival, an estimate of 09:50 against the planned 10:00 is 10 minutes early; only
        // the end of the text is checked.
        assertTrue(bigText(FlightNotifications.createFlightUpdateNotification(context,
                flight(FlightAction.ARRIVING, FlightStatus.NORMAL, null, null), flight(FlightAction.ARRIVING, FlightStatus.NORMAL, "09:50", null)))
                .endsWith(" It is 10 minutes early: expected at 09:50."));
    }

    @Test
    public void gateChangeOnlyForDeparturesWithANewGate() {
        // An arrival throws IllegalStateException even when its gate changes.
        assertThrows(IllegalStateException.class, () -> FlightNotifications.createGateChangedNotification(context,
                flight(FlightAction.ARRIVING, FlightStatus.NORMAL, null, "4"), flight(FlightAction.ARRIVING, FlightStatus.NORMAL, null, "6")));
        // A departure whose gate stays the same also throws.
        assertThrows(IllegalStateException.class, () -> FlightNotifications.createGateChangedNotification(context,
                flight(FlightAction.DEPARTING, FlightStatus.NORMAL, null, "4"), flight(FlightAction.DEPARTING, FlightStatus.NORMAL, null, "4")));
        assertEquals("Flight FR2341 moved from gate 4 to gate 6.", bigText(FlightNotifications.createGateChangedNotification(context,
                flight(FlightAction.DEPARTING, FlightStatus.NORMAL, null, "4"), flight(FlightAction.DEPARTING, FlightStatus.NORMAL, null, "6"))));
    }

    @Test
    public void scheduleSetsTheWindowAndStartKeepsIt() {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // One job is already pending before the test schedules anything.
        assertEquals(1, jobScheduler.getAllPendingJobs().size());
        // The arguments are in minutes: 10 and 20 become 600000 and 1200000 milliseconds in the
        // assertions below.
        NotificationScheduler.schedule(context, 10, 20);
        // Calling start after schedule neither adds a second job nor replaces the window that
        // schedule set.
        NotificationScheduler.start(context);

        JobInfo job = jobScheduler.getAllPendingJobs().get(0);
        assertEquals(1, jobScheduler.getAllPendingJobs().size());
        assertEquals(10 * 60 * 1000, job.getMinLatencyMillis());
        assertEquals(20 * 60 * 1000, job.getMaxExecutionDelayMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals(NotificationScheduler.class.getName(), job.getService().getClassName());
    }
}
