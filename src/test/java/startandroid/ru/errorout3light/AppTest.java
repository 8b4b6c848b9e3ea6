/*
 * Drives the whole app under Robolectric through StartApp. Each test launches MainActivity with
 * OBDII paired to an Elm327 holding the given codes. It then taps menu items and buttons, and
 * checks the subtitle, toasts, the error rows, the menu icon and the commands the Elm327 received.
 * StartApp.tap idles 3 s of looper time after each tap, so timers a tap starts have run before the
 * next tap. Tests that need finer timing call performClick and settle directly.
 */
package startandroid.ru.errorout3light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** One test a job, through MainActivity and the stand-in adapter. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh StartApp with no earlier
     * activity or car.
     */
    private final StartApp app = new StartApp();

    private void taps(String... taps) {
        for (String tap : taps) app.tap(tap);
    }

    private String subtitle() {
        // String.valueOf turns a missing subtitle into "null" instead of failing inside
        // assertEquals.
        return String.valueOf(app.activity.getActionBar().getSubtitle());
    }

    private int iconResId() {
        // Compares the resource id the first menu item's icon was built from, which tells which of
        // the two Bluetooth icons is shown.
        return shadowOf(app.fragment.myMenu.getItem(0).getIcon()).getCreatedFromResId();
    }

    @Test
    public void startShowsButtonsWithClearDimmedAndBluetoothOn() {
        app.launch(true);
        assertEquals("Read Errors", app.fragment.mSendButton.getText().toString());
        assertEquals("Clear Errors", app.fragment.btnClearError.getText().toString());
        assertFalse(app.fragment.btnClearError.isClickable());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(R.drawable.ic_action_device_access_bluetooth_searching, iconResId());
        assertEquals("not connected", subtitle());
    }

    @Test
    public void readOrClearWhileNotConnectedOnlyToasts() {
        app.launch(true, "P0171");
        app.tap("read");
        assertEquals("You are not connected to a device", ShadowToast.getTextOfLatestToast());
        // Clicked directly, because tap("clear") skips a dimmed button, and Clear is dimmed from
        // the start.
        app.fragment.btnClearError.performClick();
        assertEquals("You are not connected to a device", ShadowToast.getTextOfLatestToast());
        // Neither click may reach the car or fill the list.
        assertTrue(app.car.received.isEmpty());
        assertTrue(app.rows().isEmpty());
    }

    @Test
    public void connectNamesTheDeviceAndADeviceThatDoesNotAnswerFails() {
        app.launch(true);
        taps("connect", "pick OBDII");
        assertEquals("connected to OBDII", subtitle());
        assertEquals("Connected to OBDII", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_action_device_access_bluetooth, iconResId());

        // A second launch replaces the activity and the car. The Phone device has no Elm327 entry,
        // so its socket's connect() throws.
        app.launch(true);
        taps("connect", "pick Phone");
        assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
        assertEquals("not connected", subtitle());
    }

    @Test
    public void insecureConnectThenReadWorks() {
        app.launch(true, "P0171");
        taps("insecure", "pick OBDII", "read");
        assertEquals(Arrays.asList("Found errors:   1", "P0171 - System too Lean (Bank 1)"), app.rows());
    }

    @Test
    public void theSameItemDisconnectsAndConnectsAgain() {
        app.launch(true, "P0171");
        taps("connect", "pick OBDII", "read", "connect");
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals("not connected", subtitle());
        assertTrue(app.rows().isEmpty());
        assertEquals(R.drawable.ic_action_device_access_bluetooth_searching, iconResId());

        taps("connect", "pick OBDII");
        assertEquals("connected to OBDII", subtitle());
    }

    @Test
    public void readSendsTheSetUpAndListsOneCodeThenClearWaits() throws InterruptedException {
        app.launch(true, "P0171");
        taps("connect", "pick OBDII");
        // performClick and settle instead of tap, so that no 3 s of looper time pass and the Clear
        // button's timer can be checked.
        app.fragment.mSendButton.performClick();
        StartApp.settle();
        assertEquals(Arrays.asList(app.fragment.CmdElmInit), app.car.received);
        assertEquals(Arrays.asList("Found errors:   1", "P0171 - System too Lean (Bank 1)"), app.rows());
        // Clear is still dimmed 1900 ms after the read and clickable by 2100 ms. It is re-enabled
        // somewhere in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(app.fragment.btnClearError.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(app.fragment.btnClearError.isClickable());

        // a read cut off by a disconnect starts again from ATZ
        app.fragment.mSendButton.performClick();
        // Real sleeps let the service threads run, and each idle delivers the answers received so
        // far to the handler.
        while (app.car.received.size() < 17) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first connect, while connected, disconnects. The second opens the device list for
        // the pick.
        taps("connect", "connect", "pick OBDII");
        app.car.received.clear();
        app.tap("read");
        // The new read must send the whole CmdElmInit list again from its start.
        assertEquals(Arrays.asList(app.fragment.CmdElmInit), app.car.received);
    }

    @Test
    public void readDecodesAMultiFrameListWithAnUndescribedCode() {
        // Five codes give more than seven reply bytes, so the Elm327 answers in numbered frames.
        app.launch(true, "P0171", "C0123", "P0300", "U0101", "P0005");
        taps("connect", "pick OBDII", "read");
        assertEquals(Arrays.asList("Found errors:   5", "P0171 - System too Lean (Bank 1)",
                "C0123 - No error code description.",
                "P0300 - Random/Multiple Cylinder Misfire Detected",
                "U0101 - Lost Communication with TCM", "P0005 - No error code description."), app.rows());
    }

    @Test
    public void readWithTheEcuSilent() {
        // With false, the Elm327 answers every hex request with NO DATA.
        app.launch(false, "P0171");
        taps("connect", "pick OBDII", "read");
        assertEquals(Arrays.asList("Not response from ECU."), app.rows());
    }

    @Test
    public void clearErasesTheCodes() {
        app.launch(true, "P0171", "P0172");
        taps("connect", "pick OBDII", "read", "clear");
        // The Elm327 erases its codes on 14FF00, so the next read finds none.
        assertEquals("14FF00", app.car.received.get(app.car.received.size() - 1));
        assertEquals(Arrays.asList("Errors have been cleared.", "Read the errors again."), app.rows());
        app.tap("read");
        assertEquals(Arrays.asList("Found errors:   0"), app.rows());
    }

    @Test
    public void russianSwitchesLabelsToastsStatusAndList() {
        app.launch(true, "P0171");
        // Picks item 1 of the language dialog. launch resets the static mLanguage to 0, so other
        // tests start in English.
        taps("language 1", "connect", "pick OBDII", "read");
        assertEquals("Считать ошибки", app.fragment.mSendButton.getText().toString());
        assertEquals("Удалить ошибки", app.fragment.btnClearError.getText().toString());
        assertEquals("подключено к OBDII", subtitle());
        // The latest toast is the wait message shown by the read.
        assertEquals("Пожалуйста, подождите…", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Найдено ошибок:   1", "P0171 - System too Lean (Bank 1)"), app.rows());
    }

    @Test
    public void discoverableAsksForThreeHundredSeconds() {
        app.launch(true);
        app.tap("discoverable");
        Intent asked = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, asked.getAction());
        assertEquals(300, asked.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void typedCommandIsSentOnTheEditorAction() {
        app.launch(true);
        taps("connect", "pick OBDII");
        EditText field = app.activity.findViewById(R.id.edit_text_out);
        field.setText("ATI");
        // Sends both the key down and the key up of Enter. Only "ATI" may arrive, so the key must
        // not send a second command.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        StartApp.settle();
        assertEquals(Arrays.asList("ATI"), app.car.received);
    }
}
