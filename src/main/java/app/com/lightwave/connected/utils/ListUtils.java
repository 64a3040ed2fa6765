package app.com.lightwave.connected.utils;

import app.com.lightwave.connected.models.VehicleMake;
import app.com.lightwave.connected.models.VehicleModel;

import java.util.List;

public class ListUtils {

    /**
     * The "--" entry put first in a picker's list carries no year, make or model; it takes them
     * from the next entry, so that choosing it still asks the service for the same year and make.
     */
    public static void adjustPickerFields(List<? extends VehicleMake> list) {
        if (list.size() < 2) {
            return;
        }
        VehicleMake first = list.get(0);
        VehicleMake next = list.get(1);
        first.setYear(next.getYear());
        if (first instanceof VehicleModel) {
            first.setMake(next.getMake());
        }
    }
}
