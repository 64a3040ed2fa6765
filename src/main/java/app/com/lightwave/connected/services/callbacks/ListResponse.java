package app.com.lightwave.connected.services.callbacks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An answer whose body is a JSON array; subclasses read one item from each object.
 */
public abstract class ListResponse<T> extends BaseResponse<List<T>> {

    protected abstract T read(JSONObject json) throws JSONException;

    @Override
    protected List<T> parse(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        List<T> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(read(array.getJSONObject(i)));
        }
        return items;
    }
}
