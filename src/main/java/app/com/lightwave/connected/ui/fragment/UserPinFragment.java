/*
 * Runs a PIN keypad screen whose behaviour depends on the ActionPin passed in the fragment
 * arguments under "actionPin". onComplete sends each fully typed PIN to one handler per action:
 * create and modify are multi-step flows that keep earlier entries in the firstPin and newPin
 * fields between completions, while remove and enter check the PIN against "userPin" in the
 * prefs_pin shared preferences. A success goes to the application object through onNewPin,
 * onPinRemoved or onPinInput, and a failure shows a red snackbar and clears the keypad. The action
 * must be read in onCreate, because onCreateView picks the first prompt from it.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.activity.PinManagementActivity.ActionPin;
import app.com.lightwave.connected.utils.SnackBarFactory;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;

public class UserPinFragment extends SmartControlFragment implements PinLockListener {

    private PinLockView pinLockView;
    private TextView actionTextView;
    private ActionPin actionPin;
    private String firstPin;
    private String repeatPin;
    private String newPin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are dereferenced here, so the fragment must be created with a bundle; a
        // missing "actionPin" leaves actionPin null, and then onComplete runs no handler.
        actionPin = (ActionPin) getArguments().getSerializable("actionPin");
    }


    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_pin, container, false);
        actionTextView = (TextView) view.findViewById(R.id.action_to_do_text_view);
        // Only CREATE_PIN opens with the create prompt; modify, remove and enter all start by
        // asking for the current PIN.
        if(actionPin == ActionPin.CREATE_PIN) {
            actionTextView.setText(getResources().getString(R.string.action_create_pin));
        } else {
            actionTextView.setText(getResources().getString(R.string.action_enter_pin));

        }


        pinLockView = (PinLockView) view.findViewById(R.id.pin_lock_view);
        // The keypad reports back through this fragment's onComplete, onEmpty and onPinChange.
        pinLockView.setPinLockListener(this);
        IndicatorDots indicatorDots = (IndicatorDots) view.findViewById(R.id.indicator_dots);
        pinLockView.attachIndicatorDots(indicatorDots);

        return  view;
    }

    @Override
    public void onPinChange(int pinLength, String intermediatePin) {

    }

    /**
     * Two completions make up one creation: the first is stored in firstPin and the prompt
     * switches to confirmation, the second is compared with it. A mismatch keeps firstPin, so only
     * the confirmation is retried; for example 1234 then 1243 shows the snackbar, and the next
     * entry is compared with 1234 again.
     */
    private void handleCreatePin(String pin) {
        if(firstPin == null) {
            firstPin = pin;
            pinLockView.resetPinLockView();
            actionTextView.setText(getResources().getString(R.string.action_confirm_pin));
        } else {
            repeatPin = pin;
            if(!repeatPin.equals(firstPin)) {
                SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.pin_not_identical), Color.RED, Color.WHITE).show();
                pinLockView.resetPinLockView();
                return;
            }
            submitNewPin(repeatPin);

        }
    }

    /**
     * Three stages are told apart by which fields are still null: firstPin null means verify the
     * stored PIN, newPin null means choose the new one, and otherwise confirm it. A failed
     * confirmation keeps newPin, so the user repeats only the last step.
     */
    private void handleModifyPin(String pin) {
        if(firstPin == null) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.prefs_pin), Context.MODE_PRIVATE);
            // The key "userPin" gives null when no PIN has been stored.
            String existingPin = sharedPreferences.getString("userPin", null);
            if (pin != null && existingPin.equals(pin)) {
                firstPin = pin;
                pinLockView.resetPinLockView();
                actionTextView.setText(getResources().getString(R.string.action_create_pin));
            } else {
                SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.invalid_pin), Color.RED, Color.WHITE).show();
                pinLockView.resetPinLockView();
            }
        } else if(newPin == null) {
            newPin = pin;
            pinLockView.resetPinLockView();
            actionTextView.setText(getResources().getString(R.string.action_confirm_pin));
        } else {
            repeatPin = pin;
            if(!repeatPin.equals(newPin)) {
                SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.pin_not_identical), Color.RED, Color.WHITE).show();
                pinLockView.resetPinLockView();
                return;
            }
            submitNewPin(newPin);
        }
    }

    /**
     * Single step: a match tells the application to drop the PIN, and a mismatch lets the user try
     * again on a cleared keypad.
     */
    private void handleRemovePin(String pin) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.prefs_pin), Context.MODE_PRIVATE);
        String existingPin = sharedPreferences.getString("userPin", null);
        if (pin != null && existingPin.equals(pin)) {
            getSmartControlActivity().getSmartControlApplication().onPinRemoved();
        } else {
            SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.invalid_pin), Color.RED, Color.WHITE).show();
            pinLockView.resetPinLockView();
        }

    }

    /**
     * A match passes the typed PIN on to the application, which decides what happens next.
     */
    private void handleEnterPin(String pin) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.prefs_pin), Context.MODE_PRIVATE);
        String existingPin = sharedPreferences.getString("userPin", null);
        if(pin != null && existingPin.equals(pin)) {
            getSmartControlActivity().getSmartControlApplication().onPinInput(pin);
        } else {
            SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.pin_not_identical), Color.RED, Color.WHITE).show();
            pinLockView.resetPinLockView();
        }

    }


    /**
     * Creation and modification both finish here, each passing only the PIN the user confirmed.
     */
    private void submitNewPin(String pin) {
        getSmartControlActivity().getSmartControlApplication().onNewPin(pin);
    }


    /**
     * The checks are separate ifs, but actionPin holds one value, so at most one handler runs for
     * each completed PIN.
     */
    @Override
    public void onComplete(String pin) {
        if(actionPin == ActionPin.CREATE_PIN) {
            handleCreatePin(pin);
        }
        if(actionPin == ActionPin.MODIFY_PIN) {
            handleModifyPin(pin);
        }
        if (actionPin == ActionPin.REMOVE_PIN) {
            handleRemovePin(pin);
        }
        if(actionPin == ActionPin.ENTER_PIN) {
           handleEnterPin(pin);
        }

    }

    @Override
    public void onEmpty() {
        // Only the step that asks for the existing PIN says so again; the others keep their prompt.
        if (firstPin == null && actionPin != ActionPin.CREATE_PIN) {
            actionTextView.setText(getResources().getString(R.string.action_enter_pin));
        }
    }
}
