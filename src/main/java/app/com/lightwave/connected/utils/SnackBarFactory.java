/*
 * Builds long-duration Snackbars in a caller's colours through one shared instance made on the
 * first request. Callers must call show() on the returned Snackbar themselves.
 */
package app.com.lightwave.connected.utils;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

public class SnackBarFactory {

    private static SnackBarFactory instance;

    public static SnackBarFactory getInstance() {
        if (instance == null) {
            instance = new SnackBarFactory();
        }
        return instance;
    }

    /**
     * Both colours are ARGB colour values, not resource ids. The text colour is set on the design
     * library's snackbar_text view.
     */
    public Snackbar createSnackbar(View view, String text, int backgroundColor, int textColor) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(backgroundColor);
        ((TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text)).setTextColor(textColor);
        return snackbar;
    }
}
