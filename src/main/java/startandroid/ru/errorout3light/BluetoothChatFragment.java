/*
 * Drives a Bluetooth serial link to a diagnostic adapter and lists the fault codes it reports. The
 * user picks a device in DeviceListActivity, BluetoothChatService connects, and the service
 * reports back through mHandler. Each of the two buttons starts a fixed command sequence. Every
 * reply that mHandler receives goes to AnalysMess, which sends the next command of the running
 * sequence, matches the reply's ASCII hex text at fixed positions, decodes it into ReadData, and
 * lists it through ParsingError, OutCodErr1 and OUTerror. The flags ReadError and ClearError pick
 * the active sequence, and the static mLanguage picks English or Russian text throughout.
 */
package startandroid.ru.errorout3light;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The hosting FragmentActivity's hierarchy must contain a view with id readLayout, because
 * onViewCreated looks that view up on the activity rather than on the fragment's own view.
 */
public class BluetoothChatFragment extends Fragment {
    public boolean readAnswer = true;
    private static final String TAG = "BluetoothChatFragment";
    public LinearLayout readLayout;
    public Button mSendButton;
    private ListView mConversationView;
    private EditText mOutEditText;
    public Button btnClearError;
    public ListView listViewErrors;
    /**
     * False while the read sequence runs, since AnalysMess advances nCmdElmInit only when this is
     * false. The send button clears it and the clear button sets it.
     */
    public boolean ReadError = true;
    /**
     * The mirror of ReadError for the clear sequence. Each button sets one flag true and the other
     * false, so after any click at most one sequence advances per reply.
     */
    public boolean ClearError = true;
    public MenuItem item;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. The secure
     * and insecure codes lead to connectDevice with the matching flag.
     */
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * Index into CmdElmInit of the command last sent. The send button resets it to 0 before
     * sending entry 0, and AnalysMess increments it once per reply.
     */
    public int nCmdElmInit=0;
    /**
     * Same role for Cmd14FF00, which the clear button starts.
     */
    public int nCmd14FF00=0;
    /**
     * The read sequence, sent one element per reply from element 0 on. It shares its first
     * eleven entries with Cmd14FF00; only the last command differs.
     */
    public String[] CmdElmInit = new String[] {"ATZ", "ATE1","ATSP6","ATD0","ATSH7E0",
            "ATCRA7E8","ATFCSH7E0","ATFCSD30080A","ATFCSM1","ATE0", "1092", "1800FF00"};
    /**
     * The clear sequence, sent the same way as CmdElmInit but started from the clear button.
     */
    public String[] Cmd14FF00= new String[] {"ATZ", "ATE1","ATSP6","ATD0","ATSH7E0",
            "ATCRA7E8","ATFCSH7E0","ATFCSD30080A","ATFCSM1","ATE0", "1092", "14FF00"};
    /**
     * Rows shown in listViewErrors: status lines, the error count and one line per code. It is
     * created in setupChat, so it is null until onStart has run.
     */
    public ArrayAdapter<String> listViewErrorsArrayAdapter;
    public int lang;
    /**
     * Bytes decoded from a reply's hex text. Index 0 doubles as a marker: ParsingError lists only
     * when it is 0x58, and AnalysMess zeroes it after handling each reply.
     */
    byte[] ReadData = new byte[1024];
    /**
     * Scratch copy of a reply with its leading header cut off. MultiStrOneStrResponse compacts it
     * before it is decoded.
     */
    byte[] DataInterim = new byte[1024];
    Context context;
    /**
     * Only index 0 is used; it holds the error count copied from ReadData[1].
     */
    byte[] CountError = new byte[4];
    /**
     * Static, so setColor and onDestroy can reset it. The connected branch sets it to 1, and a
     * value above 0 tells the not-connected branch to restore the searching icon.
     */
    public static int colorIcon = 0;
    /**
     * Set in onCreateOptionsMenu. Item 0 is the icon that is swapped on connect and on disconnect.
     */
    Menu myMenu;
    public Menu menu;

    /**
     * Filled from the device-name message (case 4) and used in the connected subtitle.
     */
    private String mConnectedDeviceName = null;
    private ArrayAdapter<String> mConversationArrayAdapter;

