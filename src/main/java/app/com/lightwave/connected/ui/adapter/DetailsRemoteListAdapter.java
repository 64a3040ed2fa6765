/*
 * Fills the remote-selection dialog's list with the system's antenna followed by its BLE remotes.
 * Each row shows an icon, name, MAC address, version, battery icon and connect button. The row
 * whose MAC matches SmartControlBluetoothManager's current remote gets a disabled "connected"
 * button. Tapping connect on any other row marks that remote as default, clears the default flag
 * on every other entry, asks the RemoteControlScreenFragment to connect to it and dismisses the
 * dialog.
 */
package app.com.lightwave.connected.ui.adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.com.lightwave.connected.BuildConfig;
import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.ui.fragment.RemoteControlScreenFragment;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;

import java.util.ArrayList;
import java.util.Locale;

public class DetailsRemoteListAdapter extends BaseAdapter {
    private ArrayList<BleRemote> remotes;
    private AlertDialog dialog;
    private SmartControlFragment fragment;
    private BleSystem system;

    /**
     * Constructor of DetailsRemoteListAdapter.
     * @param dialog Alert Dialog
     * @param fragment Current fragment
     * @param system Current system
     * */
    public DetailsRemoteListAdapter(AlertDialog dialog, RemoteControlScreenFragment fragment, BleSystem system) {
        this.dialog = dialog;
        this.fragment = fragment;
        this.system = system;
        // The list is built once here with the antenna at index 0, so remotes added to the system
        // later do not appear until a new adapter is made.
        remotes = new ArrayList<>();
        remotes.add(system.getAntenna());
        remotes.addAll(system.getBleRemotes());
    }

    @Override
    public int getCount() {
        return remotes.size();
    }

    @Override
    public BleRemote getItem(int i) {
        return remotes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Prepares View Holder for a remote item in the list, along with specifications:
     * device of current type, info about antenna, connect button
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
        RemoteViewHolder holder;

        // A recycled row already carries its holder as its tag, so findViewById runs only when a
        // row is first inflated.
        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(fragment.getSmartControlActivity());
            view = inflater.inflate(R.layout.detail_remote_item, viewGroup, false);
            holder = new RemoteViewHolder(view);
            view.setTag(holder);

        } else {
            holder = (RemoteViewHolder) view.getTag();
        }

        final BleRemote remote = getItem(i);
        int typeRemoteDrawable;
        // The remote icon depends on the build flavor: "carlink" builds get their own drawable and
        // every other flavor gets the generic one.
        switch (BuildConfig.FLAVOR) {
            case "carlink":
                typeRemoteDrawable = R.drawable.ic_carlink_remote;
                break;

            default:
                typeRemoteDrawable = R.drawable.ic_connected_remote;
                break;
        }

        // The antenna is recognised by reference identity with system.getAntenna(), not by MAC. It
        // gets the antenna icon, and its battery image is made invisible but keeps its layout
        // space.
        holder.deviceImage.setImageDrawable(fragment.getSmartControlActivity().getDrawable(remote == system.getAntenna() ? R.drawable.ic_antenna : typeRemoteDrawable));
        holder.batteryImage.setVisibility(remote == system.getAntenna() ? View.INVISIBLE : View.VISIBLE);

        BleRemote currentRemote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
        // MAC equality decides which row counts as connected, so a remote object distinct from the
        // manager's instance still matches.
        if (currentRemote != null && remote.getMacAddress().equals(currentRemote.getMacAddress())) {
            holder.connectButton.setEnabled(false);
            holder.connectButton.setText(fragment.getText(R.string.alert_connected_device_button));
        } else {
            holder.connectButton.setEnabled(true);
            holder.connectButton.setText(fragment.getText(R.string.alert_unconnected_device_button));
            holder.connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remote.setAsDefault(true);
                    // Clear other remote's default
                    clearOtherDefaults(remote);
                    ((RemoteControlScreenFragment) fragment).connectToNewRemote(remote);
                    dialog.dismiss();
                }
            });
        }

        holder.nameText.setText(remote.getName());
        holder.macText.setText(remote.getMacAddress());

        int versionMajor = remote.getVersionMajor();
        int versionMinor = remote.getVersionMinor();

        // Version 0.0 is treated as unknown and shows empty text; for example, major 2 and minor 5
        // show "v2.5".
        if (versionMajor == 0 && versionMinor == 0) {
            holder.versionText.setText("");
        } else {
            holder.versionText.setText(String.format(Locale.getDefault(), "v%d.%d", versionMajor, versionMinor));
        }

        // Change battery icon
        int batteryStatus = remote.getBatteryStatus();

        // A status of 0 clears the icon. Values up to 445 show the low-battery drawable and
        // anything above shows the high one, so 445 shows low and 446 shows high.
        if (batteryStatus != 0) {

            Drawable batteryDrawable;
            if (batteryStatus <= 445) {
                batteryDrawable = fragment.getResources().getDrawable(R.drawable.ic_batt_low);
            } else {
                batteryDrawable = fragment.getResources().getDrawable(R.drawable.ic_batt_high);
            }

            holder.batteryImage.setImageDrawable(batteryDrawable);
        } else {
            holder.batteryImage.setImageDrawable(null);
        }

        return view;
    }

    private void clearOtherDefaults(BleRemote currentRemote) {
        // The antenna also sits at index 0 of remotes, so the loop below reaches it as well.
        if (currentRemote != system.getAntenna()) {
            system.getAntenna().setAsDefault(false);
        }

        // Entries are compared by reference, and every entry except the chosen one loses its flag.
        // The chosen remote is then the only default among the listed entries.
        for (BleRemote remote : remotes) {
            if (remote != currentRemote) {
                remote.setAsDefault(false);
            }
        }
    }

    /**
     * Contains remote list item elements shown to the user.
     */
    class RemoteViewHolder {
        ImageView deviceImage;
        ImageView batteryImage;
        TextView nameText;
        TextView macText;
        TextView versionText;
        Button connectButton;
        RemoteViewHolder(final View view) {
            deviceImage = (ImageView) view.findViewById(R.id.device_image_view);
            nameText = (TextView)view.findViewById(R.id.remote_name_text_view);
            macText = (TextView)view.findViewById(R.id.remote_mac_address);
            versionText = (TextView) view.findViewById(R.id.remote_version_number);
            connectButton = (Button)view.findViewById(R.id.remote_connection_button);
            batteryImage = (ImageView)view.findViewById(R.id.battery_image_view);
        }
    }
}
