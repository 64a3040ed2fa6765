/*
 * Turns each array object into a VehicleMake from its Make and Year keys. A missing key throws a
 * JSONException and fails the whole list.
 */
package app.com.lightwave.connected.services.callbacks;

import app.com.lightwave.connected.models.VehicleMake;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleMakeListResponse extends ListResponse<VehicleMake> {

    @Override
    protected VehicleMake read(JSONObject json) throws JSONException {
        VehicleMake make = new VehicleMake();
        make.setMake(json.getString("Make"));
        make.setYear(json.getString("Year"));
        return make;
    }
}
