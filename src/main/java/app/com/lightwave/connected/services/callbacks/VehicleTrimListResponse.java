/*
 * Builds one VehicleTrim for each array object, with the full chain of make, model and year plus
 * its VehicleId. Every key is required, and any missing key fails the list.
 */
package app.com.lightwave.connected.services.callbacks;

import app.com.lightwave.connected.models.VehicleTrim;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleTrimListResponse extends ListResponse<VehicleTrim> {

    @Override
    protected VehicleTrim read(JSONObject json) throws JSONException {
        VehicleTrim trim = new VehicleTrim();
        trim.setTrim(json.getString("Trim"));
        trim.setModel(json.getString("Model"));
        trim.setMake(json.getString("Make"));
        trim.setYear(json.getString("Year"));
        trim.setVehicleId(json.getString("VehicleId"));
        return trim;
    }
}
