package net.dalrara.flybsca;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import portal.PortalStandIn;

/**
 * Runs the portal stand-in on a copy of its default data for each test and points the app at it;
 * with the helpers that the screen tests share.
 */
public class PortalRule extends ExternalResource {

    private Path data;
    private PortalStandIn portal;

    @Override
    protected void before() throws IOException {
        data = Files.createTempFile("flights", ".json");
        Files.writeString(data, Files.readString(PortalStandIn.DEFAULT_DATA));
        portal = new PortalStandIn(data);
        System.setProperty("airport.portal", portal.url());
    }

    @Override
    protected void after() {
        portal.stop();
        System.clearProperty("airport.portal");
    }

    /** Replaces target with replacement in the data that the next search reads. */
    public void replace(String target, String replacement) throws IOException {
        Files.writeString(data, Files.readString(data).replace(target, replacement));
    }

    public void stop() {
        portal.stop();
    }

    /** Runs the main looper until done holds, while the app's background work goes on. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The row at position, laid out. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a view, or null when it is not shown. */
    public static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
    }

    public static String snackbar(Activity activity) {
        return text(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
    }
}
