/*
 * Runs a repeating JobScheduler job that re-fetches each watched flight off the main thread and
 * posts notifications when its status, estimate or departure gate changes. start enqueues the
 * first check only when none is pending, and schedule stores the job's window in its extras. When
 * CheckTask ends, onPostExecute finishes the current job and schedules the next one from those
 * extras, so the first window carries over to every later run. Each successful fetch overwrites
 * the stored flight, so the next check compares against it.
 */
package net.dalrara.flybsca.scheduler;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PersistableBundle;

import java.io.FileNotFoundException;
import java.util.Objects;

import net.dalrara.flybsca.api.ApiResponse;
import net.dalrara.flybsca.api.CharleroiAirportAPI;
import net.dalrara.flybsca.api.Flight;
import net.dalrara.flybsca.api.FlightAction;
import net.dalrara.flybsca.notifications.FlightNotifications;
import net.dalrara.flybsca.notifications.FlightWatchNotifications;

/**
 * Checks the watched flights against the airport portal in a JobScheduler job, and notifies on
 * their changes. Each check sets the next one with the same window.
 */
public class NotificationScheduler extends JobService {

    /**
     * One id for every check: scheduling again with it replaces the pending job rather than adding
     * a second one.
     */
    private static final int JOB_ID = 1;

    /**
     * Makes sure that a check is pending once the app's process starts.
     */
    public static void start(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Returns early so that starting the process again does not push back a check that is
        // already waiting.
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID) return;
        }
        schedule(context, 3, 5);
    }

    /**
     * Sets the next check to run between min and max minutes from now, with a network.
     */
    public static void schedule(Context context, int min, int max) {
        PersistableBundle window = new PersistableBundle();
        window.putInt("min", min);
        window.putInt("max", max);
        // Minutes become milliseconds in long arithmetic: min 3 gives a latency of 180000 ms and
        // max 5 a deadline of 300000 ms.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, NotificationScheduler.class))
                .setMinimumLatency(min * 60 * 1000L)
                .setOverrideDeadline(max * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(window)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new CheckTask(this, params).execute();
        // True tells JobScheduler that the work goes on in CheckTask, which must end it with
        // jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks JobScheduler to reschedule a job that it stops before CheckTask finishes.
        return true;
    }

    private static class CheckTask extends AsyncTask<Void, Void, Void> {

        private final NotificationScheduler service;
        private final JobParameters params;

        CheckTask(NotificationScheduler service, JobParameters params) {
            this.service = service;
            this.params = params;
        }

        /**
         * A flight the portal no longer lists is unwatched; any other failure leaves it as it was.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Flight oldFlight : FlightWatchNotifications.getWatchedFlights(service)) {
                ApiResponse<Flight> response = CharleroiAirportAPI.getInstance().getFlight(oldFlight.getFlightNumber(), oldFlight.getAirportIata(), oldFlight.getFlightAction());
                // Notifications are keyed by this id plus a tag, so a later notice for the same
                // flight number replaces the earlier one.
                int id = oldFlight.getFlightNumber().hashCode();
                if (response.isSuccesful()) {
                    Flight newFlight = response.getData();
                    // Objects.equals lets either estimate be null, so an estimate that appears or
                    // disappears also counts as a change.
                    if (oldFlight.getFlightStatus() != newFlight.getFlightStatus()
                            || !Objects.equals(oldFlight.getEstimatedDateTime(), newFlight.getEstimatedDateTime())) {
                        notificationManager.notify("update", id, FlightNotifications.createFlightUpdateNotification(service, oldFlight, newFlight));
                    }
                    // Only departures with both gates known are compared, so a gate that is
                    // assigned for the first time raises no gate notice.
                    if (newFlight.getFlightAction() == FlightAction.DEPARTING && oldFlight.getGate() != null
                            && newFlight.getGate() != null && !oldFlight.getGate().equals(newFlight.getGate())) {
                        notificationManager.notify("gate", id, FlightNotifications.createGateChangedNotification(service, oldFlight, newFlight));
                    }
                    // Stored under the same number-and-direction key, the fresh flight becomes the
                    // baseline for the next check.
                    FlightWatchNotifications.watch(service, newFlight);
                } else if (response.getException() instanceof FileNotFoundException) {
                    // The API reports a flight it no longer lists with FileNotFoundException;
                    // other failures fall through and keep the flight for the next check.
                    FlightWatchNotifications.unwatch(service, oldFlight);
                    notificationManager.notify(id, FlightNotifications.createUnwatchedNotification(service, oldFlight));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // False because the next run is scheduled explicitly just below, not by JobScheduler's
            // retry.
            service.jobFinished(params, false);
            schedule(service, params.getExtras().getInt("min"), params.getExtras().getInt("max"));
        }
    }
}
