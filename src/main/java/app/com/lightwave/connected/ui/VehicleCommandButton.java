/*
 * A compound view that inflates an icon above a label and recolours its background, icon tint and
 * text to show how a vehicle command is progressing. Callers set the icon and name, then move the
 * button through ButtonState values with changeState. SUCCESS and ERROR schedule a return to
 * NEUTRAL on a Handler, and any later state cancels that return. Every constructor calls
 * initViews, so the colour fields and child views exist before any setter runs.
 */
package app.com.lightwave.connected.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.utils.ConnectedSoundManager;

import java.util.Locale;

public class VehicleCommandButton extends LinearLayout {
    private ImageView icon;
    /**
     * Tint for the icon and label in the neutral state; setIcon and setName apply it, and NEUTRAL
     * restores it.
     */
    private int tintColor;
    private TextView text;
    /**
     * The error, pending and success colours are translucent backgrounds read once in initViews;
     * the other states read their colours on each call.
     */
    private int errorColor;
    private int pendingColor;
    private int successColor;
    // Bound to the Looper of the thread that builds the button, the UI thread.
    private final Handler revertHandler = new Handler();

    public VehicleCommandButton(Context context) {
        super(context);
        initViews();
    }

    public VehicleCommandButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VehicleCommandButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflating with this view as the root attaches the layout here, so the id lookups below find
     * the icon and the label; the starting background is the same colour NEUTRAL sets.
     */
    private void initViews() {
        inflate(getContext(), R.layout.vehicle_command_button, this);
        icon = (ImageView) findViewById(R.id.vehicle_command_icon);
        text = (TextView) findViewById(R.id.vehicle_command_text);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.chatamsBlueWithAlpha));
        errorColor = ContextCompat.getColor(getContext(), R.color.tamarilloWithAlpha);
        pendingColor = ContextCompat.getColor(getContext(), R.color.greenForestWithAlpha);
        successColor = ContextCompat.getColor(getContext(), R.color.greenAppleWithAlpha);
        tintColor = ContextCompat.getColor(getContext(), R.color.chatamsBlue);
    }

    public void setIcon(Drawable icon) {
        this.icon.setImageDrawable(icon);
        // SRC_IN keeps the drawable's shape and paints it entirely in the tint colour.
        this.icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    public void setName(String name) {
        text.setText(name);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(tintColor);
        // Under a French locale only the lock and unlock labels shrink to 11 sp; every other
        // label, and every label in other languages, uses 17 sp.
        if (Locale.getDefault().getLanguage().equals("fr")) {
            if (name != null && (name.equals(getContext().getString(R.string.lock_text_view)) || name.equals(getContext().getString(R.string.unlock_text_view)))) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            } else {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            }
        } else {
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        }
        // Top margin is 16 for the French lock and unlock labels and 10 outside French, while
        // other French labels keep a zero margin; setMargins takes pixels, so these are not
        // density-scaled.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (Locale.getDefault().getLanguage().equals("fr")) {
            if (name != null && name.equals(getContext().getString(R.string.unlock_text_view))) {
                params.setMargins(0, 16, 0, 0);
            } else if (name != null && name.equals(getContext().getString(R.string.lock_text_view))) {
                params.setMargins(0, 16, 0, 0);
                text.setBottom(text.getPaddingBottom() + 1);
            }
        } else {
            params.setMargins(0, 10, 0, 0);
        }
        // These params replace the layout params the label had from the inflated layout.
        params.gravity = Gravity.CENTER;
        text.setLayoutParams(params);
    }

    /**
     * Reads back the label text, which is what setName set last.
     */
    public String getName() {
        return text.getText().toString();
    }

    public void setTextSize(int unit, float size) {
        text.setTextSize(unit, size);
    }

    /**
     * Each state sets only some properties and inherits the rest. PENDING changes only the
     * background and plays the press sound. ACCEPTED changes only the icon and text. Only NEUTRAL
     * re-enables the button, and only DISABLED disables it. A new state cancels a pending revert
     * to NEUTRAL.
     */
    public void changeState(ButtonState state) {
        // A null token removes every callback and message on this handler, and the only things it
        // carries are the revert runnables.
        revertHandler.removeCallbacksAndMessages(null);
        switch (state) {
            case NEUTRAL:
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.chatamsBlueWithAlpha));
                icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                text.setTextColor(tintColor);
                setEnabled(true);
                break;
            case PENDING:
                // The sound plays on every PENDING call, repeats included.
                ConnectedSoundManager.getInstance().play(ConnectedSoundManager.CommandSound.BUTTON_PRESSED);
                setBackgroundColor(pendingColor);
                break;
            case ACCEPTED:
                // The background keeps whatever the previous state set, for example the pending
                // colour after PENDING.
                icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.greenApple), PorterDuff.Mode.SRC_IN);
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.greenApple));
                break;
            case SUCCESS:
                setBackgroundColor(successColor);
                icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.greenApple), PorterDuff.Mode.SRC_IN);
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.greenApple));
                // The revert to NEUTRAL fires after 10 s unless another state is set in the
                // meantime.
                revertHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeState(ButtonState.NEUTRAL);
                    }
                }, 10000);
                break;
            case ERROR:
                setBackgroundColor(errorColor);
                icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.tamarillo), PorterDuff.Mode.SRC_IN);
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.tamarillo));
                // Same 10 s revert as SUCCESS.
                revertHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeState(ButtonState.NEUTRAL);
                    }
                }, 10000);
                break;
            case DISABLED:
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.jumboWithHigherAlpha));
                icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.jumbo), PorterDuff.Mode.SRC_IN);
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.jumbo));
                setEnabled(false);
                break;
        }
    }

    public enum ButtonState {
        NEUTRAL,
        PENDING,
        ACCEPTED,
        SUCCESS,
        ERROR,
        DISABLED,
    }
}
