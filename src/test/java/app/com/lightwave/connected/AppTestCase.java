package app.com.lightwave.connected;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.com.lightwave.connected.ui.activity.SplashActivity;
import app.com.lightwave.connected.utils.AuthenticationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.VehicleStandIn;
import standin.WebServicesStandIn;

/**
 * Runs the app under Robolectric against the stand-ins of stubs/, with the app's singletons
 * started afresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final String[] SINGLETONS = {
            "utils.AuthenticationManager", "utils.VehicleCommandManager", "utils.InstallerModeTimerManager",
            "utils.VehicleStatusManager", "utils.StartFailedStatusManager", "utils.ShutdownStatusManager",
            "utils.AlarmStatusManager", "utils.SecurityStatusManager", "utils.ConnectedSoundManager",
            "utils.MyCarConnectivityManager", "utils.ConnectedKeystore",
            "services.bluetooth.SmartControlBluetoothManager", "services.bluetooth.SystemsListManager"};

    @Before
    public void startStandIns() throws Exception {
        WebServicesStandIn.start();
        WebServicesStandIn.accounts.clear();
        VehicleStandIn.reset();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
        for (String singleton : SINGLETONS) {
            Field instance = Class.forName("app.com.lightwave.connected." + singleton).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Creates the account on the account service and logs in through the login screen. */
    protected static WebServicesStandIn.Account logIn() throws InterruptedException {
        WebServicesStandIn.Account account = WebServicesStandIn.addAccount("ann@example.com", "secret1", "Ann", "Lee", "555-0100");
        logIn(Robolectric.setupActivity(SplashActivity.class), account.email, account.password);
        waitFor(() -> AuthenticationManager.getInstance().getCurrentUser() != null);
        return account;
    }

    protected static void logIn(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.account_email_edit_text)).setText(email);
        ((EditText) activity.findViewById(R.id.account_password_edit_text)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper, its clock 10 ms a turn, until the condition holds, letting the app's worker threads finish. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out waiting");
    }

    /** Whether a view showing this text is on the screen of the activity. */
    protected static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    protected static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
