/*
 * Body for the model list: the chosen make and year under Make and Year. A null field leaves its
 * key out of the body.
 */
package app.com.lightwave.connected.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleModelQuery extends BaseQuery {

    private String make;
    private String year;

    public void setMake(String make) {
        this.make = make;
    }

    public void setYear(String year) {
        this.year = year;
    }

    @Override
    protected void fill(JSONObject json) throws JSONException {
        json.put("Make", make);
        json.put("Year", year);
    }
}
