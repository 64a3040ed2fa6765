package app.com.lightwave.connected.services.callbacks;

import app.com.lightwave.connected.models.VehicleModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleModelListResponse extends BaseResponse<List<VehicleModel>> {

    @Override
    protected List<VehicleModel> parse(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        List<VehicleModel> models = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            VehicleModel model = new VehicleModel();
            model.setModel(json.getString("Model"));
            model.setMake(json.getString("Make"));
            model.setYear(json.getString("Year"));
            models.add(model);
        }
        return models;
    }
}
