/*
 * Hands reply text straight to the fragment's handler as message 2, with the count in arg1 and a
 * 1024-byte buffer, as ConnectedThread does. No socket or connection is involved, and each test
 * checks the error rows that result. The last test calls OutCodErr1 directly with code values.
 */
package startandroid.ru.errorout3light;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The reply forms that AnalysMess tells apart, handed to the handler as the service hands a read. */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {
    private final StartApp app = new StartApp();

    @Before
    public void launch() {
        app.launch(true);
    }

    private List<String> reply(String text) {
        byte[] buffer = new byte[1024];
        // Copies text.length() bytes, which equals getBytes().length only for ASCII text such as
        // these replies.
        System.arraycopy(text.getBytes(), 0, buffer, 0, text.length());
        app.fragment.mHandler.obtainMessage(2, text.length(), -1, buffer).sendToTarget();
        // Runs the queued message now, so the rows are ready when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return app.rows();
    }

    @Test
    public void pendingThenSingleFrame() {
        // 58 01 gives a count of 1, and the bytes 01 71 that follow give P0171.
        assertEquals(Arrays.asList("Found errors:   1", "P0171 - System too Lean (Bank 1)"),
                reply("7F 18 78 \r58 01 01 71 20 \r\r>"));
    }

    @Test
    public void pendingThenMultiFrameDescribesP0138AndNotP0238() {
        // Header 008 counts 8 bytes over the two frames: 58 02 01 38 20 02 38 20. That is count 2,
        // then the codes 0138 and 0238.
        assertEquals(Arrays.asList("Found errors:   2",
                "P0138 - O2 Sensor Circuit High Voltage (Bank 1 Sensor 2)",
                "P0238 - No error code description."),
                reply("7F 18 78 \r008 \r0: 58 02 01 38 20 02 \r1: 38 20 \r\r>"));
    }

    @Test
    public void clearedWithAndWithoutPending() {
        List<String> cleared = Arrays.asList("Errors have been cleared.", "Read the errors again.");
        assertEquals(cleared, reply("7F 14 78 \r54 FF 00 \r\r>"));
        // Empties the list, so the second reply's rows are checked alone.
        app.fragment.listViewErrorsArrayAdapter.clear();
        assertEquals(cleared, reply("54 FF 00 \r\r>"));
    }

    @Test
    public void undescribedCodesGetTheirLetterInEitherLanguage() {
        // The expected rows take the top two bits as the letter and the rest as four hex digits.
        // For example, 0x4123 has top bits 01, giving C and 0123; 0x9234 gives B1234; and 0xC555
        // gives U0555.
        app.fragment.OutCodErr1(0x4123);
        app.fragment.OutCodErr1(0x9234);
        app.fragment.OutCodErr1(0xC555);
        // mLanguage is static, so only the code added after it gets the Russian text.
        BluetoothChatFragment.mLanguage = 1;
        app.fragment.OutCodErr1(0x0005);
        assertEquals(Arrays.asList("C0123 - No error code description.",
                "B1234 - No error code description.", "U0555 - No error code description.",
                "P0005 - Нет описания кода."), app.rows());
    }
}
