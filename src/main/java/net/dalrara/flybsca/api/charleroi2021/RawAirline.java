/*
 * Gson target for an airline object in the flight feed, holding its IATA code, oaci code and
 * label; @Keep stops shrinking from removing the fields.
 */
package net.dalrara.flybsca.api.charleroi2021;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RawAirline {

    @SerializedName("iata")
    private String iata;

    @SerializedName("oaci")
    private String oaci;

    @SerializedName("label")
    private String label;

    public String getIata() {
        return iata;
    }

    public String getLabel() {
        return label;
    }

    public String getOaci() {
        return oaci;
    }
}
