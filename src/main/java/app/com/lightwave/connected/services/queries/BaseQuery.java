package app.com.lightwave.connected.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request body for the web services: queryJson gives the fields, by the names the services use.
 */
public abstract class BaseQuery {

    public JSONObject queryJson() {
        JSONObject json = new JSONObject();
        try {
            fill(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    protected abstract void fill(JSONObject json) throws JSONException;
}
