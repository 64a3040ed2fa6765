/*
 * PIN options screen. Set is offered when no PIN exists; modify or remove are offered when one
 * does. onCreateView builds three clickable rows with icons tinted in one color, and each click
 * calls the hosting PinManagementActivity, so the fragment must be hosted there. onResume asks the
 * application whether a PIN exists and shows the matching rows, so the choices update when the
 * user comes back from one of those screens.
 */
package app.com.lightwave.connected.ui.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.activity.PinManagementActivity;

public class PinManagementFragment extends SmartControlFragment {

    private LinearLayout modifyPinLayout;
    private LinearLayout setPinLayout;
    private LinearLayout removePinLayout;
    private LinearLayout separator;

    /**
     * Refreshed on every resume; false until the first one.
     */
    private boolean hasPin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows onCreateView in the lifecycle, so the layouts touched by
        // updatePinOptions are already assigned.
        hasPin = getSmartControlActivity().getSmartControlApplication().hasPin();
        updatePinOptions();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pin_management, container, false);
        setPinLayout = (LinearLayout) rootView.findViewById(R.id.set_pin_linear_layout);
        modifyPinLayout = (LinearLayout) rootView.findViewById(R.id.modify_pin_linear_layout);
        removePinLayout = (LinearLayout) rootView.findViewById(R.id.remove_pin_linear_layout);
        separator = (LinearLayout) rootView.findViewById(R.id.separator);

        TextView setPinTextView = (TextView) rootView.findViewById(R.id.set_pin_text_view);
        TextView modifyPinTextView = (TextView) rootView.findViewById(R.id.modify_pin_text_view);
        TextView removePinTextView = (TextView) rootView.findViewById(R.id.remove_pin_text_view);

        setPinTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check), null, null, null);
        modifyPinTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_pen), null, null, null);
        removePinTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_remove), null, null, null);

        int iconTintColor = ContextCompat.getColor(getActivity(), R.color.astronaut);

        // Index 0 is the left drawable set just above; SRC_IN keeps the icon's shape and paints it
        // in the tint color.
        setPinTextView.getCompoundDrawables()[0].setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        modifyPinTextView.getCompoundDrawables()[0].setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        removePinTextView.getCompoundDrawables()[0].setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);

        // The cast throws ClassCastException if the host is any other activity; the same holds for
        // the two listeners below.
        setPinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PinManagementActivity) getActivity()).openCreatePin();
            }
        });

        modifyPinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PinManagementActivity) getActivity()).openModifyPin();
            }
        });

        removePinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PinManagementActivity) getActivity()).openRemovePin();
            }
        });

        return rootView;
    }

    /**
     * Exactly one group is visible: either the set row alone, or the modify row, separator and
     * remove row together. The separator is hidden whenever the rows it divides are hidden.
     */
    private void updatePinOptions() {
        if (!hasPin) {
            setPinLayout.setVisibility(View.VISIBLE);
            modifyPinLayout.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            removePinLayout.setVisibility(View.GONE);
        } else {
            setPinLayout.setVisibility(View.GONE);
            modifyPinLayout.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            removePinLayout.setVisibility(View.VISIBLE);
        }
    }
}
