/*
 * Binds an array of flights to RecyclerView rows, or to a single placeholder row when there is
 * nothing to show. setFlights stores the array and triggers a full rebind. getItemCount and
 * getItemViewType then pick one of three view types: 400 for no flights, 404 for none after
 * filtering, and 200 for flight rows. onCreateViewHolder inflates the matching layout and
 * onBindViewHolder fills it. Flight rows forward taps to the FlightClickListener given at
 * construction, and placeholder text is either a fixed filter message or the resource id the owner
 * passes in.
 */
package net.dalrara.flybsca;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalrara.flybsca.api.Flight;
import net.dalrara.flybsca.api.FlightStatus;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class FlightListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final FlightClickListener<Flight> clickListener;
    /**
     * String resource shown in the placeholder for the 400 case; each owning screen supplies its
     * own message.
     */
    private final int placeholderTextRes;
    /**
     * List copy of flights, filled in setFlights; only its size is read, to tell the 404 case
     * apart.
     */
    private List<Flight> flightList;
    /**
     * Array the rows are bound from; it is null until setFlights is first called, which the count
     * and type checks treat as no flights.
     */
    private Flight[] flights;

    FlightListAdapter(Context context, FlightClickListener<Flight> clickListener, int placeholderTextRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.placeholderTextRes = placeholderTextRes;
    }

    private void onItemClick(Flight flight, View view) {
        clickListener.onFlightClick(view, flight);
    }

    @Override
    public int getItemCount() {
        // The null test comes first, so flightList, which is set together with flights, is never
        // read while unset. Any empty case yields exactly one row so the placeholder can appear: 5
        // flights give 5 rows, 0 flights give 1.
        if (flights == null || flights.length == 0 || flightList.size() == 0) return 1;
        return flights.length;
    }

    @Override
    public int getItemViewType(int position) {
        // The position is not used, so every row gets the same type and a placeholder never mixes
        // with flight rows.
        if (flights == null || flights.length == 0) {
            return 400; //No flights at all
        }
        if (flightList.size() == 0) {
            return 404; // no flights for certain filter
        }

        return 200; // normal flightlist
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Any holder that is not a flight row is a placeholder; its stored type chooses between
        // the fixed filter message and the owner's message.
        if (!(viewHolder instanceof FlightViewHolder)) {
            PlaceholderViewHolder placeholderHolder = (PlaceholderViewHolder) viewHolder;
            //is placeholder
            if (placeholderHolder.getViewType() == 404) {
                placeholderHolder.messageText.setText(R.string.placeholder_no_flights_match_filter);
            } else {
                placeholderHolder.messageText.setText(placeholderTextRes);
            }
            return;
        }
        FlightViewHolder flightHolder = (FlightViewHolder) viewHolder;
        // Rows index straight into the flights array, so position i binds flights[i].
        final Flight flight = flights[i];

        // Show name destination, or airport name
        if (flight.getDestinationAirport() != null) {
            flightHolder.destinationText.setText(flight.getDestinationAirport().getName());
        } else {
            flightHolder.destinationText.setText(flight.getDestination());
        }

        // Show HH:mm format of time
        DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("HH:mm");
        flightHolder.plannedTimeText.setText(dateTimeFormat.print(flight.getPlannedDateTime()));
        // Both branches set visibility explicitly because holders are recycled; otherwise a row
        // that once showed an estimate would keep it visible. With planned 14:05 and estimated
        // 14:05 the estimate is hidden; with an estimate of 14:20 it is shown next to the planned
        // time.
        if (flight.getEstimatedDateTime() != null) {
            flightHolder.estimatedTimeText.setText(dateTimeFormat.print(flight.getEstimatedDateTime()));
            // Show estimated time only if non-equal to planned time
            if (flight.getEstimatedDateTime().equals(flight.getPlannedDateTime())) {
                flightHolder.estimatedTimeText.setVisibility(View.GONE);
            } else {
                flightHolder.estimatedTimeText.setVisibility(View.VISIBLE);
            }
        } else {
            flightHolder.estimatedTimeText.setVisibility(View.GONE);
        }

        // Clear status-text if normal
        if (flight.getFlightStatus() == FlightStatus.NORMAL) {
            flightHolder.statusText.setText("");
        } else {
            // Uppercased with the device's default locale.
            flightHolder.statusText.setText(flight.getLocalizedFlightStatus(context).toUpperCase());
        }

        flightHolder.companyText.setText(flight.getAirline().getName());
        flightHolder.companyTagContainer.setBackgroundResource(flight.getAirline().getTagDrawable());
        flightHolder.flightNumberText.setText(flight.getFlightNumber());

        // Only terminal 1 gets its own image; every other value shows the terminal 2 image.
        if(flight.getTerminal() == 1){
            flightHolder.terminalImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.terminal1));
        }else{
            flightHolder.terminalImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.terminal2));
        }


        // Show gate, or baggage belt if available, otherwise hide
        if (flight.getGate() != null && !flight.getGate().isEmpty()) {
            flightHolder.gateText.setVisibility(View.VISIBLE);
            flightHolder.gateText.setText(context.getString(R.string.detail_flight_gate_number,flight.getGate()));
        } else if (flight.getBelt() != null && !flight.getBelt().isEmpty()) {
            flightHolder.gateText.setVisibility(View.VISIBLE);
            flightHolder.gateText.setText(context.getString(R.string.detail_flight_baggage_belt,flight.getBelt()));
        } else {
            flightHolder.gateText.setVisibility(View.GONE);
        }


        // The lambda captures this bind's flight, so a recycled row reports the flight it
        // currently shows.
        viewHolder.itemView.setOnClickListener(view -> onItemClick(flight, view));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Both placeholder types share one layout; the type is stored in the holder so binding can
        // choose the message.
        if (viewType == 400) {
            //no flights at all
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_placeholders, parent, false);
            return new PlaceholderViewHolder(view, 400);
        }

        if (viewType == 404) {
            //no flights matching filter
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_placeholders, parent, false);
            return new PlaceholderViewHolder(view, 404);
        }

        //normal flight
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_flight, parent, false);
        return new FlightViewHolder(view);

    }

    /**
     * The array and the list are replaced together, and notifyDataSetChanged rebinds every row
     * with no per-item change tracking.
     */
    void setFlights(Flight[] flights) {
        this.flights = flights;
        this.flightList = new ArrayList<>();
        this.flightList.addAll(Arrays.asList(flights));
        notifyDataSetChanged();
    }

    /**
     * Show a message if there are no flights left, or if the list is empty
     */
    private static class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        final TextView messageText;
        private final int placeholderType;

        /**
         * messageText is looked up once here and reused on every bind.
         */
        PlaceholderViewHolder(View view, int placeholderType) {
            super(view);
            messageText = view.findViewById(R.id.text_status);
            this.placeholderType = placeholderType;
        }

        public int getViewType() {
            return placeholderType;
        }
    }

    /**
     * ViewHolder for a single flight
     */
    static class FlightViewHolder extends RecyclerView.ViewHolder {
        final TextView destinationText;
        final TextView plannedTimeText;
        final TextView estimatedTimeText;
        final TextView companyText;
        final LinearLayout companyTagContainer;
        final ImageView terminalImage;
        final TextView flightNumberText;
        final TextView statusText;
        final TextView gateText;

        /**
         * Looks up every child view once per inflated row, so binding does not repeat
         * findViewById.
         */
        FlightViewHolder(View view) {
            super(view);

            destinationText = view.findViewById(R.id.text_destination);
            plannedTimeText = view.findViewById(R.id.text_planned_datetime);
            estimatedTimeText = view.findViewById(R.id.text_datetime_estimated_departure);
            companyText = view.findViewById(R.id.text_company);
            companyTagContainer = view.findViewById(R.id.container_company_tag);
            terminalImage = view.findViewById(R.id.image_terminal);
            flightNumberText = view.findViewById(R.id.text_flightnumber);
            statusText = view.findViewById(R.id.text_status);
            gateText = view.findViewById(R.id.text_gate);

        }
    }
}
