/*
 * Lets the user assign an auxiliary to a slot: a vertical pager chooses the auxiliary, and a
 * number picker chooses the vehicle command it sends. onCreate reads the existing AuxConfiguration
 * from the hosting AuxiliaryPickerActivity. onCreateView builds the two controls and, when a
 * configuration exists, moves them to its stored command and name. getAuxConfig then reads both
 * controls back into a new configuration for the same position.
 */
package app.com.lightwave.connected.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.AuxConfiguration;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.ui.activity.AuxiliaryPickerActivity;
import app.com.lightwave.connected.ui.adapter.AuxiliaryAdapter;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.Arrays;

public class AuxiliaryPickerFragment extends SmartControlFragment {

    private NumberPicker commandPicker;

    private VerticalViewPager viewPager;

    private AuxConfiguration config;

    /**
     * Label keys, matched to AuxiliaryAdapter.CONTENT by index, so the pager's page index selects
     * both the name and the label.
     */
    private String[] labels;
    /**
     * Raw command values shown as the picker's entries; the picker's value is an index into this
     * array.
     */
    private String[] commands;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        config = ((AuxiliaryPickerActivity) getActivity()).getConfig();

        labels = new String[]{
                "vehiclebuttons.auxiliaries.nothing",
                "vehiclebuttons.auxiliaries.aux1",
                "vehiclebuttons.auxiliaries.aux2",
                "vehiclebuttons.auxiliaries.aux3",
                "vehiclebuttons.auxiliaries.aux4",
                "vehiclebuttons.auxiliaries.slidingdl",
                "vehiclebuttons.auxiliaries.slidingdr",
                "vehiclebuttons.auxiliaries.windowsrollup",
                "vehiclebuttons.auxiliaries.windowsrolldown",
                "vehiclebuttons.auxiliaries.defrost",
                "vehiclebuttons.auxiliaries.hotseats",
                "vehiclebuttons.auxiliaries.trunk",
                "vehiclebuttons.auxiliaries.findcar"
        };

        commands = new String[] {
                VehicleCommand.CommandsTypes.Aux1Activate.value,
                VehicleCommand.CommandsTypes.Aux2Activate.value,
                VehicleCommand.CommandsTypes.Aux3Activate.value,
                VehicleCommand.CommandsTypes.Aux4Activate.value,
                VehicleCommand.CommandsTypes.TrunkRelease.value,
        };

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auxiliary_picker, container, false);

        commandPicker = (NumberPicker) view.findViewById(R.id.aux_command_picker);
        viewPager = (VerticalViewPager) view.findViewById(R.id.vertical_view_pager);

        // Set picker properties
        commandPicker.setMinValue(0);
        // With five commands the picker spans 0 to 4, one value for each displayed string.
        commandPicker.setMaxValue(commands.length - 1);

        commandPicker.setDisplayedValues(commands);

        // Set the image adapter
        AuxiliaryAdapter adapter = new AuxiliaryAdapter(
                getSmartControlActivity(),
                getSmartControlActivity().getSupportFragmentManager()
        );

        viewPager.setAdapter(adapter);


        if (config != null) {
            // Each control is restored by finding the stored value's index in the same array the
            // control was built from.
            commandPicker.setValue(Arrays.asList(commands).indexOf(config.getAuxCommand()));

            viewPager.setCurrentItem(Arrays.asList(AuxiliaryAdapter.CONTENT).indexOf(config.getAuxName()));
        }

        return view;
    }

    /**
     * Must run after onCreateView, since it reads both controls, and needs a config, since the new
     * configuration reuses its position.
     */
    public AuxConfiguration getAuxConfig() {

        AuxConfiguration auxConfig = new AuxConfiguration(config.getPosition());

        int currentAuxiliaryId = viewPager.getCurrentItem();

        // The "--" page means no auxiliary and blanks the name, label and command. Otherwise, for
        // example, page 2 with picker value 4 gives name CONTENT[2], label
        // "vehiclebuttons.auxiliaries.aux2" and the TrunkRelease command value.
        if (AuxiliaryAdapter.CONTENT[currentAuxiliaryId].equals("--")) {
            auxConfig.setAuxName("");
            auxConfig.setAuxLabel("");
            auxConfig.setAuxCommand("");
        } else {
            auxConfig.setAuxName(AuxiliaryAdapter.CONTENT[currentAuxiliaryId]);
            auxConfig.setAuxLabel(labels[currentAuxiliaryId]);
            auxConfig.setAuxCommand(commands[commandPicker.getValue()]);
        }

        return auxConfig;
    }
}
