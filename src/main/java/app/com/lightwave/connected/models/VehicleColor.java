package app.com.lightwave.connected.models;

import java.io.Serializable;

/**
 * A colour of one vehicle: its swatch ("#RRGGBB"), its name and the picture of the vehicle in it.
 */
public class VehicleColor implements Serializable {

    private String color;
    private String imageName;
    private String imageUrl;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
