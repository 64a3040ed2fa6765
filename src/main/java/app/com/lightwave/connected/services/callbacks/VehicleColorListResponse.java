package app.com.lightwave.connected.services.callbacks;

import app.com.lightwave.connected.models.VehicleColor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleColorListResponse extends BaseResponse<List<VehicleColor>> {

    @Override
    protected List<VehicleColor> parse(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        List<VehicleColor> colors = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            VehicleColor color = new VehicleColor();
            color.setColor(json.getString("Color"));
            color.setImageName(json.getString("ImageName"));
            color.setImageUrl(json.getString("ImageUrl"));
            colors.add(color);
        }
        return colors;
    }
}
