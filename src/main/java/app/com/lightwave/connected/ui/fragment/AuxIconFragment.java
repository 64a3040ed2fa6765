/*
 * Displays one auxiliary item as a label with an optional icon drawn to its left. A factory stores
 * the label, and optionally a drawable resource id, in the arguments. onCreate turns them into the
 * label and drawable fields, and onCreateView puts both on the item's text view.
 */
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
 * The factories keep the label and icon in the arguments, so an instance recreated by the framework
 * shows them again.
 */
public class AuxIconFragment extends Fragment {
    private Drawable icon;
    private String label;

    public static AuxIconFragment newInstance(Context context, int drawableId, String label) {
        final AuxIconFragment f = newInstance(label);

        // Adds the drawable id to the Bundle that the label-only factory has just attached.
        f.getArguments().putInt("drawableId", drawableId);

        return f;
    }

    public static AuxIconFragment newInstance(String label) {
        final AuxIconFragment f = new AuxIconFragment();

        Bundle arguments = new Bundle();
        arguments.putString("label", label);
        f.setArguments(arguments);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        label = getArguments().getString("label");
        // getInt returns 0 when the key is absent, so an instance built by the label-only factory,
        // or given id 0, gets a null icon and shows text alone.
        int drawableId = getArguments().getInt("drawableId");
        icon = drawableId == 0 ? null : ContextCompat.getDrawable(getContext(), drawableId);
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
