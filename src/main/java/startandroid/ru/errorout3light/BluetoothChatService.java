/*
 * Runs one Bluetooth connection at a time on two worker threads. connect() cancels any existing
 * threads and starts a ConnectThread. If it succeeds, it hands the socket to connected(), which
 * starts a ConnectedThread that reads until the stream fails. Either thread reports a failure
 * through connectionEnded(), which ignores a thread that is no longer current. That way an attempt
 * cancelled by stop() or by a newer connect() cannot reset the state again. mState and the two
 * thread fields are read and changed under this object's lock.
 */
package startandroid.ru.errorout3light;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Connects to the adapter through an RFCOMM socket to the serial-port UUID on a thread of its own,
 * then reads on another. It reports to the handler: 1 state changed (arg1 0 idle, 1 connecting,
 * 2 connected), 2 bytes read, 3 bytes written, 4 device name, 5 toast.
 */
public class BluetoothChatService {
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public BluetoothChatService(Context context, Handler handler) {
        mState = 0;
        mHandler = handler;
    }

    /**
     * The new state goes in arg1. The message is sent while the lock is held, so state messages
     * reach the handler in the order the states were set.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /** Drops any connection and goes idle. */
    public synchronized void start() {
        cancelThreads();
        setState(0);
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancelThreads();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        // Set after the thread starts, but still under the lock. A fast success or failure waits
        // on this lock in connected() or connectionEnded(), so the handler always sees 1 before 2
        // or 0.
        setState(1);
    }

    private synchronized void connected(ConnectThread thread, BluetoothSocket socket,
                                        BluetoothDevice device) {
        // A ConnectThread that finishes after stop() or a newer connect() has replaced it is
        // ignored here.
        if (thread != mConnectThread) return;
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(2);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(0);
    }

    /**
     * Not synchronized itself. Every caller (start, connect, stop) is synchronized, so the lock is
     * already held.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            // Writes only while connected. The thread is taken under the lock, but the socket
            // write runs outside it, so a slow write does not hold up connect() or stop().
            if (mState != 2) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /** Reports a failed or lost connection, unless the thread was cancelled meanwhile. */
    private void connectionEnded(Thread thread, String text) {
        synchronized (this) {
            // stop() closes the socket, which makes the read in ConnectedThread throw. By then the
            // field is already null, so the cancelled thread returns here with no toast and no
            // second state change.
            if (thread != mConnectThread && thread != mConnectedThread) return;
            mConnectThread = null;
            mConnectedThread = null;
        }
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        // Runs after the block above; setState takes the lock again on its own.
        setState(0);
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final boolean mmSecure;
        /**
         * volatile because cancel() runs on the caller's thread while run() assigns the socket on
         * this one.
         */
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            mmSecure = secure;
        }

        public void run() {
            try {
                mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(MY_UUID)
                        : mmDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                // Closes the socket that failed to connect before the failure is reported.
                cancel();
                connectionEnded(this, "Unable to connect device");
                return;
            }
            connected(this, mmSocket, mmDevice);
        }

        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        public void run() {
            try {
                InputStream in = mmSocket.getInputStream();
                while (true) {
                    // A buffer of its own per read: the handler reads it later on the UI thread.
                    byte[] buffer = new byte[1024];
                    int bytes = in.read(buffer);
                    // End of stream takes the same path as a read error, so a remote close is
                    // reported as a lost connection.
                    if (bytes < 0) throw new IOException("end of stream");
                    // arg1 is the count. Only the first bytes entries of buffer hold data; for
                    // example, a 10-byte read leaves the other 1014 as zero.
                    mHandler.obtainMessage(2, bytes, -1, buffer).sendToTarget();
                }
            } catch (IOException e) {
                connectionEnded(this, "Device connection was lost");
            }
        }

        void write(byte[] buffer) {
            try {
                OutputStream out = mmSocket.getOutputStream();
                out.write(buffer);
                // The written array is echoed as message 3 only after a successful write. A failed
                // write is dropped with no message.
                mHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
            }
        }

        void cancel() {
            try {
                // Closing the socket makes the blocked read in run() throw, which ends that
                // thread.
                mmSocket.close();
            } catch (IOException e) {
            }
        }
    }
}
