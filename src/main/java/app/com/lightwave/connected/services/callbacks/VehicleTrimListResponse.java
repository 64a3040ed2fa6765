package app.com.lightwave.connected.services.callbacks;

import app.com.lightwave.connected.models.VehicleTrim;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleTrimListResponse extends BaseResponse<List<VehicleTrim>> {

    @Override
    protected List<VehicleTrim> parse(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        List<VehicleTrim> trims = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            VehicleTrim trim = new VehicleTrim();
            trim.setTrim(json.getString("Trim"));
            trim.setModel(json.getString("Model"));
            trim.setMake(json.getString("Make"));
            trim.setYear(json.getString("Year"));
            trim.setVehicleId(json.getString("VehicleId"));
            trims.add(trim);
        }
        return trims;
    }
}
