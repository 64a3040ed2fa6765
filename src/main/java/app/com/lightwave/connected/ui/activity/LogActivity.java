package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.LogFragment;

/**
 * Shows the log file; opened by five taps on the version of the About screen.
 */
public class LogActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        if (savedInstanceState == null) {
            fragment = new LogFragment();
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
