package app.com.lightwave.connected.utils;

import android.content.Context;

import com.flipkart.chatheads.ui.ChatHeadConfig;

/**
 * The installer mode chat head: one small head near the top right of the screen.
 */
public class SmartControlChatHeadConfig extends ChatHeadConfig {

    public SmartControlChatHeadConfig(Context context) {
        super(context);
        setHeadWidth(dpToPx(context, 56));
        setHeadHeight(dpToPx(context, 56));
        setInitialPosition(context.getResources().getDisplayMetrics().widthPixels - dpToPx(context, 72), dpToPx(context, 120));
    }

    private static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