    private StringBuffer mOutStringBuffer;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Created in setupChat, or in connectDevice if it is still null, and stopped and set to null
     * in onDestroy. Callers compare its state with 0, 1 and 2, which the handler reads as not
     * connected, connecting and connected.
     */
    public BluetoothChatService mChatService = null;
    /**
     * Language index: 0 selects English text and 1 selects Russian. Being static, it keeps its
     * value for the life of the process, across fragment instances.
     */
    public static int mLanguage = 0;
    /**
     * Hint text toasted by both buttons. It is chosen in onViewCreated and again in the language
     * dialog.
     */
    String  inf="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the connect menu appears.
        setHasOptionsMenu(true);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity is finished; onStart still runs and skips the adapter,
        // and the other methods assume mBluetoothAdapter is not null.
        if (mBluetoothAdapter == null) {
            FragmentActivity activity = getActivity();
            if (mLanguage == 0){
                Toast.makeText(activity, "Bluetooth is not available", Toast.LENGTH_LONG).show();}
            if (mLanguage == 1){
                Toast.makeText(activity, "Блютуз недоступен", Toast.LENGTH_LONG).show();}
            activity.finish();
        }
    }

    /**
     * Returns the language index held in mLanguage.
     */
    public static int getLanguage() {
        return mLanguage;
    }

    @Override
    public void onStart() {
        super.onStart();
        // enable() switches Bluetooth on without asking the user and returns before the adapter is
        // on, so setupChat may run while the adapter is still turning on.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
        }
        // setupChat needs the views found in onViewCreated, which runs before onStart. The null
        // check limits setup to one per service.
        if (mChatService == null) setupChat();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChatService != null) {
            // Resets the static icon flag so that no connected state carries over once the service
            // is gone.
            BluetoothChatFragment.setColor(0);
            mChatService.stop();
            mChatService = null;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Only an idle service is started again; a service that is connecting or connected is left
        // alone.
        if (mChatService != null) {
            // 0: service idle
            if (mChatService.getState() == 0) {
                mChatService.start();
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bluetooth_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mConversationView = view.findViewById(R.id.in);
        listViewErrors = view.findViewById(R.id.listViewErrors);
        mOutEditText = view.findViewById(R.id.edit_text_out);
        readLayout = view.findViewById(R.id.readLayout);
        mSendButton = view.findViewById(R.id.button_send);
        btnClearError = view.findViewById(R.id.btnClearError);
        // The clear button stays inert and faded until a read is started. setupChat re-applies the
        // non-clickable state after it attaches its listener.
        btnClearError.setClickable(false);
        btnClearError.setAlpha(0.5f);
        // The chat list and the text input stay hidden; only the button row and the error list are
        // used.
        mConversationView.setVisibility(View.GONE);
        mOutEditText.setVisibility(View.GONE);
        // Looked up on the activity rather than on the fragment's view, so the activity's
        // hierarchy must contain this id.
        LinearLayout layoutMessages = getActivity().findViewById(R.id.readLayout);
        layoutMessages.setVisibility(View.VISIBLE);
        // English labels are set in code. In the other branch the button labels keep whatever the
        // layout gives them, and only the hint changes.
        if (mLanguage == 0) {
            mSendButton.setText("Read Errors");
            btnClearError.setText("Clear Errors");
            inf=getString(R.string.info_eng);
        } else {
            inf=getString(R.string.info);
        }

    }

    /**
     * Builds the two adapters, wires both buttons and creates the service. onStart calls it while
     * mChatService is null, after onViewCreated has found the views it uses.
     */
    public void setupChat() {
        Log.d(TAG, "setupChat()");
        // Both adapters use the same row layout. mConversationArrayAdapter is only ever cleared,
        // on connect.
        mConversationArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.message);
        listViewErrorsArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.message);
        mConversationView.setAdapter(mConversationArrayAdapter);
        listViewErrors.setAdapter(listViewErrorsArrayAdapter);
        mOutEditText.setOnEditorActionListener(mWriteListener);
        // Starts the read sequence. AnalysMess continues it as replies arrive.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getView is null once the view has been destroyed, and then the click does
                // nothing.
                View view = getView();
                if (view != null) {
                Toast toast = Toast.makeText(getActivity(),
                        inf, Toast.LENGTH_SHORT);
                toast.show();
                // Setting ClearError to true stops a clear sequence that is running, so from here
                // only the read sequence advances.
                ClearError = true;
                ReadError = false;
                listViewErrorsArrayAdapter.clear();
                nCmdElmInit = 0;
                // Only the first command is sent here; AnalysMess sends each later one when a
                // reply arrives. If there is no connection, sendMessage only toasts, but the flags
                // stay set.
                sendMessage(CmdElmInit[nCmdElmInit]);
                    mOutEditText.setVisibility(View.GONE);
                listViewErrors.setVisibility(View.VISIBLE);
                
                
                
                    // The Handler is created on the UI thread, so the runnable runs there. The
                    // clear button is enabled 2100 ms after a read starts, whether or not any
                    // reply has come.
                    new Handler().postDelayed(new Runnable() {
                  public void run() {
                      btnClearError.setClickable(true);
                      btnClearError.setAlpha(1.0f);
                  }
              }, 2100);
                }
            }
        });
        btnClearError.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
                View view = getView();
                if (view != null) {
                    Toast toast = Toast.makeText(getActivity(),
                            inf, Toast.LENGTH_SHORT);
                    toast.show();
                    ReadError = true;
                    ClearError = false;
                    listViewErrorsArrayAdapter.clear();
                    // Restarts the clear sequence at its first command, which AnalysMess then
                    // continues.
                    nCmd14FF00 = 0;
                    sendMessage(Cmd14FF00[nCmd14FF00]);
                listViewErrors.setVisibility(View.VISIBLE);
                mOutEditText.setVisibility(View.GONE);
                }
            }
        });
        // setOnClickListener made the clear button clickable again; it waits for a read.
        btnClearError.setClickable(false);
        // The service reports back through mHandler. It must exist before either button or
        // sendMessage is used, because both read its state.
        mChatService = new BluetoothChatService(getActivity(), mHandler);
        mOutStringBuffer = new StringBuffer("");
    }

    private void ensureDiscoverable() {
        // Asks the user only when the adapter is not already connectable and discoverable, and
        // requests 300 seconds of discoverability.
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
          ) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    /**
     * Sends one command over the service. When the link is not connected, it only toasts in the
     * current language and writes nothing.
     */
    public void sendMessage(String message) {
            // 2: connected
            if (mChatService.getState() != 2) {
            if (mLanguage == 0){
                Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();}
            if (mLanguage == 1){
                Toast.makeText(getActivity(), R.string.not_connected_ru, Toast.LENGTH_SHORT).show();}
            return;
            }
        // The carriage return ends each command. Because it is appended first, the length check
        // below always passes, so once connected the write always happens: ATZ goes out as its
        // three characters plus CR.
        message = message + "\r";
        if (message.length() > 0) {
            // getBytes uses the platform default charset, which keeps these plain ASCII commands
            // at one byte per character.
            byte[] send = message.getBytes();
            mChatService.write(send);
        }
    }
    private TextView.OnEditorActionListener mWriteListener
            = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Only IME_NULL with ACTION_UP, a hardware Enter key release, sends. Returning true
            // consumes every editor action, including those that send nothing.
            if (actionId == EditorInfo.IME_NULL
                    && event.getAction() == KeyEvent.ACTION_UP) {
                String message = view.getText().toString();
                sendMessage(message);
            }
            return true;
        }
    };

    /**
     * Both overloads do nothing when the fragment is detached or when the activity has no
     * framework ActionBar.
     */
    private void setStatus(int resId) {
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        final ActionBar actionBar = activity.getActionBar();
        if (null == actionBar) {
            return;
        }
        actionBar.setSubtitle(resId);
    }

    private void setStatus(CharSequence subTitle) {
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        final ActionBar actionBar = activity.getActionBar();
        if (null == actionBar) {
            return;
        }
        actionBar.setSubtitle(subTitle);
    }

    /**
     * Static, so callers without an instance can reset the connected-icon flag.
     */
    public static void setColor(int color) {
        colorIcon = color;
    }

    /**
     * Bound to the Looper of the thread that constructs the fragment. The service posts state,
     * read, write, device-name and toast messages here by their what codes.
     */
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment is detached; only the two toast cases check it.
            FragmentActivity activity = getActivity();
            switch (msg.what) {
                case 1: // connection state changed
                    switch (msg.arg1) {
                        case 2: // connected
                            if (mLanguage == 0){
                                setStatus(getString(R.string.title_connected_to, mConnectedDeviceName));}
                            if (mLanguage == 1){
                                setStatus(getString(R.string.title_connected_to_ru, mConnectedDeviceName));}
                            Resources res=getResources();
                            // myMenu is used here without a null check, so onCreateOptionsMenu
                            // must have run before a connection completes.
                            myMenu.getItem(0).setIcon(res.getDrawable(R.drawable.ic_action_device_access_bluetooth));
                            // Records that the connected icon is showing, so the not-connected
                            // branch knows to switch it back.
                            colorIcon = 1;
                            mConversationArrayAdapter.clear();
                            break;
                        case 1: // connecting
                            if (mLanguage == 0){
                                setStatus(R.string.title_connecting);}
                            if (mLanguage == 1){
                                setStatus(R.string.title_connecting_ru);}
                            break;
                        case 0: // not connected
                            if (mLanguage == 0){
                                setStatus(R.string.title_not_connected);}
                            if (mLanguage == 1){
                                setStatus(R.string.title_not_connected_ru);}
                            // The icon is swapped back only after a connection has set colorIcon.
                            // The menu may not exist yet, hence the inner null check.
                            if (colorIcon > 0) {
                                if (myMenu != null) {
                                    myMenu.getItem(0).setIcon(ContextCompat.
                                            getDrawable(getActivity(), R.drawable.ic_action_device_access_bluetooth_searching));
                                    myMenu.findItem(R.id.secure_connect_scan).setTitle(getString(R.string.secure_connect));
                                }
                            }
                            break;
                    }
                    break;
                case 3: // data written
                    break;
                case 2: // data read
                    // The buffer arrives with its byte count in arg1. AnalysMess expects the
                    // buffer to be long enough for the fixed positions it tests, up to index 19
                    // when the earlier positions match.
                    byte[] readBuf =  (byte[]) msg.obj; 
                    AnalysMess(readBuf, msg.arg1);
                    break;
                case 4: // device name
                    // Stored for the connected subtitle and used in the toast below.
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    if (null != activity) {
                        if (mLanguage == 0){
                        Toast.makeText(activity, "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();}
                        if (mLanguage == 1){
                        Toast.makeText(activity, "Подключено к " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();}
                    }
                    break;
                case 5: // toast
                    if (null != activity) {
                        Toast.makeText(activity, msg.getData().getString("toast"),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

        // Handles one reply in three steps: it sends the next command of the running sequence,
        // tests the reply text at fixed positions to choose how to decode it, and finally lists
        // any count and codes left in ReadData. It always returns true.
        public boolean AnalysMess(byte readBuf[], int lengthMess) {
            if (ReadError == false) {
                // The reply to command n triggers command n+1. When the reply to ATZ at index 0
                // arrives, the index becomes 1 and ATE1 is written. The write goes straight to the
                // service, without the connection check in sendMessage.
                nCmdElmInit++;
                if (nCmdElmInit < CmdElmInit.length) {
                    String message = CmdElmInit[nCmdElmInit] + "\r";
                    byte[] send = message.getBytes();
                    mChatService.write(send);
                }
                // After the reply to the last command the index passes the end, nothing is sent,
                // and the index returns to 0.
                if (nCmdElmInit == CmdElmInit.length) nCmdElmInit=0;
            }
            if (ClearError == false) {
                // Mirrors the read branch for the clear sequence. Each branch runs only on its own
                // flag, so after either button is used a reply advances just one sequence.
                nCmd14FF00++;
                if (nCmd14FF00 < Cmd14FF00.length) {
                    String message = Cmd14FF00[nCmd14FF00] + "\r";
                    byte[] send = message.getBytes();
                    mChatService.write(send);
                    readAnswer=true;
                }
                // Same reset rule as the read sequence.
                if (nCmd14FF00 == Cmd14FF00.length) nCmd14FF00=0;
            }

            // Matches six characters at positions 0-1, 3-4 and 6-7, pairs three characters apart
            // as in the hex text. This case shows the cleared message instead of decoded data.
            if (((readBuf[0] == 0x37) && (readBuf[1] == 0x46)) && ((readBuf[3] == 0x31) &&
                    (readBuf[4] == 0x34)) && ((readBuf[6] == 0x37) &&
                    (readBuf[7] == 0x38))) {
                listViewErrorsArrayAdapter.clear();
                if (mLanguage == 0){
                    listViewErrorsArrayAdapter.add( "Errors have been cleared.");
                    listViewErrorsArrayAdapter.add( "Read the errors again." );}
                if (mLanguage == 1){
                listViewErrorsArrayAdapter.add( "Удаление ошибок выполнено.");
                listViewErrorsArrayAdapter.add( "Проведите повторное чтение ошибок." );}
                // With the marker zeroed, ParsingError ignores ReadData unless a later branch
                // decodes this reply again.
                ReadData[0] = 0;
            }
            // The same three pairs plus characters 10-11. The data starts at index 10, so
            // ASChexArray1 decodes from there and ParsingError lists it at once.
            if (((readBuf[0] == 0x37) && (readBuf[1] == 0x46)) && ((readBuf[3] == 0x31) &&
                    (readBuf[4] == 0x38)) && ((readBuf[6] == 0x37) && (readBuf[7] == 0x38))
                    && (readBuf[10] == 0x35) && (readBuf[11] == 0x38)) {
                listViewErrorsArrayAdapter.clear();
                // Groups are three characters apart from index 10: ReadData[0] comes from
                // characters 10-11, ReadData[1] from 13-14, and so on.
                ASChexArray1(readBuf, ReadData, lengthMess, 10);
                ParsingError(ReadData);
                ReadData[0] = 0;
            }
            // A variant with a different character at index 10 and data starting at 18. The bytes
            // from 18 on are copied to DataInterim, compacted, decoded from the start and listed.
            if (((readBuf[0] == 0x37) && (readBuf[1] == 0x46)) && ((readBuf[3] == 0x31) &&
                    (readBuf[4] == 0x38)) && ((readBuf[6] == 0x37) && (readBuf[7] == 0x38))
                    && (readBuf[10] == 0x30) && (readBuf[18] == 0x35) && (readBuf[19] == 0x38)) {
                listViewErrorsArrayAdapter.clear();
                // The copy is bounded by the reported length, the scratch size and the end of the
                // buffer, so i + 18 never passes the end of readBuf.
                for (int i = 0; i < lengthMess && i < DataInterim.length
                        && i + 18 < readBuf.length; i++) {
                    DataInterim[i] = readBuf[i + 18];
                }
                // Removes four bytes at each of eight fixed offsets before the text is decoded.
                MultiStrOneStrResponse(DataInterim);
                ASChexArray(DataInterim, ReadData, lengthMess);
                ParsingError(ReadData);
                ReadData[0] = 0;
            }
            // A first character from 0x31 to 0x39 decodes the whole reply from index 0. This range
            // includes 0x37, so the three pattern replies above are decoded again here and
            // ReadData is overwritten.
            if ((readBuf[0] >= 0x31) & (readBuf[0] <= 0x39)) {
                ReadData[0] = 0;
                ASChexArray(readBuf, ReadData, lengthMess);
            }
            else {
                // A first character of 0x30 drops the first eight bytes, then compacts and decodes
                // like the variant at 18, leaving the result for the final ParsingError.
                if (readBuf[0] == 0x30) {
                    for (int i = 0; i < lengthMess && i < DataInterim.length
                            && i + 8 < readBuf.length; i++) {
                        DataInterim[i] = readBuf[i + 8];
                    }
                    MultiStrOneStrResponse(DataInterim);
                    ASChexArray(DataInterim, ReadData, lengthMess);
                }
            }
            // A reply starting with these two characters replaces the list with a single
            // no-response line.
            if ((readBuf[0] == 0x4E) && (readBuf[1] == 0x4F)) {
                listViewErrorsArrayAdapter.clear();
                if (mLanguage == 0){
                    listViewErrorsArrayAdapter.add("Not response from ECU.");}
                if (mLanguage == 1){
                    listViewErrorsArrayAdapter.add( "Нет ответа от эбу." );}
                ReadData[0] = 0;
            }
            // A decoded first byte of 0x54 shows the cleared message instead of a code list.
            if (ReadData[0] == 0x54) {
                listViewErrorsArrayAdapter.clear();
                if (mLanguage == 0){
                    listViewErrorsArrayAdapter.add( "Errors have been cleared.");
                listViewErrorsArrayAdapter.add( "Read the errors again." );}
                if (mLanguage == 1){
                    listViewErrorsArrayAdapter.add( "Удаление ошибок выполнено.");
                listViewErrorsArrayAdapter.add( "Проведите повторное чтение ошибок." );}
                ReadData[0] = 0;
            }

            // Lists whatever the branches left in ReadData; it acts only when the marker is 0x58.
            // Zeroing afterwards stops a later reply that decodes nothing from listing this data
            // again.
            ParsingError(ReadData);
            ReadData[0] = 0;

            return true;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two device-list requests are handled. A cancelled pick or any other request
        // code does nothing.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, true);
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, false);
                }
                break;
        }
    }

    private void connectDevice(Intent data, boolean secure) {
        // getRemoteDevice throws IllegalArgumentException if the returned string is not a valid
        // Bluetooth address.
        String address = data.getExtras()
                .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (mChatService == null) {
            mChatService = new BluetoothChatService(context, mHandler);
        }
        // The secure flag comes unchanged from the request code handled in onActivityResult.
        mChatService.connect(device, secure);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Saved so that mHandler can change the icon and title later; the handler's connected
        // branch relies on this having run.
        myMenu = menu;
        inflater.inflate(R.menu.bluetooth_chat, menu);
        // The menu starts with the searching icon, and the connected state swaps it.
        myMenu.getItem(0).setIcon(ContextCompat.
                getDrawable(getActivity(), R.drawable.ic_action_device_access_bluetooth_searching));
        myMenu.findItem(R.id.secure_connect_scan).setTitle(getString(R.string.secure_connect));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serverIntent = null;
        switch (item.getItemId()) {
            case R.id.secure_connect_scan:
                // The secure item toggles the link. When connected, it stops the link. In any
                // other non-idle state, it cancels the attempt. When idle, or when there is no
                // service yet, it opens the device list.
                if (mChatService != null) {
                    // 2: connected, 0: idle
                    if (mChatService.getState() == 2) {
                        Toast toast = Toast.makeText(getActivity(),
                                R.string.disconnect, Toast.LENGTH_SHORT);
                        toast.show();
                        mChatService.stop();
                        // Clears the listed codes so that results from the old link are not left
                        // on screen.
                        listViewErrorsArrayAdapter.clear();
                        return true;
                    } else {
                        if (mChatService.getState() != 0) {
                            mChatService.stop();
                            listViewErrorsArrayAdapter.clear();
                            return true;
                        } else {
                            serverIntent = new Intent(getActivity(), DeviceListActivity.class);
                            // The result returns to onActivityResult with
                            // REQUEST_CONNECT_DEVICE_SECURE, which calls connectDevice with secure
                            // set to true.
                            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                            return true;
                        }
                    }
                } else {
                    serverIntent = new Intent(getActivity(), DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                    return true;
                }

            case R.id.insecure_connect_scan:
                serverIntent = new Intent(getActivity(), DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
                return true;

            case R.id.discoverable:
                ensureDiscoverable();
                return true;
            case R.id.language_set:
                mLanguage = showLanguageDialog();
                return true;


        }
        return false;
    }

    /**
     * Lists codes only when ReadData[0] is 0x58. ReadData[1] holds the count, and codes follow
     * from index 2 in groups of three.
     */
    public void ParsingError(byte[] ReadData) {
        if (ReadData[0] == 0x58) {
            // Stored as a signed byte, so counts above 127 read as negative and fail the 0 to 15
            // test on the English line.
            CountError[0]=ReadData[1];
            if ((CountError[0]>=0)&(CountError[0])<=15)
                if (mLanguage == 0){
                    listViewErrorsArrayAdapter.add( "Found errors:   " + Integer.toString(CountError[0]));
                }
            if (mLanguage == 1){
                listViewErrorsArrayAdapter.add( "Найдено ошибок:   " + Integer.toString(CountError[0]));
            }
            // each entry: two code bytes and a status byte
            for (int i = 2; i < (CountError[0] & 0x0F) * 3 + 1; i = i + 2) {
                // The loop moves i by three per code, through the i++ inside plus the step of 2.
                // For a count of 2 the bound is 2*3+1 = 7, so codes come from bytes 2-3 and 5-6,
                // and a count of 0 gives a bound of 1 and lists nothing. Only the count's low four
                // bits set the bound.
                int razr1 = (0x000000FF & ReadData[i]) << 8;
                i++;
                int razr2 = 0x000000FF & ReadData[i];
                // Masking with 0xFF undoes sign extension, so the byte 0xC1 gives 0xC100 and not a
                // negative number. For example, bytes 0x01 and 0x33 give 0x0133, which maps to the
                // P0133 text.
                int Error1 = razr1 | razr2;
                OutCodErr1(Error1);
            }
        }
    }

    /**
     * Looks up a described code by its 16-bit value. The top four bits carry the letter and first
     * digit as OUTerror decodes them, which is why values starting with 0xC use U resources. Any
     * value not listed falls to OUTerror for a generic line.
     */
    public void OutCodErr1(int Error1) {
        switch (Error1) {
            case 0x0010:
                listViewErrorsArrayAdapter.add(getString(R.string.P0010));
                break;

            case 0x0011:
                listViewErrorsArrayAdapter.add(getString(R.string.P0011));
                break;
            case 0x0031:
                listViewErrorsArrayAdapter.add(getString(R.string.P0031));
                break;
            case 0x0032:
                listViewErrorsArrayAdapter.add(getString(R.string.P0032));
                break;
            case 0x0037:
                listViewErrorsArrayAdapter.add(getString(R.string.P0037));
                break;
            case 0x0038:
                listViewErrorsArrayAdapter.add(getString(R.string.P0038));
                break;
            case 0x0068:
                listViewErrorsArrayAdapter.add(getString(R.string.P0068));
                break;
            case 0x0102:
                listViewErrorsArrayAdapter.add(getString(R.string.P0102));
                break;
            case 0x0103:
                listViewErrorsArrayAdapter.add(getString(R.string.P0103));
                break;
            case 0x0107:
                listViewErrorsArrayAdapter.add(getString(R.string.P0107));
                break;
            case 0x0108:
                listViewErrorsArrayAdapter.add(getString(R.string.P0108));
                break;
            case 0x0112:
                listViewErrorsArrayAdapter.add(getString(R.string.P0112));
                break;
            case 0x0113:
                listViewErrorsArrayAdapter.add(getString(R.string.P0113));
                break;
            case 0x0117:
                listViewErrorsArrayAdapter.add(getString(R.string.P0117));
                break;
            case 0x0118:
                listViewErrorsArrayAdapter.add(getString(R.string.P0118));
                break;
            case 0x0121:
                listViewErrorsArrayAdapter.add(getString(R.string.P0121));
                break;
            case 0x0122:
                listViewErrorsArrayAdapter.add(getString(R.string.P0122));
                break;
            case 0x0123:
                listViewErrorsArrayAdapter.add(getString(R.string.P0123));
                break;
            case 0x0125:
                listViewErrorsArrayAdapter.add(getString(R.string.P0125));
                break;
            case 0x0131:
                listViewErrorsArrayAdapter.add(getString(R.string.P0131));
                break;
            case 0x0132:
                listViewErrorsArrayAdapter.add(getString(R.string.P0132));
                break;
            case 0x0133:
                listViewErrorsArrayAdapter.add(getString(R.string.P0133));
                break;
            case 0x0134:
                listViewErrorsArrayAdapter.add(getString(R.string.P0134));
                break;
            case 0x0137:
                listViewErrorsArrayAdapter.add(getString(R.string.P0137));
                break;

            case 0x0138:
                listViewErrorsArrayAdapter.add(getString(R.string.P0138));
                break;
            case 0x0171:
                listViewErrorsArrayAdapter.add(getString(R.string.P0171));
                break;
            case 0x0172:
                listViewErrorsArrayAdapter.add(getString(R.string.P0172));
                break;
            case 0x0221:
                listViewErrorsArrayAdapter.add(getString(R.string.P0221));
                break;
            case 0x0222:
                listViewErrorsArrayAdapter.add(getString(R.string.P0222));
                break;
            case 0x0223:
                listViewErrorsArrayAdapter.add(getString(R.string.P0223));
                break;
            case 0x0261:
                listViewErrorsArrayAdapter.add(getString(R.string.P0261));
                break;
            case 0x0262:
                listViewErrorsArrayAdapter.add(getString(R.string.P0262));
                break;
            case 0x0264:
                listViewErrorsArrayAdapter.add(getString(R.string.P0264));
                break;
            case 0x0265:
                listViewErrorsArrayAdapter.add(getString(R.string.P0265));
                break;
            case 0x0267:
                listViewErrorsArrayAdapter.add(getString(R.string.P0267));
                break;
            case 0x0268:
                listViewErrorsArrayAdapter.add(getString(R.string.P0268));
                break;
            case 0x0270:
                listViewErrorsArrayAdapter.add(getString(R.string.P0270));
                break;
            case 0x0271:
                listViewErrorsArrayAdapter.add(getString(R.string.P0271));
                break;
            case 0x0300:
                listViewErrorsArrayAdapter.add(getString(R.string.P0300));
                break;
            case 0x0301:
                listViewErrorsArrayAdapter.add(getString(R.string.P0301));
                break;
            case 0x0302:
                listViewErrorsArrayAdapter.add(getString(R.string.P0302));
                break;
            case 0x0303:
                listViewErrorsArrayAdapter.add(getString(R.string.P0303));
                break;
            case 0x0304:
                listViewErrorsArrayAdapter.add(getString(R.string.P0304));
                break;
            case 0x0327:
                listViewErrorsArrayAdapter.add(getString(R.string.P0327));
                break;
            case 0x0328:
                listViewErrorsArrayAdapter.add(getString(R.string.P0328));
                break;
            case 0x0335:
                listViewErrorsArrayAdapter.add(getString(R.string.P0335));
                break;
            case 0x0340:
                listViewErrorsArrayAdapter.add(getString(R.string.P0340));
                break;
            case 0x0421:
                listViewErrorsArrayAdapter.add(getString(R.string.P0421));
                break;
            case 0x0458:
                listViewErrorsArrayAdapter.add(getString(R.string.P0458));
                break;
            case 0x0459:
                listViewErrorsArrayAdapter.add(getString(R.string.P0459));
                break;
            case 0x0513:
                listViewErrorsArrayAdapter.add(getString(R.string.P0513));
                break;
            case 0x0602:
                listViewErrorsArrayAdapter.add(getString(R.string.P0602));
                break;
            case 0x0604:
                listViewErrorsArrayAdapter.add(getString(R.string.P0604));
                break;
            case 0x0606:
                listViewErrorsArrayAdapter.add(getString(R.string.P0606));
                break;
            case 0x060B:
                listViewErrorsArrayAdapter.add(getString(R.string.P060B));
                break;
            case 0x060D:
                listViewErrorsArrayAdapter.add(getString(R.string.P060D));
                break;
            case 0x061A:
                listViewErrorsArrayAdapter.add(getString(R.string.P061A));
                break;
            case 0x061C:
                listViewErrorsArrayAdapter.add(getString(R.string.P061C));
                break;
            case 0x061F:
                listViewErrorsArrayAdapter.add(getString(R.string.P061F));
                break;
            case 0x0622:
                listViewErrorsArrayAdapter.add(getString(R.string.P0622));
                break;
            case 0x062F:
                listViewErrorsArrayAdapter.add(getString(R.string.P062F));
                break;
            case 0x0630:
                listViewErrorsArrayAdapter.add(getString(R.string.P0630));
                break;
            case 0x0638:
                listViewErrorsArrayAdapter.add(getString(R.string.P0638));
                break;
            case 0x0642:
                listViewErrorsArrayAdapter.add(getString(R.string.P0642));
                break;
            case 0x0657:
                listViewErrorsArrayAdapter.add(getString(R.string.P0657));
                break;
            case 0x1231:
                listViewErrorsArrayAdapter.add(getString(R.string.P1231));
                break;
            case 0x1238:
                listViewErrorsArrayAdapter.add(getString(R.string.P1238));
                break;
            case 0x1240:
                listViewErrorsArrayAdapter.add(getString(R.string.P1240));
                break;
            case 0x1242:
                listViewErrorsArrayAdapter.add(getString(R.string.P1242));
                break;
            case 0x1243:
                listViewErrorsArrayAdapter.add(getString(R.string.P1243));
                break;
            case 0x1247:
                listViewErrorsArrayAdapter.add(getString(R.string.P1247));
                break;
            case 0x1590:
                listViewErrorsArrayAdapter.add(getString(R.string.P1590));
                break;
            case 0x1603:
                listViewErrorsArrayAdapter.add(getString(R.string.P1603));
                break;
            case 0x2100:
                listViewErrorsArrayAdapter.add(getString(R.string.P2100));
                break;
            case 0x2101:
                listViewErrorsArrayAdapter.add(getString(R.string.P2101));
                break;
            case 0x2122:
                listViewErrorsArrayAdapter.add(getString(R.string.P2122));
                break;
            case 0x2123:
                listViewErrorsArrayAdapter.add(getString(R.string.P2123));
                break;
            case 0x2127:
                listViewErrorsArrayAdapter.add(getString(R.string.P2127));
                break;
            case 0x2128:
                listViewErrorsArrayAdapter.add(getString(R.string.P2128));
                break;
            case 0x2135:
                listViewErrorsArrayAdapter.add(getString(R.string.P2135));
                break;
            case 0x2138:
                listViewErrorsArrayAdapter.add(getString(R.string.P2138));
                break;
            case 0x2228:
                listViewErrorsArrayAdapter.add(getString(R.string.P2228));
                break;
            case 0x2229:
                listViewErrorsArrayAdapter.add(getString(R.string.P2229));
                break;
            case 0x2252:
                listViewErrorsArrayAdapter.add(getString(R.string.P2252));
                break;
            case 0x2253:
                listViewErrorsArrayAdapter.add(getString(R.string.P2253));
                break;
            case 0x2530:
                listViewErrorsArrayAdapter.add(getString(R.string.P2530));
                break;
            // Under OUTerror's scheme, the top nibble 0xC gives U0 and 0x101 supplies the
            // remaining digits, hence U0101.
            case 0xC101:
                listViewErrorsArrayAdapter.add(getString(R.string.U0101));
                break;
            case 0xC121:
                listViewErrorsArrayAdapter.add(getString(R.string.U0121));
                break;
            case 0xC131:
                listViewErrorsArrayAdapter.add(getString(R.string.U0131));
                break;
            case 0xC141:
                listViewErrorsArrayAdapter.add(getString(R.string.U0141_efi));
                break;
            case 0xC167:
                listViewErrorsArrayAdapter.add(getString(R.string.U0167));
                break;
            case 0xC415:
                listViewErrorsArrayAdapter.add(getString(R.string.U0415));
                break;

            default:
                OUTerror(Error1);
                break;
        }
    }

    public void OUTerror(int Error1) {
        // The low twelve bits become three hex digits, and the top four bits pick the letter and
        // the first digit.
        int Error2 = (Error1) & 0x0FFF;
        int Error = (Error1 & 0x0000F000) >> 12;
        String ER1 = "";
        String err = "";
        // Zero-padded to three digits, and %S upper-cases the hex letters: 0x00A becomes 00A,
        // 0x0AB becomes 0AB, and 0x1AB stays 1AB.
        if (Error2 <= 0x000F) {
            err = String.format("%S", "00" + Integer.toHexString(Error2));
        }
        if ((Error2 >= 0x0010) & (Error2 <= 0x00FF)) {
            err = String.format("%S", "0" + Integer.toHexString(Error2));
        }
        if (Error2 >= 0x0100) {
            err = String.format("%S", Integer.toHexString(Error2));
        }
        // Top nibble 0-3 gives P0-P3 and 4-7 gives C0-C3, while 8-15 first gives B, and the last
        // check overwrites 12-15 with U0-U3. For 0x4123 the line reads C0123. For 0xD005 the
        // nibble is 13, giving B5 and then U1, so the line reads U1005.
        if ((Error >= 0x0000) & (Error <= 0x0003)) {
            ER1 = "P" + Integer.toString(Error);
        }
        if ((Error >= 0x0004) & (Error <= 0x0007)) {
            ER1 = "C" + Integer.toString(Error - 4);
        }
        if ((Error >= 0x0008) & (Error <= 0x000F)) {
            ER1 = "B" + Integer.toString(Error - 8);
        }
        if ((Error >= 0x000C) & (Error <= 0x000F)) {
            ER1 = "U" + Integer.toString(Error - 12);
        }
        // The language follows mLanguage, like every other message.
        if (mLanguage == 0) listViewErrorsArrayAdapter.add(ER1 + err + " - No error code description.");
        if (mLanguage == 1) listViewErrorsArrayAdapter.add(ER1 + err + " - Нет описания кода.");
    }

    /**
     * show() does not wait for a choice, so the value returned is the language before the dialog.
     * The click handler sets mLanguage itself, after the caller's assignment has already happened.
     */
    public int showLanguageDialog() {
        // The dialog items come from R.array.language_array, and the tapped index becomes the
        // language index, so the array's order must match 0 for English and 1 for Russian.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.language_set);
        adb.setItems(R.array.language_array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mLanguage = which;
                if (mLanguage == 0) {
                    mSendButton.setText("Read Errors");
                    btnClearError.setText("Clear Errors");
                    inf= getString(R.string.info_eng);
                }
                if (mLanguage == 1) {
                    mSendButton.setText("Считать ошибки");
                    btnClearError.setText("Удалить ошибки");
                    inf=getString(R.string.info);
                }
                // Clears the list so that no rows in the old language remain.
                listViewErrorsArrayAdapter.clear();
            }
        });
        adb.create().show();
        return mLanguage;
    }

    /**
     * Turns hex text into bytes. Digits 0x30-0x39 become 0-9 and upper-case A-F become 10-15,
     * while lower case and other characters pass through unconverted. For example, the text 58 02
     * with a length of 5 gives ReadData[0] = 0x58 and ReadData[1] = 0x02.
     */
    public void ASChexArray(byte readBuf[], byte ReadData[], int lengthMess) {
        int z = 0;
        // two hex digits and a separator per byte
        for (int i = 0; i < lengthMess - 1 && i + 1 < readBuf.length
                && z < ReadData.length; i = i + 3) {
            // The loop stops at the reported length minus one, at the end of readBuf, or when
            // ReadData is full, so a lone trailing character is ignored.
            byte a = readBuf[i];
            byte b = readBuf[i + 1];
            if ((a >= 0x30) & (a <= 0x39)) {
                a = (byte) (0x0F & a);
            }
            if ((b >= 0x30) & (b <= 0x39)) {
                b = (byte) (0x0F & b);
            }
            if (a == 0x41) {
                a = 0x0A;
            }
            if (b == 0x41) {
                b = 0x0A;
            }
            if (a == 0x42) {
                a = 0x0B;
            }
            if (b == 0x42) {
                b = 0x0B;
            }
            if (a == 0x43) {
                a = 0x0C;
            }
            if (b == 0x43) {
                b = 0x0C;
            }
            if (a == 0x44) {
                a = 0x0D;
            }
            if (b == 0x44) {
                b = 0x0D;
            }
            if (a == 0x45) {
                a = 0x0E;
            }
            if (b == 0x45) {
                b = 0x0E;
            }
            if (a == 0x46) {
                a = 0x0F;
            }
            if (b == 0x46) {
                b = 0x0F;
            }

            // Shifting a into the high nibble and masking b keeps one byte per pair: 5 and 8 give
            // 0x50 + 0x08 = 0x58.
            a = (byte) (a << 4);
            b = (byte) (b & 0x0F);

            byte c = (byte) (a + b);
            ReadData[z] = c;
            z++;
        }
    }

    /**
     * The same conversion as ASChexArray, but it starts reading at zReadBufMin, so a header is
     * skipped without a copy; output still starts at ReadData[0]. With a start of 10, ReadData[0]
     * comes from characters 10 and 11.
     */
    public void ASChexArray1(byte readBuf[], byte ReadData[], int lengthMess, int zReadBufMin) {
        int z = 0;
        // two hex digits and a separator per byte
        for (int i = zReadBufMin; i < lengthMess - 1 && i + 1 < readBuf.length
                && z < ReadData.length; i = i + 3) {
            byte a = readBuf[i];
            byte b = readBuf[i + 1];
            if ((a >= 0x30) & (a <= 0x39)) {
                a = (byte) (0x0F & a);
            }
            if ((b >= 0x30) & (b <= 0x39)) {
                b = (byte) (0x0F & b);
            }
            if (a == 0x41) {
                a = 0x0A;
            }
            if (b == 0x41) {
                b = 0x0A;
            }
            if (a == 0x42) {
                a = 0x0B;
            }
            if (b == 0x42) {
                b = 0x0B;
            }
            if (a == 0x43) {
                a = 0x0C;
            }
            if (b == 0x43) {
                b = 0x0C;
            }
            if (a == 0x44) {
                a = 0x0D;
            }
            if (b == 0x44) {
                b = 0x0D;
            }
            if (a == 0x45) {
                a = 0x0E;
            }
            if (b == 0x45) {
                b = 0x0E;
            }
            if (a == 0x46) {
                a = 0x0F;
            }
            if (b == 0x46) {
                b = 0x0F;
            }

            a = (byte) (a << 4);
            b = (byte) (b & 0x0F);

            byte c = (byte) (a + b);
            ReadData[z] = c;
            z++;
        }
    }

    /**
     * Deletes four bytes at each of the offsets 18, 39, 60, 81, 102, 123, 144 and 165, in that
     * order, by shifting the tail left one byte at a time. Each offset applies to the already
     * shortened array. Only indexes up to 255 move, so zz needs at least 256 entries, and the
     * freed end positions fill with copies of the old zz[255].
     */
    public void MultiStrOneStrResponse(byte zz[]) {

        for (int k = 0; k < 4; k++)
            for (int i = 18; i < 255; i++) {
                zz[i] = zz[i + 1];
            }
        for (int k = 0; k < 4; k++)
            for (int i = 39; i < 255; i++) {
                zz[i] = zz[i + 1];
            }
        for (int k = 0; k < 4; k++)
            for (int i = 60; i < 255; i++) {
                zz[i] = zz[i + 1];
            }
        for (int k = 0; k < 4; k++)
            for (int i = 81; i < 255; i++) {
                zz[i] = zz[i + 1];
            }
        for (int k = 0; k < 4; k++)
            for (int i = 102; i < 255; i++) {
                zz[i] = zz[i + 1];
            }
        for (int k = 0; k < 4; k++)
            for (int i = 123; i < 255; i++) {
                zz[i] = zz[i + 1];
            }
        for (int k = 0; k < 4; k++)
            for (int i = 144; i < 255; i++) {
                zz[i] = zz[i + 1];
            }
        for (int k = 0; k < 4; k++)
            for (int i = 165; i < 255; i++) {
                zz[i] = zz[i + 1];
            }
    }

    /**
     * Posts the text with what code 5 under the key toast, and mHandler's case 5 shows it if the
     * fragment is still attached.
     */
    private void connectionFailed(String TOAST) {
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", TOAST);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

}
