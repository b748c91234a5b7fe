package com.galnenix.ttappdriver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnenix.ttappdriver.activities.Refactor.UserController;
import com.quickblox.QBServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: brings up the replacements in stubs/, gives the device its
 * permissions, id and GPS fix, moves between the screens that MainActivity starts for a result,
 * and reads what a screen shows.
 */
public final class Host {

    public static final String DEVICE_ID = "356938035643809";

    private Host() {
    }

    /** Empties the replacements and the app's static state, as a fresh process would have it. */
    public static Application bringUp() throws Exception {
        endpoints.EndpointServer.start();
        endpoints.EndpointServer.reset();
        QBServer.reset();
        for (Field f : UserController.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, f.getType() == int.class ? (Object) 0 : f.getType() == boolean.class ? (Object) false : null);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        battery(80, false);
        for (int sound : new int[] {R.raw.push, R.raw.first, R.raw.second}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + sound)),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        return app;
    }

    /** The device's battery, as the sticky ACTION_BATTERY_CHANGED broadcast tells it. */
    public static void battery(int percent, boolean charging) {
        Intent status = new Intent(Intent.ACTION_BATTERY_CHANGED);
        status.putExtra(BatteryManager.EXTRA_LEVEL, percent);
        status.putExtra(BatteryManager.EXTRA_SCALE, 100);
        status.putExtra(BatteryManager.EXTRA_STATUS, charging
                ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(status);
    }

    /** The seed file that the start reads: the AppInfo record and one driver. */
    public static void seed() throws Exception {
        try (FileInputStream in = new FileInputStream("stubs/seed.json")) {
            QBServer.loadSeed(in);
        }
    }

    /** The device's GPS fix. */
    public static void deviceAt(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
    }

    /** Runs the main looper until the condition holds, letting background requests finish. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void later(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** Launches the screen that the parent last started for a result. */
    public static <T extends Activity> T next(Activity parent, Class<T> expected) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        if (started == null || !started.intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("Se esperaba " + expected.getSimpleName() + ", se inició "
                    + (started == null ? "nada" : started.intent.getComponent().getClassName()));
        }
        T child = Robolectric.buildActivity(expected, started.intent).setup().get();
        idle();
        return child;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    public static void back(Activity parent, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** The texts that a screen shows, one per line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The texts of the dialog shown last. */
    public static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        if (d != null && d.isShowing()) {
            texts(d.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** Presses the button with that text on the newest dialog that shows one. */
    public static void click(String text) {
        click("", text);
    }

    /** Presses the button on the newest dialog whose texts contain the content. */
    public static void click(String content, String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View root = shown.get(i).getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            texts(root, texts);
            View button = shown.get(i).isShowing() && texts.toString().contains(content) ? find(root, text) : null;
            if (button != null) {
                button.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("Ningún diálogo muestra " + text);
    }

    /** Presses the view of a screen that shows the text. */
    public static void press(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), text).performClick();
        idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View v, StringBuilder out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence shown = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The system destroys a screen, finished or not. */
    public static void destroy(Activity activity) {
        new android.app.Instrumentation().callActivityOnDestroy(activity);
        idle();
    }

    /** A screen started with startActivity (not for a result). */
    public static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
