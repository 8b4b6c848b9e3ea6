package startandroid.ru.errorout3light;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a device: an ELM327 Bluetooth OBD-II adapter plugged into a car. It is no
 * emulator of either; it answers each command that the app writes to the socket as the adapter
 * would, computed from the command and from the car it was given: the stored trouble codes
 * (erased by 14FF00) and whether the ECU answers at all (else NO DATA). Each whole answer is
 * written at once.
 */
public class Elm327 {
    /** The stand-ins by device address; a paired device without one does not answer. */
    public static final Map<String, Elm327> PAIRED = new HashMap<>();

    private final boolean ecuAnswers;
    private final List<Integer> codes = new ArrayList<>();
    private boolean echo = true;
    /** Every command received, in order. */
    public final List<String> received = new ArrayList<>();

    /** Codes such as "P0171", "C0123", "B1234", "U0101". */
    public Elm327(boolean ecuAnswers, String... codes) {
        this.ecuAnswers = ecuAnswers;
        for (String code : codes) {
            if (code.isEmpty()) continue;
            int letter = "PCBU".indexOf(code.charAt(0));
            this.codes.add(letter << 14 | Integer.parseInt(code.substring(1), 16));
        }
    }

    /** Makes the socket's output reach this adapter, and its answers the socket's input. */
    void attach(BluetoothSocket socket) {
        final PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                for (String command : new String(b, off, len).split("\r")) {
                    feeder.write(answer(command).getBytes());
                    feeder.flush();
                }
            }
        });
    }

    String answer(String command) {
        received.add(command);
        String cmd = command.replace(" ", "").toUpperCase();
        StringBuilder out = new StringBuilder(echo ? command + "\r" : "");
        if (cmd.equals("ATZ")) {
            echo = true;
            out.append("ELM327 v1.5\r");
        } else if (cmd.startsWith("AT")) {
            if (cmd.equals("ATE0") || cmd.equals("ATE1")) echo = cmd.endsWith("1");
            out.append("OK\r");
        } else if (cmd.matches("([0-9A-F]{2})+")) {
            out.append(ecuAnswers ? frames(ecu(cmd)) : "NO DATA\r");
        } else {
            out.append("?\r");
        }
        return out.append("\r>").toString();
    }

    /** The ECU's reply bytes to a request. */
    private List<Integer> ecu(String request) {
        List<Integer> reply = new ArrayList<>();
        if (request.equals("1092")) {
            reply.add(0x50);
            reply.add(0x92);
        } else if (request.equals("1800FF00")) {
            reply.add(0x58);
            reply.add(codes.size());
            for (int code : codes) {
                reply.add(code >> 8);
                reply.add(code & 0xFF);
                reply.add(0x20);
            }
        } else if (request.equals("14FF00")) {
            codes.clear();
            reply.add(0x54);
            reply.add(0xFF);
            reply.add(0x00);
        } else {
            // negative response: service not supported
            reply.add(0x7F);
            reply.add(Integer.parseInt(request.substring(0, 2), 16));
            reply.add(0x11);
        }
        return reply;
    }

    /** One line up to 7 bytes; else the byte count, then frames of 6, 7, 7, ... bytes. */
    private static String frames(List<Integer> bytes) {
        if (bytes.size() <= 7) return hex(bytes, 0, bytes.size()) + "\r";
        StringBuilder out = new StringBuilder(String.format("%03X \r", bytes.size()));
        for (int start = 0, frame = 0; start < bytes.size(); start = frame * 7 - 1) {
            int end = Math.min(bytes.size(), frame * 7 + 6);
            out.append(Integer.toHexString(frame++ % 16).toUpperCase()).append(": ")
                    .append(hex(bytes, start, end)).append("\r");
        }
        return out.toString();
    }

    private static String hex(List<Integer> bytes, int from, int to) {
        StringBuilder out = new StringBuilder();
        for (int b : bytes.subList(from, to)) out.append(String.format("%02X ", b));
        return out.toString();
    }
}
