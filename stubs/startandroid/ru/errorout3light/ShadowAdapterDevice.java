package startandroid.ru.errorout3light;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Part of the stand-in adapter: every secure or insecure socket is a fresh one, handed to the
 * Elm327 paired at the device's address; with none there, connect() fails.
 */
@Implements(BluetoothDevice.class)
public class ShadowAdapterDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return newSocket();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid)
            throws IOException {
        return newSocket();
    }

    private BluetoothSocket newSocket() throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Elm327 adapter = Elm327.PAIRED.get(device.getAddress());
        if (adapter == null) {
            // The shadow's connect() throws this only from a closed socket.
            shadowOf(socket).setConnectException(new IOException("no answer"));
            socket.close();
        } else {
            adapter.attach(socket);
        }
        return socket;
    }

    /** Closing the socket ends what the app reads from it, as a real socket's close does. */
    @Implements(BluetoothSocket.class)
    public static class ShadowAdapterSocket extends ShadowBluetoothSocket {
        @Implementation
        protected void close() throws IOException {
            super.close();
            getInputStreamFeeder().close();
        }
    }
}
