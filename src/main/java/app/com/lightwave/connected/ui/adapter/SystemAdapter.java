/*
 * Binds the main screen's paired systems into swipeable rows: the swipe library calls generateView
 * to inflate a row and fillValues to attach listeners and a fresh SystemViewHolder. Swiping a row
 * open exposes a delete button whose confirmation resets the system if it is connected, deletes it
 * through SystemsListManager, notifies the SystemListener and stops its installer countdown. A tap
 * on a closed row selects the system, and the star reports it as favorite. Installer-mode rows
 * observe InstallerModeTimerManager to refresh their countdown.
 */
package app.com.lightwave.connected.ui.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.SystemListener;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;
import app.com.lightwave.connected.utils.ConnectedImageManager;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;
import app.com.lightwave.connected.utils.VehicleCommandManager;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SystemAdapter extends BaseSwipeAdapter {

    private List<BleSystem> systems;
    private SystemListener listener;
    private SmartControlActivity activity;
    /**
     * This one flag is shared by every row. It is cleared when any row starts to open and set
     * again when a row closes or is bound, which keeps a swipe gesture from also counting as a
     * tap.
     */
    private boolean allowClick;

    /**
     * Constructor for SystemAdapter
     * @param fragment Current fragment
     * @param systems systems in system list item in mainscreen
     * @param listener holds a listener for systems
     */
    public SystemAdapter(SmartControlFragment fragment, List<BleSystem> systems, SystemListener listener){
        this.systems = systems;
        this.activity = fragment.getSmartControlActivity();
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return systems != null ? systems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the BleSystem, so callers must index systems to get the
        // item.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.system_swipe_layout;
    }
    @Override
    public View generateView(int position, ViewGroup parent) {
        // The row is inflated without a parent, so the layout parameters on the XML root are not
        // applied against the list.
        return LayoutInflater.from(activity).inflate(R.layout.system_item, null);
    }

    /**
     * Prepares view for paired systems, along with an item for deleting systems
     *
     */
    @Override
    public void fillValues(final int position, final View view) {
        SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.system_swipe_layout);

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout swipeLayout) {
                allowClick = false;
                //call when user is starting to open system
            }

            @Override
            public void onOpen(SwipeLayout swipeLayout) {
                //invoked when user opens system
                Button deleteButton = (Button) swipeLayout.findViewById(R.id.delete_system_button);

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.alert_aux_config_user_title)
                                .setMessage(R.string.alert_delete_device_message)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The position was captured when the row was bound, so
                                        // this reads whichever system sits at that index when the
                                        // dialog is confirmed.
                                        BleSystem system = systems.get(position);
                                        BleRemote currentRemote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
                                        // A reset command is queued only when the connected
                                        // remote's MAC matches this system's. It is queued before
                                        // the system is removed from the stored list.
                                        if (currentRemote != null && currentRemote.getMacAddress().equals(system.getMacAddress())) {
                                            VehicleCommand resetSystemCommand = new VehicleCommand(VehicleCommand.CommandsTypes.RESET_SYSTEM);
                                            VehicleCommandManager.getInstance().pushCommand(null, resetSystemCommand, "e8add780-b042-4876-aae1-112855353cc1");
                                        }
                                        SystemsListManager.getInstance().deleteSystem(activity, system);
                                        listener.onSystemDeleted();

                                        // The countdown stops only if the system the timer manager
                                        // holds in installer mode is the one being deleted,
                                        // matched by MAC address.
                                        BleSystem systemInInstallerMode = InstallerModeTimerManager.getInstance().getSystemInInstallerMode();
                                        if (systemInInstallerMode != null && systemInInstallerMode.getMacAddress().equals(system.getMacAddress())) {
                                            InstallerModeTimerManager.getInstance().stopCountdown();
                                        }
                                    }
                                }).create();

                        alertDialog.show();
                        // The row closes as soon as the dialog shows, whichever button is chosen
                        // later; closing fires onClose, which re-enables taps.
                        swipeLayout.close();
                    }
                });
            }

            @Override
            public void onStartClose(SwipeLayout swipeLayout) {

            }

            @Override
            public void onClose(SwipeLayout swipeLayout) {
                allowClick = true;
            }

            @Override
            public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {

            }

            @Override
            public void onHandRelease(SwipeLayout swipeLayout, float xVelocity, float yVelocity) {

            }
        });

        // The holder is kept as the row's tag. In installer mode it observes the timer until the
        // row is bound again or leaves the list.
        Object previousHolder = view.getTag();
        // The old holder shares this reused row's timer view, so without unregistering it would
        // keep writing the previous system's countdown there.
        if (previousHolder instanceof SystemViewHolder) {
            InstallerModeTimerManager.getInstance().deleteObserver((SystemViewHolder) previousHolder);
        }
        view.setTag(new SystemViewHolder(view, systems.get(position)));

        // Binding re-enables taps, and because the flag is shared this applies to every row.
        allowClick = true;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.system_swipe_layout);
                // A tap is passed on only when no swipe is in progress and this row's swipe layout
                // is fully closed, so tapping an open row does not select it.
                if (allowClick && swipeLayout.getOpenStatus() == SwipeLayout.Status.Close) {
                    listener.onSystemSelected(systems.get(position));
                }
            }
        });
    }

    /**
     * Class for holding a paired system item, along with its elements
     * <p>
     *     -vehicleIcon
     *     -favoriteIcon
     *     -nameText
     *     -timerText
     */
    class SystemViewHolder implements Observer {
        final ImageView vehicleIcon;
        final ImageView favoriteIcon;
        final TextView nameText;
        final TextView timerText;
        final View view;

        SystemViewHolder(final View view, final BleSystem system) {
            this.view = view;
            vehicleIcon = (ImageView) view.findViewById(R.id.list_vehicle_icon);
            favoriteIcon = (ImageView) view.findViewById(R.id.vehicle_favorite_icon);
            nameText = (TextView) view.findViewById(R.id.vehicle_name_text_view);
            timerText = (TextView) view.findViewById(R.id.vehicle_installer_timer);

            Drawable fullStar = ContextCompat.getDrawable(activity, R.drawable.ic_star_full);
            Drawable emptyStar = ContextCompat.getDrawable(activity, R.drawable.ic_star_empty);
            // The star is full for the default system and empty otherwise, tinted with the
            // astronaut colour either way.
            favoriteIcon.setImageDrawable(system.isDefault() ? fullStar : emptyStar);
            favoriteIcon.setColorFilter(ContextCompat.getColor(activity, R.color.astronaut));

            String systemName = system.getName();
            // A null or empty name falls back to the default system name string.
            if (systemName == null || systemName.equals("")) {
                nameText.setText(activity.getString(R.string.default_system_name));
            } else {
                nameText.setText(systemName);
            }
            ConnectedImageManager.getInstance().getVehicleImage(activity, system, vehicleIcon, true);


            favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSystemFavorite(system);
                }
            });

            // Only installer-mode rows show the timer and register as observers. The text is set
            // once here so it is right before the first timer update arrives.
            if (system.isInInstallerMode()) {
                timerText.setVisibility(View.VISIBLE);
                timerText.setText(InstallerModeTimerManager.getInstance().getTimeRemainingFormatted(activity));
                InstallerModeTimerManager.getInstance().addObserver(this);
            } else {
                timerText.setVisibility(View.GONE);
            }
        }

        @Override
        public void update(Observable observable, Object o) {
            // A row that left its list, as when the list is refreshed, stops observing.
            if (view.getParent() == null) {
                observable.deleteObserver(this);
                return;
            }
            // The activity is needed as the context for formatting the remaining time.
            if (observable instanceof InstallerModeTimerManager && activity != null) {
                timerText.setText(InstallerModeTimerManager.getInstance().getTimeRemainingFormatted(activity));
            }
        }
    }
}
