/*
 * Builds the colour-list body from one trim's make, model, trim, year and vehicle id, each sent as
 * a string under the service's key. Any setter left uncalled leaves its key out, because
 * JSONObject.put with a null value removes the entry.
 */
package app.com.lightwave.connected.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleColorQuery extends BaseQuery {

    private String make;
    private String model;
    private String trim;
    private String year;
    private String vehicleId;

    public void setMake(String make) {
        this.make = make;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setTrim(String trim) {
        this.trim = trim;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    @Override
    protected void fill(JSONObject json) throws JSONException {
        json.put("Make", make);
        json.put("Model", model);
        json.put("Trim", trim);
        json.put("Year", year);
        json.put("VehicleId", vehicleId);
    }
}
