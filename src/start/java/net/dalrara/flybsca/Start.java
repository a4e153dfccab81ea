package net.dalrara.flybsca;

import static net.dalrara.flybsca.PortalRule.row;
import static net.dalrara.flybsca.PortalRule.text;
import static net.dalrara.flybsca.PortalRule.waitFor;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import portal.PortalStandIn;

/**
 * Starts the app in its host, Robolectric: the manifest's Launcher application and MainActivity,
 * against the portal stand-in on its default data, and prints the departures that it shows. The
 * README's start command runs it; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        PortalStandIn portal = new PortalStandIn(PortalStandIn.DEFAULT_DATA);
        System.setProperty("airport.portal", portal.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_primary);
        waitFor(() -> list.getAdapter().getItemViewType(0) != 400);

        System.out.println(activity.getTitle() + ": " + activity.getString(R.string.action_departures));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            StringBuilder line = new StringBuilder();
            for (int id : new int[]{R.id.text_planned_datetime, R.id.text_datetime_estimated_departure, R.id.text_destination,
                    R.id.text_company, R.id.text_flightnumber, R.id.text_status, R.id.text_gate}) {
                if (text(row, id) != null && !text(row, id).isEmpty()) line.append(text(row, id)).append("  ");
            }
            System.out.println(line.toString().trim());
        }
        portal.stop();
    }
}
