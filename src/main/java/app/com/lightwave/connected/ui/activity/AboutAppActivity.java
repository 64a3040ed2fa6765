/*
 * Hosts an about screen and lets the user swap it for the terms and conditions in the same
 * container. Back from the terms brings the about fragment in again instead of leaving, and back
 * from the about screen uses the default handling.
 */
package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;
import android.view.View;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.AboutAppFragment;
import app.com.lightwave.connected.ui.fragment.TermsAndConditionsFragment;

public class AboutAppActivity extends SmartControlActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new AboutAppFragment(), "about-app-fragment").commit();
        }
    }

    /**
     * replace is committed without addToBackStack, so default back handling has no entry to pop;
     * onBackPressed therefore restores the about fragment itself.
     */
    public void openEula(View view) {
        getFragmentManager().beginTransaction().replace(R.id.container, new TermsAndConditionsFragment(), "eula-fragment").commit();
    }

    @Override
    public void onBackPressed() {
        // The tag lookup finds the terms fragment only while it is in the container, because
        // replacing it removes it.
        if (getFragmentManager().findFragmentByTag("eula-fragment") instanceof TermsAndConditionsFragment) {
            getFragmentManager().beginTransaction().replace(R.id.container, new AboutAppFragment(), "about-app-fragment").commit();
        } else {
            super.onBackPressed();
        }
    }
}
