/*
 * Drives the account screens end to end under Robolectric: login from the splash screen, account
 * creation, forgotten and changed passwords, profile edits and logout. Each test sets up accounts
 * in WebServicesStandIn, fills EditTexts by id and clicks the screen's button. It then polls with
 * waitFor until the expected text, finished activity or account record appears. Results are judged
 * by the class of the next started intent, the account records WebServicesStandIn holds, and
 * AuthenticationManager's current user. The shared logIn() helper registers the account whose
 * email and password several tests type again later.
 */
package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import app.com.lightwave.connected.ui.activity.AccountConfigurationActivity;
import app.com.lightwave.connected.ui.activity.AuthenticationActivity;
import app.com.lightwave.connected.ui.activity.CreateAccountActivity;
import app.com.lightwave.connected.ui.activity.ForgottenPasswordActivity;
import app.com.lightwave.connected.ui.activity.ModifyPasswordActivity;
import app.com.lightwave.connected.ui.activity.ModifyUserInformationActivity;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.SplashActivity;
import app.com.lightwave.connected.utils.AuthenticationManager;

import android.support.design.widget.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.WebServicesStandIn;

public class AccountTest extends AppTestCase {

    /**
     * Replaces the text of the EditText with this id. A missing view or one that is not an
     * EditText fails the test with an exception.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void logInOpensTheRemoteControlScreen() throws Exception {
        // Long enough for Base64.DEFAULT to break the credentials into two lines.
        WebServicesStandIn.addAccount("fleet.manager.northern.region@example-logistics.org", "Correct-Horse-9", "Ann", "Lee", "555-0100");
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        // The credentials string is email, colon and password: 51 + 1 + 15 = 67 bytes. Base64
        // turns that into 92 characters, past the 76-character line of Base64.DEFAULT.
        logIn(activity, "fleet.manager.northern.region@example-logistics.org", "Correct-Horse-9");
        // The splash screen finishing shows that the login went through, and only then is the
        // started intent read.
        waitFor(activity::isFinishing);
        assertEquals(RemoteControlScreenActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndNoNetworkEachGiveTheirMessage() throws Exception {
        WebServicesStandIn.addAccount("ann@example.com", "secret1", "Ann", "Lee", "555-0100");
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        logIn(activity, "ann@example.com", "wrong");
        // The message is awaited rather than asserted at once, because the login answer arrives
        // through the app's worker threads.
        waitFor(() -> shows(activity, "Invalid credentials. Please try again."));

        // The network is dropped only after the first attempt, so that attempt still reached the
        // account service. With no active network info, even the correct password must end in the
        // connection message.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        logIn(activity, "ann@example.com", "secret1");
        waitFor(() -> shows(activity, "It seems you're not connected to Internet. Please try again."));
        // Neither failure moves the user on, so the splash screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startWithSavedUserLogsInAgain() throws Exception {
        // logIn() leaves a logged-in user behind. A fresh splash screen must then finish and open
        // the remote control screen with nothing typed.
        logIn();
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        waitFor(activity::isFinishing);
        assertEquals(RemoteControlScreenActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void createAccountLogsTheNewUserIn() throws Exception {
        // The phone field is never filled, so account creation must succeed without it.
        CreateAccountActivity activity = Robolectric.setupActivity(CreateAccountActivity.class);
        type(activity, R.id.account_email_edit_text, "bob@example.com");
        type(activity, R.id.account_email_edit_text_confirm, "bob@example.com");
        type(activity, R.id.account_password_edit_text, "pass22");
        type(activity, R.id.account_password_edit_text_confirm, "pass22");
        type(activity, R.id.first_name_edit_text, "Bob");
        type(activity, R.id.last_name_edit_text, "Ray");
        activity.findViewById(R.id.create_account_button).performClick();
        waitFor(activity::isFinishing);
        assertEquals(RemoteControlScreenActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The new record on the account service and the signed-in user both come from this one
        // form submission.
        assertEquals("pass22", WebServicesStandIn.accounts.get("bob@example.com").password);
        assertEquals("Bob", AuthenticationManager.getInstance().getCurrentUser().getFirstName());
    }

    @Test
    public void createAccountRefusesEachBadFormWithItsMessage() throws Exception {
        WebServicesStandIn.addAccount("ann@example.com", "secret1", "Ann", "Lee", "555-0100");
        CreateAccountActivity activity = Robolectric.setupActivity(CreateAccountActivity.class);
        // Each row holds the email, its confirmation, the password, its confirmation, the first
        // name, then the expected message. No row fills in the last name.
        String[][] cases = {
                {"", "", "", "", "Bob", "E-mail and first name are required."},
                {"bob@example", "bob@example", "a", "a", "Bob", "Please enter a valid e-mail address."},
                {"bob@example.com", "rob@example.com", "a", "a", "Bob", "The e-mails do not match."},
                {"bob@example.com", "bob@example.com", "a", "b", "Bob", "The passwords do not match."},
                {"ann@example.com", "ann@example.com", "a", "a", "Ann", "An account already exists for this e-mail."}};
        // All rows reuse one screen, so each row overwrites all five fields before clicking. Every
        // expected message differs, so a message left from the previous row cannot satisfy the
        // next wait.
        for (String[] form : cases) {
            type(activity, R.id.account_email_edit_text, form[0]);
            type(activity, R.id.account_email_edit_text_confirm, form[1]);
            type(activity, R.id.account_password_edit_text, form[2]);
            type(activity, R.id.account_password_edit_text_confirm, form[3]);
            type(activity, R.id.first_name_edit_text, form[4]);
            activity.findViewById(R.id.create_account_button).performClick();
            waitFor(() -> shows(activity, form[5]));
        }
        // The duplicate-email row must leave the existing account's stored password untouched.
        assertEquals("secret1", WebServicesStandIn.accounts.get("ann@example.com").password);
    }

    @Test
    public void forgottenPasswordSendsATemporaryPasswordAndReturns() throws Exception {
        WebServicesStandIn.Account account = WebServicesStandIn.addAccount("ann@example.com", "secret1", "Ann", "Lee", "555-0100");
        // The email reaches the screen only through the user_email extra; the test types nothing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgottenPasswordActivity.class).putExtra("user_email", "ann@example.com");
        ForgottenPasswordActivity activity = Robolectric.buildActivity(ForgottenPasswordActivity.class, intent).setup().get();
        activity.findViewById(R.id.send_temp_password_button).performClick();
        waitFor(activity::isFinishing);
        // Only that a temporary password exists is checked, not its value.
        assertFalse(account.temporaryPassword == null);
    }

    @Test
    public void accountSettingsEditNameAndPhone() throws Exception {
        WebServicesStandIn.Account account = logIn();
        // Turned, the screen still holds one settings page.
        AccountConfigurationActivity settings = Robolectric.buildActivity(AccountConfigurationActivity.class).setup().recreate().get();
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.container)).getChildCount());
        settings.findViewById(R.id.modify_information_table_row).performClick();
        // nextStarted takes the intent off the queue, and that same intent then launches the edit
        // screen with its extras.
        Intent edit = nextStarted(settings);
        assertEquals(ModifyUserInformationActivity.class.getName(), edit.getComponent().getClassName());

        // Because the record changes after login, a matching first-name field can only come from a
        // fresh read of the account service.
        account.firstName = "Anne";
        // The wait below also allows for the first-name field not existing yet.
        ModifyUserInformationActivity activity = Robolectric.buildActivity(ModifyUserInformationActivity.class, edit).setup().get();
        // The screen shows the account as the service has it.
        waitFor(() -> activity.findViewById(R.id.first_name_edit_text) != null
                && "Anne".equals(((EditText) activity.findViewById(R.id.first_name_edit_text)).getText().toString()));
        type(activity, R.id.first_name_edit_text, "Annie");
        type(activity, R.id.last_name_edit_text, "Lane");
        type(activity, R.id.account_phone_edit_text, "555-0199");
        activity.findViewById(R.id.save_modifications_button).performClick();
        waitFor(activity::isFinishing);
        // The save must update both the account service record and the user AuthenticationManager
        // holds locally.
        assertEquals("Annie Lane 555-0199", account.firstName + " " + account.lastName + " " + account.phone);
        assertEquals("Annie", AuthenticationManager.getInstance().getCurrentUser().getFirstName());
    }

    @Test
    public void changePasswordLogsInWithTheNewOne() throws Exception {
        WebServicesStandIn.Account account = logIn();
        // The old password is the one logIn() registered, and the new one contains a colon.
        ModifyPasswordActivity activity = Robolectric.setupActivity(ModifyPasswordActivity.class);
        type(activity, R.id.old_password_edit_text, "secret1");
        type(activity, R.id.new_password_edit_text, "be:tter2");
        type(activity, R.id.confirmation_password_edit_text, "be:tter2");
        activity.findViewById(R.id.change_password_button).performClick();
        waitFor(() -> "be:tter2".equals(account.password) && activity.isFinishing());
        // The stored credentials must be rebuilt from email, colon and the new password, encoded
        // with the same Base64.DEFAULT flags the test uses here.
        waitFor(() -> AuthenticationManager.getInstance().getCurrentUser().getCredentials().equals(Base64.encodeToString("ann@example.com:be:tter2".getBytes(), Base64.DEFAULT)));

        // A current password with a colon is checked whole.
        ModifyPasswordActivity again = Robolectric.setupActivity(ModifyPasswordActivity.class);
        type(again, R.id.old_password_edit_text, "be:tter2");
        type(again, R.id.new_password_edit_text, "better2");
        type(again, R.id.confirmation_password_edit_text, "better2");
        again.findViewById(R.id.change_password_button).performClick();
        waitFor(() -> "better2".equals(account.password) && again.isFinishing());

        // The password set before both changes must now be refused at login.
        SplashActivity login = Robolectric.setupActivity(SplashActivity.class);
        logIn(login, "ann@example.com", "secret1");
        waitFor(() -> shows(login, "Invalid credentials. Please try again."));
    }

    @Test
    public void logOutFromTheDrawerOpensTheLoginScreenAndForgetsTheUser() throws Exception {
        logIn();
        RemoteControlScreenActivity activity = Robolectric.setupActivity(RemoteControlScreenActivity.class);
        // The drawer item is passed straight to onNavigationItemSelected, so the drawer never has
        // to be opened.
        MenuItem logOut = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_disconnect);
        activity.onNavigationItemSelected(logOut);
        assertEquals(AuthenticationActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // Logging out must also clear AuthenticationManager's current user, not only open the
        // authentication screen.
        assertNull(AuthenticationManager.getInstance().getCurrentUser());

        SplashActivity start = Robolectric.setupActivity(SplashActivity.class);
        // waitFor(() -> true) still runs one 50 ms looper turn, giving the splash screen a turn to
        // act. With no saved user, it must stay open.
        waitFor(() -> true);
        assertFalse(start.isFinishing());
    }
}
