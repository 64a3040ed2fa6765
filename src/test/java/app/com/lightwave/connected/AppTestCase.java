package app.com.lightwave.connected;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
        for (String singleton : SINGLETONS) {
            Field instance = Class.forName("app.com.lightwave.connected." + singleton).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, letting the app's worker threads finish. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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
