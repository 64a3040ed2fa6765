/*
 * Shows the vehicle configuration table and sends taps on its car control row to the hosting
 * VehicleConfigurationActivity. Clicks go through the rowListener field, which onCreate points at
 * the fragment itself, so onRowSelected picks the action by row id.
 */
package app.com.lightwave.connected.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.TableRowListener;
import app.com.lightwave.connected.ui.activity.VehicleConfigurationActivity;

public class VehicleConfigurationFragment extends SmartControlFragment implements TableRowListener {

    private TableRow carControlRow;
    private TableRowListener rowListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onCreateView, because the row's click listener calls through this field.
        rowListener = this;
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vehicle_configuration, container, false);
        carControlRow = (TableRow) v.findViewById(R.id.car_control_table_row);
        setupRowClickListener();

        return v;

    }


    private void setupRowClickListener() {
        carControlRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is not part of a list, so the position is passed as 0.
                rowListener.onRowSelected(v.getId(), 0);
            }
        });
    }

    @Override
    public void onRowSelected(int rowId, int position) {
        // Only the car control row id acts, and the cast requires the host activity to be a
        // VehicleConfigurationActivity.
        if(rowId == R.id.car_control_table_row) {
            ((VehicleConfigurationActivity) getActivity()).goToCarControl();
        }
    }
}
