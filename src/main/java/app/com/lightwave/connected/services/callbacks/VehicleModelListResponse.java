/*
 * Builds one VehicleModel for each array object and fills the inherited make and year too. Model,
 * Make and Year are all required.
 */
package app.com.lightwave.connected.services.callbacks;

import app.com.lightwave.connected.models.VehicleModel;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleModelListResponse extends ListResponse<VehicleModel> {

    @Override
    protected VehicleModel read(JSONObject json) throws JSONException {
        VehicleModel model = new VehicleModel();
        model.setModel(json.getString("Model"));
        model.setMake(json.getString("Make"));
        model.setYear(json.getString("Year"));
        return model;
    }
}
