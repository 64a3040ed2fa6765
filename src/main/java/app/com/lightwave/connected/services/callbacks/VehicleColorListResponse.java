/*
 * Turns each object of the JSON array body into a VehicleColor. Color, ImageName and ImageUrl are
 * all required, so one missing key fails the whole list.
 */
package app.com.lightwave.connected.services.callbacks;

import app.com.lightwave.connected.models.VehicleColor;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleColorListResponse extends ListResponse<VehicleColor> {

    @Override
    protected VehicleColor read(JSONObject json) throws JSONException {
        VehicleColor color = new VehicleColor();
        color.setColor(json.getString("Color"));
        color.setImageName(json.getString("ImageName"));
        color.setImageUrl(json.getString("ImageUrl"));
        return color;
    }
}
