/*
 * Starts the splash screen without logging in first and checks that it shows the email and
 * password fields of the login form and the expected text in the version label.
 */
package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import app.com.lightwave.connected.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

    @Test
    public void launcherWithoutSavedUserShowsLoginScreen() {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        assertNotNull(activity.findViewById(R.id.account_email_edit_text));
        assertNotNull(activity.findViewById(R.id.account_password_edit_text));
        assertEquals("Version 2.10.18", ((TextView) activity.findViewById(R.id.app_version_text_view)).getText().toString());
    }
}
