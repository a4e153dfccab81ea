/*
 * Gson target for the whole feed reply: the flight list under "Object" and a "Success" flag, each
 * null when absent.
 */
package net.dalrara.flybsca.api.charleroi2021;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class RawResponse {

    @SerializedName("Object")
    private List<RawFlight> data;

    @SerializedName("Success")
    private Boolean success;

    public List<RawFlight> getData() {
        return data;
    }

    public Boolean getSuccess() {
        return success;
    }
}
