/*
 * Starts the app by showing BluetoothChatFragment.
 */
package startandroid.ru.errorout3light;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher: adds BluetoothChatFragment into its container with a fragment transaction.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a first start. After recreation the fragment manager restores its fragment, and
        // adding another would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new BluetoothChatFragment())
                    .commit();
        }
    }
}
