package app.com.lightwave.connected.services.callbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of a web service: its HTTP code, its body as JSON, and the data read from it.
 */
public interface IResponse<T> {
    int getResponseCode();

    T getData();

    JSONObject getJsonData();

    void setResult(int responseCode, String body) throws JSONException;
}
