/*
 * Gson target for a flight's airport object, giving its IATA code and label; @Keep stops shrinking
 * from removing it.
 */
package net.dalrara.flybsca.api.charleroi2021;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RawAirport {

    @SerializedName("label")
    private String label;

    @SerializedName("iata")
    private String iata;

    public String getIata() {
        return iata;
    }

    public String getLabel() {
        return label;
    }
}
