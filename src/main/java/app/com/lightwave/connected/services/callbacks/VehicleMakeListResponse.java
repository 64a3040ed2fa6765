package app.com.lightwave.connected.services.callbacks;

import app.com.lightwave.connected.models.VehicleMake;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleMakeListResponse extends BaseResponse<List<VehicleMake>> {

    @Override
    protected List<VehicleMake> parse(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        List<VehicleMake> makes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            VehicleMake make = new VehicleMake();
            make.setMake(json.getString("Make"));
            make.setYear(json.getString("Year"));
            makes.add(make);
        }
        return makes;
    }
}
