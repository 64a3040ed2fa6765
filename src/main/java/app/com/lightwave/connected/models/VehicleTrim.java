package app.com.lightwave.connected.models;

/**
 * A trim of one model; vehicleId names the vehicle whose colours the service lists.
 */
public class VehicleTrim extends VehicleModel {

    private String trim;
    private String vehicleId;

    public String getTrim() {
        return trim;
    }

    public void setTrim(String trim) {
        this.trim = trim;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }
}
