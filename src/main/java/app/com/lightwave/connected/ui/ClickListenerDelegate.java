/*
 * Counts clicks on a view and, from the fifth click on, starts an activity whose class name is the
 * app package plus ".ui.activity." plus the given name; the count stops at 5, so every later click
 * starts it again.
 */
package app.com.lightwave.connected.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class ClickListenerDelegate implements View.OnClickListener {

    private Context context;
    private String activityName;
    private int clickCount;

    public ClickListenerDelegate(Context context, String activityName) {
        clickCount = 0;
        this.context = context;
        this.activityName = activityName;
    }

    @Override public void onClick(View v) {
        if (clickCount < 5) clickCount++;
        if (clickCount == 5) {
            openActivity();
        }
    }

    private void openActivity() {
        Intent intent = new Intent();
        // The name is only joined, not checked: with activityName "AboutAppActivity" this targets
        // <package>.ui.activity.AboutAppActivity.
        intent.setClassName(context, context.getPackageName() + ".ui.activity." + activityName);
        context.startActivity(intent);
    }

}
