/*
 * Supplies a pager with one AuxIconFragment per auxiliary option. Each position pairs the drawable
 * name in CONTENT with the label at the same index in labelResIds. Both arrays hold twelve entries
 * and must stay aligned, because getItem indexes both with one position and getCount uses only
 * CONTENT's length.
 */
package app.com.lightwave.connected.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.AuxIconFragment;

/**
 * Pager adapter showing the available auxiliary icons with their labels.
 */
public class AuxiliaryAdapter extends FragmentPagerAdapter {

    private static final int[] labelResIds = {
            R.string.vehiclebuttons_auxiliaries_nothing, R.string.vehiclebuttons_auxiliaries_aux1, R.string.vehiclebuttons_auxiliaries_aux2, R.string.vehiclebuttons_auxiliaries_aux3, R.string.vehiclebuttons_auxiliaries_aux4, R.string.vehiclebuttons_auxiliaries_slidingdl, R.string.vehiclebuttons_auxiliaries_slidingdr, R.string.vehiclebuttons_auxiliaries_windowsrollup, R.string.vehiclebuttons_auxiliaries_windowsrolldown, R.string.vehiclebuttons_auxiliaries_defrost, R.string.vehiclebuttons_auxiliaries_hotseats, R.string.vehiclebuttons_auxiliaries_trunk};
    public static final String[] CONTENT = new String[]{ "--", "config_aux_a","config_aux_b", "config_aux_c", "config_aux_d", "action_door_left",
    "action_door_right","config_windup","config_windown", "config_aux_defrost","config_aux_hotseats", "action_trunk"};
    private Context context;

    public AuxiliaryAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // The drawable is looked up by name at runtime, and getIdentifier returns 0 when the app
        // package has no drawable of that name.
        int resId = context.getResources().getIdentifier(CONTENT[position],"drawable", context.getPackageName());

        //if resId is not found, we will show the text only
        if (resId == 0){
           // A label-only fragment is used when the name has no matching drawable.
           return AuxIconFragment.newInstance(context.getResources().getString(labelResIds[position]));
        }
        else {
            return AuxIconFragment.newInstance(context, resId, context.getResources().getString(labelResIds[position]));
        }
    }

    @Override
    public int getCount() {
        // This gives twelve pages, one per CONTENT entry.
        return CONTENT.length;
    }
}
