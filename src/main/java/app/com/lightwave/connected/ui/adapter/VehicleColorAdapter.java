/*
 * Feeds a state-saving pager one VehicleColorFragment per VehicleColor. It also tells the pager
 * where each existing page belongs after the colour list changes.
 */
package app.com.lightwave.connected.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import app.com.lightwave.connected.models.VehicleColor;
import app.com.lightwave.connected.ui.fragment.VehicleColorFragment;

import java.util.List;

public class VehicleColorAdapter extends FragmentStatePagerAdapter {
    private List<VehicleColor> colors;

    public VehicleColorAdapter(List<VehicleColor> colors, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.colors = colors;
    }
    @Override
    public Fragment getItem(int i) {
        return VehicleColorFragment.newInstance(colors.get(i).getColor());
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Pages are matched to the list by colour value. A fragment whose colour is still present
        // moves to that index, and one whose colour is gone returns POSITION_NONE so the pager
        // drops it.
        String color = ((VehicleColorFragment)object).getVehicleColor();
        for (int index = 0; index < colors.size(); index++) {
            if (colors.get(index).getColor().equals(color)) {
                return index;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return colors != null ? colors.size() : 0;
    }

    /**
     * Set vehicle colors
     * @param colors Updated vehicle colors.
     */
    public void setVehicleColors(List<VehicleColor> colors) {
        // This only replaces the list; the pager re-reads the count and positions after
        // notifyDataSetChanged is called.
        this.colors = colors;
    }
}
