/*
 * Shows each device bonded to the default adapter as a name-and-address row, and returns the
 * tapped row's address to the caller.
 */
package startandroid.ru.errorout3light;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices, name and address; a tap returns the address under
 * EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class DeviceListActivity extends ListActivity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preset so that leaving with Back gives the caller a cancel with no address.
        setResult(Activity.RESULT_CANCELED);
        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        setListAdapter(pairedDevicesArrayAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The last 17 characters of the row are the address.
        String info = (String) getListAdapter().getItem(position);
        Intent intent = new Intent();
        // A Bluetooth address is six two-digit hex pairs joined by five colons, which is 17
        // characters.
        intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
