/*
 * Shows and edits one vehicle system passed in the fragment arguments: its name, image and colour,
 * four auxiliary slots and the remote-starter protocol, plus app-wide engine-sound, volume and
 * temperature-unit preferences. onCreate reads the system, onCreateView binds the views and
 * preference controls, and onResume fills them from the system and wires the protocol row. Row
 * taps go through onRowSelected, which asks the host CarControlActivity to open the matching
 * editor. saveSelectedAuxConfig and setVehicleIconConfig take edited values back into the held
 * system, and the save menu item stores it through updateVehicle.
 */
package app.com.lightwave.connected.ui.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import app.com.lightwave.connected.BuildConfig;
import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.AuxConfiguration;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.protocols.AntennaProtocol;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.TableRowListener;
import app.com.lightwave.connected.ui.activity.CarControlActivity;
import app.com.lightwave.connected.utils.ConnectedImageManager;
import app.com.lightwave.connected.utils.ConnectedSoundManager;
import app.com.lightwave.connected.utils.SnackBarFactory;

import java.util.ArrayList;
import java.util.Locale;

public class CarControlFragment extends SmartControlFragment implements TableRowListener {
    private static final String TAG = "CarControlFragment";

    private View rootView;
    private TableRow deviceProtocolRow;
    private TableRow vehicleIconRow;
    private EditText carNameEditText;

    /**
     * Points at this fragment itself, so every row click is routed into onRowSelected.
     */
    private TableRowListener rowListener;
    private BleSystem system;
    /**
     * Id of the last aux row tapped, set in onRowSelected; being static, it is shared by all
     * instances and outlives this fragment.
     */
    public static int rowSelected = 0;
    /**
     * Image name the system had before an icon change with a different image URL; updateVehicle
     * deletes that image on save. Null until such a change happens.
     */
    private String previousImageName;
    private RadioButton fahrenheitButton, celsiusButton;

    public CarControlFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        this.rowListener = this;

