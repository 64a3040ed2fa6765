package app.com.lightwave.connected.ui.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.com.lightwave.connected.R;

/**
 * State lives in plain fields set by the factories, not in arguments. An instance recreated by the
 * framework therefore has a null icon and label.
 */
public class AuxIconFragment extends Fragment {
    private Drawable icon;
    private String label;

    public static AuxIconFragment newInstance(Context context, int drawableId, String label) {
        final AuxIconFragment f = new AuxIconFragment();

        f.icon = ContextCompat.getDrawable(context, drawableId);
        f.label = label;

        return f;
    }

    /**
     * This is the label-only variant. icon stays null, so the text shows without a left drawable.
     */
    public static AuxIconFragment newInstance(String label) {
        final AuxIconFragment f = new AuxIconFragment();

        f.label = label;

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auxiliary_item, container, false);
        TextView textView = (TextView) view.findViewById(R.id.aux_command);
        textView.setText(label);
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        return view;
    }
}
