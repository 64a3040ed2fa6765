/*
 * Each test starts with startStandIns. It empties the account store, resets VehicleStandIn and
 * gives every media source a fixed length. It also clears each listed singleton's static instance
 * field by reflection, so the next getInstance builds a new object. Tests then act through
 * helpers: logIn types into the login form, nextStarted pops the next started intent, and waitFor
 * advances the main looper until a condition holds. shows, find and dialogImage inspect what is
 * visible. A new singleton keeps its state across tests unless its class name is added to
 * SINGLETONS.
 */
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

    /**
     * Class names are relative to the app package. Each class must declare a static field named
     * instance, or the reflection below throws and every test fails in setup.
     */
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
        // Every media source reports a 200 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
        for (String singleton : SINGLETONS) {
            Field instance = Class.forName("app.com.lightwave.connected." + singleton).getDeclaredField("instance");
            instance.setAccessible(true);
            // Setting instance to null makes the next lazy getInstance call construct a fresh
            // object.
            instance.set(null, null);
        }
        Field started = Class.forName("app.com.lightwave.connected.utils.SmartControlLifecycleHelper").getDeclaredField("startedActivities");
        started.setAccessible(true);
        // The static started-activity count goes back to 0 alongside the singletons, since static
        // fields outlive a single test.
        started.set(null, 0);
    }

    /** Creates the account on the account service and logs in through the login screen. */
    protected static WebServicesStandIn.Account logIn() throws InterruptedException {
        // Callers depend on these exact values, for example typing the same password back as the
        // old one when changing it.
        WebServicesStandIn.Account account = WebServicesStandIn.addAccount("ann@example.com", "secret1", "Ann", "Lee", "555-0100");
        org.robolectric.android.controller.ActivityController<SplashActivity> login = Robolectric.buildActivity(SplashActivity.class).setup();
        logIn(login.get(), account.email, account.password);
        waitFor(() -> login.get().isFinishing());
        // The login screen is taken through pause, stop and destroy so it does not stay alive
        // under the screens the test opens next.
        login.pause().stop().destroy();
        return account;
    }

    protected static void logIn(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.account_email_edit_text)).setText(email);
        ((EditText) activity.findViewById(R.id.account_password_edit_text)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    protected static Intent nextStarted(Activity activity) {
        // The intent is removed from the shadow's queue, so a second call returns the next one
        // started, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Forgets the screens started so far. */
    protected static void forgetStartedActivities(Activity activity) {
        // Each call removes one intent. Because of the ||, the for-result queue is read only once
        // the plain queue is empty, and the loop ends when both give null in the same pass.
        while (shadowOf(activity).getNextStartedActivity() != null || shadowOf(activity).getNextStartedActivityForResult() != null) {
            continue;
        }
    }

    /** Runs the main looper, its clock 50 ms a turn, until the condition holds, letting the app's worker threads finish. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s of real time. With a 5 ms sleep after each turn, that allows at
        // most about 2000 turns, so at most about 100 s of looper time.
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is checked only after a turn, so even a condition that already holds
            // costs one 50 ms advance.
            if (condition.getAsBoolean()) {
                return;
            }
            // The real sleep gives threads outside the looper time to post their results.
            Thread.sleep(5);
        }
        throw new AssertionError("Timed out waiting");
    }

    /** The name of the image the helper's dialog shows in its view of this id, or null. */
    protected static String dialogImage(int id) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // No dialog, a hidden dialog, or a dialog without this view all give null, which lets
        // callers poll this inside waitFor.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(id) == null) {
            return null;
        }
        android.graphics.drawable.Drawable image = ((android.widget.ImageView) dialog.findViewById(id)).getDrawable();
        // Gives the resource entry name, such as ic_button_cancel_e, when Robolectric knows the
        // resource the drawable was created from.
        return image == null ? null : dialog.getContext().getResources().getResourceEntryName(shadowOf(image).getCreatedFromResId());
    }

    /** Whether a view showing this text is on the screen of the activity. */
    protected static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    protected static boolean shows(android.app.Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text) != null;
    }

    protected static View find(View view, String text) {
        // isShown requires the view and every ancestor to be visible, so text on a hidden view
        // does not count. Subclasses such as EditText and Button match too.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        // The search is depth first in child order, and the first match wins.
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