        //grab the system param
        Bundle bundle = getArguments();
        // Requires arguments holding a BleSystem under "system"; the rest of the fragment uses
        // system without a null check.
        this.system = (BleSystem) bundle.getSerializable("system");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_car_control, container, false);

        // Both radio buttons are looked up outside the isAdded block because updateTemperatureUnit
        // in onResume needs them.
        fahrenheitButton = (RadioButton) rootView.findViewById(R.id.radio_fahrenheit);
        celsiusButton = (RadioButton) rootView.findViewById(R.id.radio_celsius);

        if (isAdded()) {
            SwitchCompat engineSoundSwitch = (SwitchCompat) rootView.findViewById(R.id.start_sound_switch);
            SharedPreferences sharedPreferences = getSmartControlActivity().getSharedPreferences();
            // The switch starts off unless the realEngineSound flag was stored as true.
            engineSoundSwitch.setChecked(sharedPreferences.getBoolean("realEngineSound", false));
            engineSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isAdded()) {
                        SharedPreferences.Editor editor = getSmartControlActivity().getSharedPreferencesEditor();
                        editor.putBoolean("realEngineSound", isChecked);
                        editor.apply();
                        // Stops the engine-start sample the previous setting used, then plays the
                        // newly chosen one as a preview: checking stops the plain sample and plays
                        // the real one, unchecking does the reverse.
                        ConnectedSoundManager.getInstance().stop(isChecked ? ConnectedSoundManager.CommandSound.START_ENGINE_SUCCESS : ConnectedSoundManager.CommandSound.START_ENGINE_SUCCESS_REAL);
                        ConnectedSoundManager.getInstance().play((isChecked ? ConnectedSoundManager.CommandSound.START_ENGINE_SUCCESS_REAL : ConnectedSoundManager.CommandSound.START_ENGINE_SUCCESS));
                    }
                }
            });

            SeekBar volumeControlSeekBar = (SeekBar) rootView.findViewById(R.id.volume_control_seekbar);
            // Volume is stored as a fraction and shown as progress times 100: the default 0.5
            // gives progress 50.
            int progress = Math.round(sharedPreferences.getFloat("volumeControl", 0.5f) * 100);
            volumeControlSeekBar.setProgress(progress);
            volumeControlSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saved only when the drag ends, not on every change; progress 73 is stored as
                    // 0.73. The unlock-doors sound is then replayed so the new level can be heard.
                    SharedPreferences.Editor editor = getSmartControlActivity().getSharedPreferencesEditor();
                    editor.putFloat("volumeControl", (seekBar.getProgress() / 100f));
                    editor.apply();
                    ConnectedSoundManager.getInstance().stop(ConnectedSoundManager.CommandSound.UNLOCK_DOORS);
                    ConnectedSoundManager.getInstance().play(ConnectedSoundManager.CommandSound.UNLOCK_DOORS);
                }
            });
        }

        // Indices 0 to 3 of this list become the positions passed to onRowSelected, matching the
        // aux positions that showAuxConfigurations places into these rows.
        ArrayList<TableRow> auxRows = new ArrayList<>();
        auxRows.add((TableRow) rootView.findViewById(R.id.first_aux_table_row));
        auxRows.add((TableRow) rootView.findViewById(R.id.second_aux_table_row));
        auxRows.add((TableRow) rootView.findViewById(R.id.third_aux_table_row));
        auxRows.add((TableRow) rootView.findViewById(R.id.fourth_aux_table_row));
        deviceProtocolRow = (TableRow) rootView.findViewById(R.id.device_protocol_table_row);

        //setup for onClicks
        for (int i = 0; i < auxRows.size(); i++) {
            // Copied into a final local so each anonymous listener keeps its own index.
            final int position = i;
            auxRows.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rowListener.onRowSelected(v.getId(), position);
                }
            });
        }

        vehicleIconRow = (TableRow) rootView.findViewById(R.id.vehicle_icon_table_row);
        vehicleIconRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 marks the icon row, which has no aux position.
                rowListener.onRowSelected(v.getId(), -1);
            }
        });

        carNameEditText = (EditText) rootView.findViewById(R.id.car_name_edit_text);

        return rootView;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onResume() {
        super.onResume();
        // Everything is refreshed on each resume, so changes made in other screens show when
        // returning here.
        updateTemperatureUnit();
        showSystem(this.system);
        showAuxConfigurations(this.system.getAuxConfigurations());

        final TableRow protocolRow = (TableRow) rootView.findViewById(R.id.device_protocol_table_row);
        // The protocol row gets a handler only when the connected remote is this system's antenna;
        // otherwise no listener is set here and setCurrentManufacturer has already disabled and
        // greyed the row.
        if (SmartControlBluetoothManager.getInstance().getCurrentRemote() != null && SmartControlBluetoothManager.getInstance().getCurrentRemote().getMacAddress().equals(this.system.getAntenna().getMacAddress())) {
            if (system.isInInstallerMode()) {
                // In installer mode a plain tap opens the protocol editor; this touch listener
                // returns false so the click still reaches the click listener, and it replaces any
                // hold-to-open listener set on an earlier resume.
                protocolRow.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });

                protocolRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rowListener.onRowSelected(protocolRow.getId(), 4);
                    }
                });
            } else {
                // Outside installer mode the editor opens only after the row is held for 3
                // seconds: a press schedules touchRunnable and a release or cancel before then
                // removes it.
                final Handler handler = new Handler();
                final Runnable touchRunnable = new Runnable() {
                    public void run() {
                        // onRowSelected ignores the position for the protocol row and acts on the
                        // id alone.
                        rowListener.onRowSelected(protocolRow.getId(), 4);
                    }
                };

                protocolRow.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch(event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                //pressed
                                handler.postDelayed(touchRunnable, 3000); /** 3s **/
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                //released, or the gesture was taken away
                                Log.d(TAG, "[onTouch] - User has moved up his finger. Event interrupted");
                                handler.removeCallbacks(touchRunnable);
                                break;
                        }
                        // Consuming every event keeps the row's own click handling from running,
                        // so a short tap does nothing here.
                        return true;
                    }
                });
            }
        }
    }

    private void updateTemperatureUnit() {
        // An unset preference falls back to Celsius in the smartControl flavour. A value other than
        // the two names leaves both buttons as they are.
        String unit = getSmartControlActivity().getSharedPreferences().getString("TemperatureUnit", BuildConfig.FLAVOR.equals("carlink") ? "Fahrenheit" : "Celsius");
        switch (unit) {
            case "Celsius":
                celsiusButton.setChecked(true);
                break;
            case "Fahrenheit":
                fahrenheitButton.setChecked(true);
                break;
        }
    }

    /**
     * Places each configuration in the row for its position 0 to 3; other positions are skipped, a
     * null list leaves every row unchanged, and if two configurations share a position the later
     * one wins.
     */
    private void showAuxConfigurations(ArrayList<AuxConfiguration> auxConfigurations) {
        if (auxConfigurations != null) {
            for (int i = 0; i < auxConfigurations.size(); i++) {
                switch (auxConfigurations.get(i).getPosition()) {
                    case 0:
                        showAuxConfiguration(auxConfigurations.get(i), R.id.first_aux_table_row);
                        break;
                    case 1:
                        showAuxConfiguration(auxConfigurations.get(i), R.id.second_aux_table_row);
                        break;
                    case 2:
                        showAuxConfiguration(auxConfigurations.get(i), R.id.third_aux_table_row);
                        break;
                    case 3:
                        showAuxConfiguration(auxConfigurations.get(i),  R.id.fourth_aux_table_row);
                        break;
                }
            }
        }
    }

    /**
     * Assumes the row's child 1 is the icon and child 2 the label text.
     */
    private void showAuxConfiguration(AuxConfiguration auxConfiguration, int rowId) {
        TableRow auxConfigTableRow = (TableRow) rootView.findViewById(rowId);
        ImageView configIcon = (ImageView) auxConfigTableRow.getChildAt(1);
        TextView configText = (TextView) auxConfigTableRow.getChildAt(2);

        // A non-empty label is a string resource name resolved at runtime through getIdentifier,
        // so it has to name a string in the app package.
        if (auxConfiguration.getAuxLabel() != null && !auxConfiguration.getAuxLabel().equals("")) {
            configIcon.setImageResource(auxConfiguration.getDrawable(getSmartControlActivity()));
            configText.setText(getResources().getIdentifier(auxConfiguration.getAuxLabel(), "string", getSmartControlActivity().getPackageName()));
            configText.setTextColor(ContextCompat.getColor(getSmartControlActivity(), R.color.tuatara));
        } else {
            // A null or empty label shows the placeholder text in grey with the icon cleared.
            configText.setText(getResources().getString(R.string.default_text_view));
            configText.setTextColor(ContextCompat.getColor(getSmartControlActivity(), R.color.friarGrayColor));
            configIcon.setImageBitmap(null);
        }
    }

    private void showSystem(BleSystem system) {
        String name = system.getName();
        // A null name leaves whatever the edit field already holds.
        if (name != null) {
            carNameEditText.setText(name);
            carNameEditText.setTextColor(Color.DKGRAY);
        }
        // The vehicle row's child 0 is the image and child 1 the colour text.
        TextView vehicleColourText = (TextView) vehicleIconRow.getChildAt(1);
        ImageView vehicleImage = (ImageView) vehicleIconRow.getChildAt(0);
        ConnectedImageManager.getInstance().getVehicleImage(getSmartControlActivity(), system, vehicleImage, false);

        vehicleColourText.setText(system.getColor());
        vehicleColourText.setTextColor(Color.DKGRAY);

        // Also refreshes the protocol row, whose state depends on the connected remote.
        setCurrentManufacturer(system);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_car_control, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The save item stores the vehicle and consumes the event; other items go to the
            // superclass.
            case R.id.save_car_control:
                updateVehicle();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRowSelected(int id, int pos) {
        // Any id other than the name, icon and protocol rows is treated as an aux row: its id is
        // remembered and pos, 0 to 3, picks the slot to edit.
        if (id != R.id.car_name_table_row && id != R.id.vehicle_icon_table_row && id != R.id.device_protocol_table_row) {
            rowSelected = id;
            ((CarControlActivity) getSmartControlActivity()).openAuxConfig(pos);
        }

        switch (id) {
            case R.id.vehicle_icon_table_row:
                ((CarControlActivity) getSmartControlActivity()).openIconConfig();
                break;
            case R.id.device_protocol_table_row:
                ((CarControlActivity) getSmartControlActivity()).openDeviceProtocolConfig();
            default:
                break;
        }
    }

    /**
     * Steps run in order: the name is read from the edit field, the system is stored, the replaced
     * image is deleted and the downloaded bitmap is saved under the system's image name, then the
     * snackbar shows and the host moves to the vehicle configuration.
     */
    public void updateVehicle() {
        system.setName(carNameEditText.getText().toString());
        SystemsListManager.getInstance().updateSystem(getSmartControlActivity(), system);

        //delete older image if necessary
        if (previousImageName != null && !previousImageName.equals("")) {
            ConnectedImageManager.getInstance().deleteImage(getSmartControlActivity(), previousImageName);
        }

        //saving new bitmap
        if (system.getImageName() != null) {
            ConnectedImageManager.getInstance().saveImage(getSmartControlActivity(), system.getImageName(), ConnectedImageManager.getInstance().getDownloadedImage());
        }

        SnackBarFactory.getInstance().createSnackbar(getView(), "Vehicle updated.", Color.GREEN, Color.WHITE).show();

        ((CarControlActivity) getSmartControlActivity()).goToVehicleConfiguration(system);
    }

    /**
     * Changes only the held system; updateVehicle later passes that system to SystemsListManager.
     */
    public void saveSelectedAuxConfig(AuxConfiguration auxConfiguration) {
        system.setAuxConfiguration(auxConfiguration);
    }

    public void setVehicleIconConfig(BleSystem system) {
        // The replaced image's name is remembered only when the image URL changed, so that
        // updateVehicle deletes it on save. The new system replaces the current one either way.
        if (this.system.getImageUrl() != null && !this.system.getImageUrl().equals(system.getImageUrl())) {
            previousImageName = this.system.getImageName();
        }

        this.system = system;
        showSystem(system);
    }

    public void setCurrentManufacturer(BleSystem system) {
        TableRow protocolTableRow = (TableRow) rootView.findViewById(R.id.device_protocol_table_row);
        TextView protocolText = (TextView) protocolTableRow.findViewById(R.id.device_protocol_text_view);
        // Also replaces the held system, so a call with another system changes what updateVehicle
        // saves.
        this.system = system;

        BleRemote connectedRemote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
        // Protocol details are shown only for the antenna of the connected remote, and a system
        // without a manufacturer shows the default text. For any other system the row is disabled
        // and greyed, with a hint to connect the device, until a later call finds it connected.
        if (connectedRemote != null && system.getAntenna().getMacAddress().equals(connectedRemote.getMacAddress())) {
            deviceProtocolRow.setEnabled(true);
            ((ImageView) deviceProtocolRow.getVirtualChildAt(0)).clearColorFilter();
            AntennaProtocol manufacturer = system.getManufacturer();
            // With a manufacturer the text is its name and current model joined by " - ", so name
            // N and model M show "N - M".
            String protocolString = manufacturer == null ? getString(R.string.default_text_view) : String.format(Locale.getDefault(), "%s - %s", manufacturer.getManufacturerName(), manufacturer.getCurrentRemoteStarterModel());
            protocolText.setText(protocolString);
            protocolText.setTextColor(ContextCompat.getColor(getSmartControlActivity(), R.color.tuatara));
        } else{
            deviceProtocolRow.setEnabled(false);
            ((ImageView) deviceProtocolRow.getVirtualChildAt(0)).setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            ((TextView) deviceProtocolRow.getVirtualChildAt(1)).setTextColor(Color.LTGRAY);
            ((TextView) deviceProtocolRow.getVirtualChildAt(1)).setText(R.string.protocol_config_device_remote);
        }

    }
}
