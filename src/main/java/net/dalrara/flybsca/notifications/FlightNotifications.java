/*
 * Builds the Android notifications for flight updates: status changes with delay or early-arrival
 * changes, flights not on the watchlist, and gate changes of departures. Each public creator turns
 * old and new Flight data into a caption, a short collapsed message and a longer expanded detail,
 * all from string resources. It then registers the channel through createNotificationChannel and
 * hands the texts to buildNotification, which adds the shared styling and the tap action. Every
 * notification uses the one channel id in CHANNELID. Nothing here posts a notification; callers
 * receive the built Notification and must post it themselves.
 */
package net.dalrara.flybsca.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import net.dalrara.flybsca.FlightDetailActivity;
import net.dalrara.flybsca.MainActivity;
import net.dalrara.flybsca.R;
import net.dalrara.flybsca.api.Flight;
import net.dalrara.flybsca.api.FlightAction;
import net.dalrara.flybsca.api.FlightStatus;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Class to handle everything regarding the notifications for flight updates
 */
public class FlightNotifications {

    /**
     * Channel id used both when the channel is registered and when every notification is built, so
     * the two always agree. Android keeps user settings per channel id, so changing this value
     * creates a separate channel.
     */
    private static final String CHANNELID = "FlightUpdates";

    /**
     * Builds the notification with the common basics
     *
     * @param context  Context to use
     * @param channel  Notification channel to use
     * @param newFlight Flight object to pass along when actions for the notification are selected
     * @param caption  Message for the caption of the notification (only first line, no details)
     * @param message  Message for the notification
     * @param detail   Additional details
     * @return Notification object
     */
    private static Notification buildNotification(Context context, String channel, final Flight newFlight, String caption, String message, String detail) {
        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setVibrate(new long[]{0, 200, 200, 200, 200, 200})
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.flybsca_transparant).setContentTitle(caption)
                .setContentText(message);
        // Add expanded view
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // The expanded view shows the caption as title with the full detail text, while the
        // collapsed view shows the caption with the short message.
        bigTextStyle.setBigContentTitle(caption);
        bigTextStyle.bigText(detail);
        builder.setStyle(bigTextStyle);

        // Action when notification is tapped
        Intent resultIntent;
        // A tap opens the details of the given flight; createUnwatchedNotification passes null, so
        // its notifications open the main screen instead.
        if (newFlight != null) {
            resultIntent = FlightDetailActivity.createIntent(context, newFlight);
        } else {
            resultIntent = MainActivity.createIntent(context);
        }
        // The back stack is synthesized from the parents that the manifest declares for
        // MainActivity, followed by the target intent, so the target screen opens on top of that
        // stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Intents that match by Intent.filterEquals share one PendingIntent per request code, and
        // FLAG_UPDATE_CURRENT replaces its extras with the newest ones. A request code taken from
        // the flight gives each flight its own; the main screen's intents share request code 0.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                newFlight != null ? newFlight.getFlightNumber().hashCode() : 0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Combined with auto-cancel below, tapping both launches the stack and dismisses the
        // notification.
        builder.setContentIntent(resultPendingIntent);

        // Auto cancel the notification
        builder.setAutoCancel(true);

        // Led
        builder.setLights(0xff00ff00, 300, 100);

