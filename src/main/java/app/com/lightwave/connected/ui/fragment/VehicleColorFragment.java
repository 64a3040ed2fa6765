/*
 * Shows one plain view filled with a colour. newInstance stores the colour string in the
 * fragment's arguments, and onCreateView reads it back through getVehicleColor and parses it when
 * the view is built.
 */
package app.com.lightwave.connected.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the colour pager: a swatch of the colour ("#RRGGBB").
 */
public class VehicleColorFragment extends Fragment {

    public static VehicleColorFragment newInstance(String color) {
        VehicleColorFragment fragment = new VehicleColorFragment();
        Bundle arguments = new Bundle();
        // The colour goes in the arguments bundle, which the framework restores when it recreates
        // the fragment, so the swatch keeps its colour after recreation.
        arguments.putString("color", color);
        fragment.setArguments(arguments);
        return fragment;
    }

    public String getVehicleColor() {
        return getArguments().getString("color");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View swatch = new View(getActivity());
        swatch.setBackgroundColor(Color.parseColor(getVehicleColor()));
        return swatch;
    }
}
