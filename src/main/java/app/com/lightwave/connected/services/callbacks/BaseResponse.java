package app.com.lightwave.connected.services.callbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the code and the JSON object of an answer; subclasses read their data from the body.
 */
public abstract class BaseResponse<T> implements IResponse<T> {

    private int responseCode;
    private JSONObject jsonData;
    private T data;

    protected abstract T parse(String body) throws JSONException;

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public JSONObject getJsonData() {
        return jsonData;
    }

    @Override
    public void setResult(int responseCode, String body) throws JSONException {
        this.responseCode = responseCode;
        jsonData = body.trim().startsWith("{") ? new JSONObject(body) : null;
        data = parse(body);
    }
}
