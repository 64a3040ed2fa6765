package app.com.lightwave.connected.models;

/**
 * A model of one make and year.
 */
public class VehicleModel extends VehicleMake {

    private String model;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
