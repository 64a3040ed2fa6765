/*
 * Body for the trim list: make, model and model year. The model year is sent under the key Year,
 * not ModelYear. A null field leaves its key out.
 */
package app.com.lightwave.connected.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleTrimQuery extends BaseQuery {

    private String make;
    private String model;
    private String modelYear;

    public void setMake(String make) {
        this.make = make;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModelYear(String modelYear) {
        this.modelYear = modelYear;
    }

    @Override
    protected void fill(JSONObject json) throws JSONException {
        json.put("Make", make);
        json.put("Model", model);
        json.put("Year", modelYear);
    }
}
