/*
 * Runs MainActivity under Robolectric with a scripted list of taps read from system properties,
 * and prints the screen once after launch and again after each tap.
 */
package startandroid.ru.errorout3light;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The start: runs MainActivity in its host, Robolectric, with the stand-in adapter paired
 * ("OBDII") beside a device that does not answer ("Phone"), does the taps it is given as a person
 * would and prints what the screen shows after each. Not a test: it asserts nothing.
 *
 * mvn -q test -Dtest=StartApp -Dcodes=P0171,C0123 -Decu=off -Dtaps="connect;pick OBDII;read"
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String OBD_ADDRESS = "00:1D:A5:00:00:01";
    static final String PHONE_ADDRESS = "00:1D:A5:00:00:02";

    MainActivity activity;
    BluetoothChatFragment fragment;
    Elm327 car;
    private DeviceListActivity deviceList;
    private Intent deviceListIntent;
    private int toasts;

    @Test
    public void start() {
        launch(!"off".equals(System.getProperty("ecu")),
                System.getProperty("codes", "").split(","));
        System.out.println(screen());
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (tap.isEmpty()) continue;
            System.out.println("> " + tap);
            tap(tap);
            System.out.println(screen());
        }
    }

    /** Pairs the stand-in with a car that stores these codes, then starts the app. */
    void launch(boolean ecuAnswers, String... codes) {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice obd = bluetooth.getRemoteDevice(OBD_ADDRESS);
        BluetoothDevice phone = bluetooth.getRemoteDevice(PHONE_ADDRESS);
        shadowOf(obd).setName("OBDII");
        shadowOf(phone).setName("Phone");
        shadowOf(bluetooth).setBondedDevices(new LinkedHashSet<>(Arrays.asList(obd, phone)));
        car = new Elm327(ecuAnswers, codes);
        Elm327.PAIRED.clear();
        Elm327.PAIRED.put(OBD_ADDRESS, car);
        // as in a new process
        BluetoothChatFragment.mLanguage = 0;
        // Robolectric runs the app inside a JVM that outlives it, so these static fields would
        // otherwise keep values from an earlier run, which a new Android process would not.
        BluetoothChatFragment.setColor(0);
        activity = Robolectric.setupActivity(MainActivity.class);
        fragment = (BluetoothChatFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        settle();
    }

    /** One tap as a person makes it, then a person's pause of 3 s. */
    void tap(String tap) {
        String[] words = tap.trim().split(" ", 2);
        switch (words[0]) {
            case "connect":
                shadowOf(activity).clickMenuItem(R.id.secure_connect_scan);
                break;
            case "insecure":
                shadowOf(activity).clickMenuItem(R.id.insecure_connect_scan);
                break;
            case "discoverable":
                shadowOf(activity).clickMenuItem(R.id.discoverable);
                break;
            case "language":
                shadowOf(activity).clickMenuItem(R.id.language_set);
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                shadowOf(dialog).clickOnItem(Integer.parseInt(words[1]));
                break;
            case "pick":
                pick(words[1]);
                break;
            case "read":
                if (fragment.mSendButton.isClickable()) fragment.mSendButton.performClick();
                break;
            case "clear":
                if (fragment.btnClearError.isClickable()) fragment.btnClearError.performClick();
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
                break;
            default:
                throw new IllegalArgumentException("unknown tap: " + tap);
        }
        settle();
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null && started.getComponent() != null
                && started.getComponent().getClassName().equals(DeviceListActivity.class.getName())) {
            // On Android the system would start DeviceListActivity itself. Here the harness takes
            // the recorded intent and builds the activity, and pick later hands its result back
            // through receiveResult.
            deviceListIntent = shadowOf(activity).getNextStartedActivity();
            deviceList = Robolectric.buildActivity(DeviceListActivity.class, started).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Taps the device list's row of that name; its result goes back to the app, as Android does. */
    private void pick(String name) {
        ListView list = deviceList.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((String) rows.getItem(i)).startsWith(name + "\n")) {
                list.performItemClick(rows.getView(i, null, list), i, i);
            }
        }
        shadowOf(activity).receiveResult(deviceListIntent, shadowOf(deviceList).getResultCode(),
                shadowOf(deviceList).getResultIntent());
        deviceList = null;
    }

    /** Lets the service's threads and the adapter answer until nothing more happens. */
    static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 20; quiet++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (!main.isIdle()) {
                main.idle();
                quiet = 0;
            }
        }
    }

    /** The rows of the error list. */
    List<String> rows() {
        ListAdapter rows = fragment.listViewErrors.getAdapter();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) list.add((String) rows.getItem(i));
        return list;
    }

    /** What the screen shows, the device list while it is open, what the app asked the system. */
    String screen() {
        StringBuilder out = new StringBuilder();
        out.append("subtitle: ").append(activity.getActionBar().getSubtitle()).append('\n');
        out.append("buttons: [").append(fragment.mSendButton.getText()).append("] [")
                .append(fragment.btnClearError.getText())
                .append(fragment.btnClearError.isClickable() ? "]" : "] (dimmed)").append('\n');
        for (String row : rows()) out.append("list: ").append(row).append('\n');
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            out.append("asked the system: ").append(started.getAction())
                    .append(' ').append(started.getExtras()).append('\n');
        }
        if (deviceList != null) {
            ListAdapter rows = deviceList.getListView().getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                out.append("device list: ").append(((String) rows.getItem(i)).replace('\n', ' '))
                        .append('\n');
            }
        }
        return out.toString();
    }
}
