/*
 * Checks the information screens: the help hub opening the app help page, the about screen's
 * version text and its EULA page with back navigation, and the log screen reached by tapping the
 * version. Pages are fragments swapped into each activity's container and found by tag. Web pages
 * are checked through the URL the shadow WebView last loaded.
 */
package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.com.lightwave.connected.ui.activity.AboutAppActivity;
import app.com.lightwave.connected.ui.activity.HelpHubActivity;
import app.com.lightwave.connected.ui.activity.LogActivity;
import app.com.lightwave.connected.ui.fragment.AboutAppFragment;
import app.com.lightwave.connected.ui.fragment.AppHelpFragment;
import app.com.lightwave.connected.ui.fragment.TermsAndConditionsFragment;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InformationTest extends AppTestCase {

    @Test
    public void helpHubOpensTheAppHelpPage() throws Exception {
        // Turned, the screen still holds one help hub.
        HelpHubActivity activity = Robolectric.buildActivity(HelpHubActivity.class).setup().recreate().get();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.container)).getChildCount());
        activity.findViewById(R.id.app_help_row).performClick();
        // The help page is added after the click, so its web view is awaited before the fragment
        // is looked up by tag.
        waitFor(() -> activity.findViewById(R.id.help_web_view) != null);
        assertTrue(activity.getFragmentManager().findFragmentByTag("app-help-fragment") instanceof AppHelpFragment);
        assertEquals("http://www.remote-service.example/help", shadowOf((WebView) activity.findViewById(R.id.help_web_view)).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsTheVersionAndTheEulaUntilBack() throws Exception {
        // Recreating first checks that a restored activity does not stack a second about page in
        // the container.
        AboutAppActivity activity = Robolectric.buildActivity(AboutAppActivity.class).setup().recreate().get();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.container)).getChildCount());
        assertEquals("2.10.18", ((TextView) activity.findViewById(R.id.app_version_text_view)).getText().toString());
        activity.findViewById(R.id.eula_button).performClick();
        waitFor(() -> activity.findViewById(R.id.terms_conditions_web_view) != null);
        assertEquals("http://www.remote-service.example/eula", shadowOf((WebView) activity.findViewById(R.id.terms_conditions_web_view)).getLastLoadedUrl());
        assertTrue(activity.getFragmentManager().findFragmentByTag("eula-fragment") instanceof TermsAndConditionsFragment);

        // Back pops the EULA page instead of closing the activity, which leaves the about page
        // under the about-app-fragment tag.
        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.app_version_text_view) != null);
        assertTrue(activity.getFragmentManager().findFragmentByTag("about-app-fragment") instanceof AboutAppFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fifthTapOnTheVersionShowsTheLogsToSendOrDelete() throws Exception {
        // logIn() makes a user current, and that user's email must then appear in the log text.
        logIn();
        AboutAppActivity about = Robolectric.setupActivity(AboutAppActivity.class);
        // Intents started earlier are drained so that peek sees only what the taps start.
        forgetStartedActivities(about);
        for (int tap = 1; tap <= 5; tap++) {
            about.findViewById(R.id.app_version_text_view).performClick();
            // peek leaves the intent queued, so only the fifth tap may leave one, and
            // getNextStartedActivity below still finds it.
            assertEquals(tap == 5, shadowOf(about).peekNextStartedActivity() != null);
        }
        Intent logsIntent = shadowOf(about).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), logsIntent.getComponent().getClassName());

        LogActivity logs = Robolectric.buildActivity(LogActivity.class, logsIntent).setup().get();
        String text = ((TextView) logs.findViewById(R.id.logs_text_view)).getText().toString();
        // The message argument prints the log text if the check fails.
        assertTrue(text, text.contains("LOG_DATE") && text.contains("ann@example.com"));

        ((TextView) logs.findViewById(R.id.recipient_email_edit_text)).setText("support@example.com");
        logs.findViewById(R.id.send_to_recipient_button).performClick();
        Intent mail = shadowOf(logs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The e-mail body must be exactly the text shown on screen.
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

        logs.findViewById(R.id.reset_log_file_button).performClick();
        assertEquals("No logs.", ((TextView) logs.findViewById(R.id.logs_text_view)).getText().toString());
        // Resetting replaces the shown text and deletes the connected_logs/debug_logs file under
        // the external cache directory.
        assertFalse(new File(logs.getExternalCacheDir(), "connected_logs/debug_logs").exists());
    }
}
