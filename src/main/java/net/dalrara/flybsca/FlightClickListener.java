/*
 * Callback that reports a tapped list item together with its view.
 */
package net.dalrara.flybsca;

import android.view.View;

public interface FlightClickListener<T> {
    void onFlightClick(View view, T item);
}
