package app.com.lightwave.connected.models;

import java.io.Serializable;

/**
 * A make of the vehicle list service for one model year.
 */
public class VehicleMake implements Serializable {

    private String make;
    private String year;

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