        // Sound
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        //Build the notification
        return builder.build();
    }

    /**
     * Creates the notification for changes in a flight
     *
     * @param context   Context to use
     * @param oldFlight Old flight data
     * @param newFlight New flight data
     * @return Notification object
     */
    public static Notification createFlightUpdateNotification(Context context, final Flight oldFlight, final Flight newFlight) {
        // The builder collects the expanded text: the caption, then a status sentence, then
        // optional delay and early sentences, each separated by a space.
        StringBuilder detail;
        // 24-hour hours and minutes, used for the estimated time in every delay and early
        // sentence, e.g. 14:05.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm");

        // Build destination
        String destination = newFlight.getDestination();
        // The resolved airport name is preferred over the raw destination string; without an
        // airport object the raw string is used as is.
        if (newFlight.getDestinationAirport() != null) {
            destination = newFlight.getDestinationAirport().getName();
        }

        // Caption
        String caption;
        // The wording ("from" for arrivals, "to" otherwise) is chosen by the old flight's action,
        // and the destination is shown upper-cased.
        if (oldFlight.getFlightAction() == FlightAction.ARRIVING) {
            caption = context.getString(R.string.notification_caption_flight_from, newFlight.getFlightNumber(), destination.toUpperCase());
        } else {
            caption = context.getString(R.string.notification_caption_flight_to, newFlight.getFlightNumber(), destination.toUpperCase());
        }

        // Message
        String message = "";
        // The detail starts as the caption plus a space, so the status phrases read as a
        // continuation of the caption.
        detail = new StringBuilder(caption);
        detail.append(" ");
        // Runs when the status changed, and also when the old status was DELAYED even though the
        // new one is the same, so a DELAYED to DELAYED update still gets its own message and
        // phrase from the switches below.
        if (oldFlight.getFlightStatus() != newFlight.getFlightStatus() || (oldFlight.getFlightStatus() == FlightStatus.DELAYED)) {
            // Adds the "was ..." phrase for the old status. Old statuses without a case here, such
            // as NORMAL, DEPARTED, LANDED or CANCELED, add no phrase.
            switch (oldFlight.getFlightStatus()) {
                case CHECKIN:
                    detail.append(context.getString(R.string.status_was_checking_in));
                    break;
                case BOARDING:
                    detail.append(context.getString(R.string.status_was_boarding));
                    break;
                case CLOSED:
                    detail.append(context.getString(R.string.status_was_closed));
                    break;
                case DELAYED:
                    // special case
                    if (newFlight.getFlightStatus() == FlightStatus.DELAYED) {
                        // For DELAYED to DELAYED this phrase is the whole status sentence; the
                        // second switch adds no detail text in that case.
                        detail.append(context.getString(R.string.status_now_delayed_change));
                    } else {
                        detail.append(context.getString(R.string.status_was_delayed));
                    }
                    break;
                case APPROACHING:
                    detail.append(context.getString(R.string.status_was_approaching));
                    break;
            }
            // The "and" connector joins the two phrases only when neither status is NORMAL and the
            // update is not DELAYED to DELAYED. For example, BOARDING to CLOSED gives caption,
            // "was boarding", "and", "now closed", then a period.
            if (oldFlight.getFlightStatus() != FlightStatus.NORMAL && newFlight.getFlightStatus() != FlightStatus.NORMAL)
                if (!(newFlight.getFlightStatus() == FlightStatus.DELAYED && oldFlight.getFlightStatus() == FlightStatus.DELAYED)) {
                    detail.append(" ").append(context.getString(R.string.status_and)).append(" ");
                }
            // Sets the short message and appends the "now ..." phrase for the new status. A new
            // status of NORMAL has no case, so the message stays empty and only the old-status
            // phrase remains.
            switch (newFlight.getFlightStatus()) {
                case CHECKIN:
                    message = context.getString(R.string.status_short_checking_in);
                    detail.append(context.getString(R.string.status_now_checking_in));
                    break;
                case BOARDING:
                    message = context.getString(R.string.status_short_boarding);
                    detail.append(context.getString(R.string.status_now_boarding));
                    break;
                case CLOSED:
                    message = context.getString(R.string.status_short_closed);
                    detail.append(context.getString(R.string.status_now_closed));
                    break;
                case DELAYED:
                    // special case
                    if (oldFlight.getFlightStatus() == FlightStatus.DELAYED) {
                        // Different message
                        message = context.getString(R.string.status_short_delayed_changed);
                    } else {
                        message = context.getString(R.string.status_short_delayed);
                        detail.append(context.getString(R.string.status_now_delayed));
                    }
                    break;
                case APPROACHING:
                    message = context.getString(R.string.status_short_approaching);
                    detail.append(context.getString(R.string.status_now_approaching));
                    break;
                case DEPARTED:
                    message = context.getString(R.string.status_short_departed);
                    detail.append(context.getString(R.string.status_now_departed));
                    break;
                case LANDED:
                    message = context.getString(R.string.status_short_landed);
                    detail.append(context.getString(R.string.status_now_landed));
                    break;
                case CANCELED:
                    message = context.getString(R.string.status_short_canceled);
                    detail.append(context.getString(R.string.status_now_canceled));
                    break;
            }
            // Ends the status sentence so that the delay and early sentences below start as
            // separate sentences.
            detail.append(".");
        } else if (newFlight.getFlightStatus() == FlightStatus.DELAYED) {
            // Status unchanged, only the estimate changed
            if (oldFlight.getFlightAction() == FlightAction.ARRIVING) {
                message = String.format(context.getString(R.string.status_estimate_arrival_changed_detail), fmt.print(newFlight.getEstimatedDateTime()));
            } else {
                message = String.format(context.getString(R.string.status_estimate_departure_changed_detail), fmt.print(newFlight.getEstimatedDateTime()));
            }
            detail = new StringBuilder(caption);
            detail.append(".");
        }
        // Delay sentences use arrival or departure wording by the old flight's action. A sentence
        // is added when both flights are delayed by different durations (old minutes, new minutes,
        // estimate) or when the flight has just become delayed (new minutes, estimate); a cleared
        // delay adds nothing. Example: a delay going from 15 to 25 minutes with estimate 14:40
        // formats 15, 25 and "14:40".
        if (oldFlight.getFlightAction() == FlightAction.ARRIVING) {
            if (oldFlight.isDelayed() && newFlight.isDelayed() && !oldFlight.getDelay().equals(newFlight.getDelay())) {
                // getStandardMinutes truncates to whole minutes, so delays that differ only in
                // seconds still pass the equals check and print the same number twice.
                detail.append(" ").append(String.format(context.getString(R.string.status_delay_arrival_change), oldFlight.getDelay().getStandardMinutes(), newFlight.getDelay().getStandardMinutes(), fmt.print(newFlight.getEstimatedDateTime())));
            } else if (!oldFlight.isDelayed() && newFlight.isDelayed()) {
                detail.append(" ").append(String.format(context.getString(R.string.status_delay_arrival_new), newFlight.getDelay().getStandardMinutes(), fmt.print(newFlight.getEstimatedDateTime())));
            }
        } else {
            if (oldFlight.isDelayed() && newFlight.isDelayed() && !oldFlight.getDelay().equals(newFlight.getDelay())) {
                detail.append(" ").append(String.format(context.getString(R.string.status_delay_departure_change), oldFlight.getDelay().getStandardMinutes(), newFlight.getDelay().getStandardMinutes(), fmt.print(newFlight.getEstimatedDateTime())));
            } else if (!oldFlight.isDelayed() && newFlight.isDelayed()) {
                detail.append(" ").append(String.format(context.getString(R.string.status_delay_departure_new), newFlight.getDelay().getStandardMinutes(), fmt.print(newFlight.getEstimatedDateTime())));

            }
        }
        // Early sentences follow the same two cases as the delays, but always use the arrival
        // wording, whatever the flight's action.
        if (oldFlight.isEarly() && newFlight.isEarly() && !oldFlight.getEarly().equals(newFlight.getEarly())) {
            detail.append(" ").append(String.format(context.getString(R.string.status_early_arrival_change), oldFlight.getEarly().getStandardMinutes(), newFlight.getEarly().getStandardMinutes(), fmt.print(newFlight.getEstimatedDateTime())));
        } else if (!oldFlight.isEarly() && newFlight.isEarly()) {
            detail.append(" ").append(String.format(context.getString(R.string.status_early_arrival_new), newFlight.getEarly().getStandardMinutes(), fmt.print(newFlight.getEstimatedDateTime())));
        }

        // Registering on every call ensures the channel exists before the notification is posted
        // on Android O and later; re-creating an existing channel does not reset settings the user
        // has changed.
        createNotificationChannel(context);
        // Passing newFlight makes a tap open the details of the flight in its updated state.
        return buildNotification(context, CHANNELID, newFlight, caption, message, detail.toString());

    }


    /**
     * Creates the notification for a flight that isn't in the watchlist
     *
     * @param context Context to use
     * @param flight  New flight data
     * @return Notification object
     */
    public static Notification createUnwatchedNotification(Context context, final Flight flight) {
        // Unlike the update case, the caption wording follows the flight's own action, and the
        // message and detail are fixed texts that do not depend on the flight's status.
        String caption;
        String message;
        String detail;

        // Build destination
        String destination = flight.getDestination();
        if (flight.getDestinationAirport() != null) {
            destination = flight.getDestinationAirport().getName();
        }


        // Caption
        if (flight.getFlightAction() == FlightAction.ARRIVING) {
            caption = context.getString(R.string.notification_caption_flight_from, flight.getFlightNumber(), destination.toUpperCase());
        } else {
            caption = context.getString(R.string.notification_caption_flight_to, flight.getFlightNumber(), destination.toUpperCase());
        }

        // Message
        message = context.getString(R.string.notification_unwatched_short);

        // Detail
        detail = context.getString(R.string.notification_unwatched_detail);

        createNotificationChannel(context);
        // The null flight makes a tap open the main screen and uses request code 0 for the
        // PendingIntent, so all these notifications share one tap intent.
        return buildNotification(context, CHANNELID, null, caption, message, detail);
    }

    /**
     * Creates the notification when the gate of a flight changes
     *
     * @param context   Context to use
     * @param oldFlight Old flight data
     * @param newFlight New flight data
     * @return Notification object
     */
    public static Notification createGateChangedNotification(Context context, Flight oldFlight, Flight newFlight) {
        String caption;
        String message;
        String detail;

        // Should only be called for departures
        if (oldFlight.getFlightAction() == FlightAction.ARRIVING || newFlight.getFlightAction() == FlightAction.ARRIVING || oldFlight.getGate().equals(newFlight.getGate())) {
            // Thrown when either flight is an arrival or the two gates are equal by equals, so
            // callers must detect the gate change before calling.
            throw new IllegalStateException("createGateChangedNotification should only be called when a gate change has occurred");
        }

        //Message
        message = String.format(context.getString(R.string.status_gate_changed_caption), oldFlight.getFlightNumber());
        // Build destination
        String destination = newFlight.getDestination();
        // Same destination choice as the other creators: the airport name when resolved, otherwise
        // the raw destination.
        if (newFlight.getDestinationAirport() != null) {
            destination = newFlight.getDestinationAirport().getName();
        }
        // Caption
        caption = context.getString(R.string.notification_caption_flight_to, newFlight.getFlightNumber(), destination.toUpperCase());
        // Detail
        detail = String.format(context.getString(R.string.status_gate_changed_message) + ".", oldFlight.getFlightNumber(), oldFlight.getGate(), newFlight.getGate());
        // The detail formats the flight number with the old gate and then the new gate, and a
        // period is appended to the resource text before formatting.
        createNotificationChannel(context);
        return buildNotification(context, CHANNELID, newFlight, caption, message, detail);
    }

    /**
     * Creates the notification channel for use with newer Android versions
     *
     * @param context Context to use
     */
    static private void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26 on; on older versions nothing is
        // registered, and the priority, sound, vibration and light settings on the builder apply
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.notification_channel_flight_updates);
            String description = context.getString(R.string.notification_channel_flight_updates_description);
            // High importance on the channel matches the PRIORITY_HIGH set on the builder, which
            // is what older versions use instead.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNELID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // If the system service is unavailable, registration is skipped without an error, and
            // the notification is still built.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

}
