/*
 * Collects battery asset details in a form, joins them into one comma-separated string and sends
 * it over Bluetooth to a device named egoblu. Pressing send shows a blocking progress dialog,
 * stores the payload in EgotoolsActivity statics and starts a discovery scan. mReceiver connects
 * when a matching device is found, and rescans until three scans have finished empty, then shows a
 * failure alert. ChatController reports its progress through handler; the connected state triggers
 * egoCommsOut, which writes the password, payload and terminator bytes. A MESSAGE_EGOUPDATED
 * message shows a success dialog. The receiver is registered in onStart and unregistered in
 * onStop; the controller is recreated on every start and stopped on stop and destroy.
 */
package net.pelvilix.egotools;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AssetData extends AppCompatActivity {

    private EditText text_userserial;
    private EditText text_assetnumber;
    private EditText text_sitename;
    private EditText text_custreference;
    private EditText text_battreference;
    private EditText text_celltype;
    private EditText text_trucktype;
    private EditText text_capacity;
    private Spinner spinner_voltage;

    /**
     * Static, so every AssetData instance shares one address. An empty value means no eGO has been
     * found for the current send, and the discovery-finished branch uses that to decide whether to
     * rescan.
     */
    private static String egoMacAddress = "";
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Counts finished scans that found no eGO. It is reset to 0 when an eGO is found or after the
     * third empty scan, so each new send gets a fresh count.
     */
    private int connectAttempt = 0;
    private static String egoMessage= "BOLTON";
    private static String egoMessage1= "BOLTON";
    private static String egoMessage2= "!";
    private static String egoMessage3= "!";
    public static final String BTConnType = "";

    private static String [] arrayEgoData= {"",""};
    /**
     * Written first on every connection in egoCommsOut, before any payload bytes.
     */
    private static String egoAssetPassword= "BOLTON";
    /**
     * Written after a payload of 84 characters or fewer and before the ETB byte; split payloads do
     * not get it here.
     */
    private static String egoExclamation= "!";
    private static String egoETB= "!";

    public static String egodataPartOne="";
    public static String egodataPartTwo= "";

    public static String updateType;

    private TextView textview_installdate;
    public static String datePicked="01/12/2017" ;

    /**
     * These are the what codes the handler switches on. MESSAGE_DEVICE_OBJECT and MESSAGE_VARFORM
     * have no case there, so such messages pass through the switch with no effect.
     */
    public static final int MESSAGE_EGOUPDATED = 6;
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_OBJECT = 4;
    public static final int MESSAGE_TOAST = 5;

    public static final int MESSAGE_VARFORM = 7;

    // Controller for BT connection
    private ChatController chatController;
    private int mYear,mMonth,mDay,mHour,mMinute;

    private static final String DIALOG_TITLE = "Please wait ...";
    private static final String DIALOG_MESSAGE = "updating eGO";
    private View progressOverlay;
    ProgressBar progressBar;
    /**
     * Created once in onCreate and reused for each send. goDialog shows it, and it is dismissed
     * only on success or after the third empty scan.
     */
    ProgressDialog progressDialog;
    //-------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_KEEP_SCREEN_ON keeps the display awake for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ego_asset);

        spinner_voltage=findViewById(R.id.spinner_voltage);
        text_userserial=findViewById(R.id.edit_text_userserial);
        text_assetnumber =findViewById(R.id.edit_text_assetnum);
        text_sitename=findViewById(R.id.edit_text_sitename);
        text_custreference=findViewById(R.id.edit_text_custref);
        text_battreference=findViewById(R.id.edit_text_battref);
        text_celltype=findViewById(R.id.edit_text_celltype);
        text_trucktype=findViewById(R.id.edit_text_trucktype);
        text_capacity=findViewById(R.id.edit_text_capacity);
        textview_installdate= findViewById(R.id.textDateInstall);
        progressOverlay = findViewById(R.id.progress_overlay);

        progressBar=findViewById(R.id.progressBar);
        // The bar starts hidden; the waiting state is shown through progressDialog instead.
        progressBar.setVisibility(View.INVISIBLE);
        progressDialog = new ProgressDialog(this);

        Calendar calendar = Calendar.getInstance();
        System.out.println("Current time => " + calendar.getTime());

        // The install date defaults to today, zero padded as dd/MM/yyyy. openDatePicker writes
        // picked dates without padding, so either form can reach the payload.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String formattedDate = df.format(calendar.getTime());

        TextView mTextView = findViewById(R.id.textDateInstall);
        mTextView.setText(formattedDate);

        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Stored preferences are fetched but not used
        getSharedPreferences("mypref", 0);

        //-- Date picker
        findViewById(R.id.textDateInstall)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openDatePicker();
                    }
                });

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fields are joined with commas in a fixed order. Cell type is sent in the sixth
                // position and capacity in the ninth, and the voltage is the spinner item's string form.
                String mdata = text_userserial.getText().toString() + "," + text_assetnumber.getText().toString() +","+
                        text_sitename.getText().toString() + "," +
                        text_custreference.getText().toString() + "," +
                        text_battreference.getText().toString()+","+
                        text_celltype.getText().toString() + "," +
                        text_trucktype.getText().toString() + "," +
                        spinner_voltage.getSelectedItem() + ","+
                        text_capacity.getText().toString() + "," +
                        textview_installdate.getText().toString();
                Log.i(EgotoolsActivity.LOG, "Data to Send :" + mdata);
                // updateType is a public static, so the last type sent stays readable elsewhere;
                // getEgo copies it into EgotoolsActivity.receivedDataType.
                updateType = "Asset Data";
                getEgo(mdata,updateType);
            }});

        findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears every EditText under the constraint layout, including nested ones. The
                // voltage spinner and the install date TextView keep their values because neither
                // is an EditText.
                clearForm(findViewById(R.id.constraint));

            }});


    }
    // Clear all the text boxes below the given group
    private void clearForm(ViewGroup group)
    {
        // count is read once before the loop; the loop only edits children and never adds or
        // removes them. Example: a group holding one EditText and a LinearLayout with two
        // EditTexts clears all three, the last two through the recursive call.
        for (int i = 0, count = group.getChildCount(); i < count; ++i) {
            View view = group.getChildAt(i);
            if (view instanceof EditText) {
                ((EditText)view).setText("");
            }

            // Recursion enters only groups that have children. An EditText is not a ViewGroup, so
            // the two checks never both match the same view.
            if(view instanceof ViewGroup && (((ViewGroup)view).getChildCount() > 0))
                clearForm((ViewGroup)view);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the controller made in the last onStart; onStop may already have stopped it.
        if (chatController != null) chatController.stop();

    }

    @Override
    public void onResume() {
        super.onResume();

        // onStart runs before onResume and always assigns a new controller, so this check passes
        // here. start runs only when getState reports 0.
        if (chatController != null) {
            // Only if the state is none (0), do we know that we haven't started already
            if (chatController.getState() == 0) {
                // Start the Bluetooth chat services
                chatController.start();
            }
        }
    }

    //------------------------------------------------
    @Override
    public void onStart()
    {
        super.onStart();
        // Records this screen as the Bluetooth user in an EgotoolsActivity static. A fresh controller
        // bound to this activity's handler is made on every start.
        EgotoolsActivity.BTConnType="AssetData";
       chatController = new ChatController(this, handler);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter();
        // Only these two actions reach mReceiver: a device being found and a scan ending.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // Register the BroadcastReceiver to listen for bluetooth devices
        this.registerReceiver(mReceiver, filter);
    }
    // The BroadcastReceiver that listens for discovered bluetooth devices
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String adr;
                String name;
                // getName can return null for a device whose name is not yet known, so the null
                // check comes before the comparison.
                name = device.getName();
                adr= device.getAddress();
                Log.i(EgotoolsActivity.LOG,"found " + name);

                if (name!=null)
                {
                    // The match is exact and case-sensitive, so only a device named egoblu starts
                    // a connection. Each match resets the retry count and connects at once.
                    if (name.compareTo("egoblu")==0)
                    {
                        Log.i(EgotoolsActivity.LOG,"found an ego");
                        connectAttempt = 0;
                        egoMacAddress = adr;
                        Log.i(EgotoolsActivity.LOG,"ego mac address" + egoMacAddress);

                        connectToEgo(egoMacAddress);

                    }
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                // When discovery is finished, retry the scan or give up
                Log.i(EgotoolsActivity.LOG,"bluetooth scan finished");
                // getEgo clears egoMacAddress, so once this send's scan has found the eGO, later
                // finished scans neither retry nor report failure.
                if(egoMacAddress==null || egoMacAddress.isEmpty())
                {
                    // No device was found
                    Log.i(EgotoolsActivity.LOG,"No MACAddress found in scan");
                    // Trace: the first empty scan sets 1 and rescans, the second sets 2 and
                    // rescans, and the third sets 3 and shows the alert. At most three scans run
                    // per send.
                    connectAttempt = connectAttempt +1;
                    if(connectAttempt < 3)
                    {
                        bluetoothAdapter.startDiscovery();
                    }
                    else
                    {
                        // The progress dialog cannot be cancelled by the user, so it has to be
                        // dismissed here before the failure alert appears.
                        progressDialog.dismiss();
                        AlertDialog alertDialog = new AlertDialog.Builder(AssetData.this).create();

                        // Setting Dialog Title
                        alertDialog.setTitle("Unable to update");

                        // Setting Dialog Message
                        alertDialog.setMessage("Cannot find eGO!, please try again");

                        alertDialog.setButton("Exit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        // Showing Alert Dialog
                        alertDialog.show();
                        // Resetting here gives the next send three fresh scans.
                        connectAttempt = 0;
                    }
                }
            }
        }

    };

    @Override
    public void onStop()
    {
        super.onStop();

        // Stop listening for discovered devices
        if (mReceiver != null)
        {
            // Each onStart registers again, so unregistering here keeps a single registration at a
            // time.
            unregisterReceiver(mReceiver);
        }
        // Stop the Bluetooth chat services
        if (chatController != null) chatController.stop();
    }

    /**
     * Called with an address taken from a scan result. getRemoteDevice builds the device object
     * from it, and ChatController makes the connection and reports progress through handler.
     */
    private void connectToDevice(String address)
    {
        // Cancel discovery because it will slow down a connection
        bluetoothAdapter.cancelDiscovery();

        // Get the BLuetoothDevice object
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        // Attempt to connect to the device
        chatController.connect(device);
    }

    /**
     * Logs the attempt, then hands the address to connectToDevice, which does the work.
     */
    private void connectToEgo(String macAddress)
    {
        Log.i(EgotoolsActivity.LOG,"Connecting to eGO");
        connectToDevice(macAddress);
    }


    /**
     * Bound to the looper of the thread that constructs the activity. Returning false also lets
     * the Handler's own handleMessage run, and that method does nothing here.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    // arg1 carries the controller state: 3 is connected, 2 is connecting, and 1
                    // and 0 are not connected. Only the move to 3 triggers a write, so egoCommsOut
                    // runs once each time the connection is made.
                    switch (msg.arg1) {
                        case 3:
                            Log.i(EgotoolsActivity.LOG,"state connected assetdata");
                            egoCommsOut();
                            break;
                        case 2:
                            Log.i(EgotoolsActivity.LOG,"state connecting...");
                            break;
                        case 1:
                        case 0:
                            Log.i(EgotoolsActivity.LOG,"state not connected");
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);

                    Log.i(EgotoolsActivity.LOG,"writemessage : " + writeMessage);

                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    Log.i(EgotoolsActivity.LOG,"received : " + readMessage);

                    break;
                case MESSAGE_TOAST:
                    // The toast text is read from the message's Bundle under the key toast.
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_EGOUPDATED:
                    Log.i(EgotoolsActivity.LOG,"eGO updated");

                    // The success path ends the progress dialog that goDialog showed.
                    progressDialog.dismiss();
                    AlertDialog alertDialog = new AlertDialog.Builder(AssetData.this).create();

                    // Setting Dialog Title
                    alertDialog.setTitle("Success");

                    // Setting Dialog Message
                    alertDialog.setMessage("eGO! updated");

                    alertDialog.setButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Exit opens CloudlinkActivity on top of this screen; this activity is
                            // not finished.
                            Intent intent = new Intent(AssetData.this, CloudlinkActivity.class);
                            startActivity(intent);

                        }
                    });

                    // Showing Alert Dialog
                    alertDialog.show();

                    // Only the serial and the asset number are cleared. Site, references, types,
                    // capacity, voltage and date keep their values.
                    text_userserial.setText("");
                    text_assetnumber.setText("");
                    NestedScrollView scrollView = findViewById(R.id.scrollView);
                    scrollView.fullScroll(View.FOCUS_UP);
                    break;


            }

            return false;

        }
    });

    /**
     * Writes only while the controller reports state 3; otherwise it shows a toast and drops the
     * message. An empty string is skipped, so nothing is written for an empty payload.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected (state 3) before trying anything
        if (chatController.getState() != 3) {
            Toast.makeText(this, "Connection was lost!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the ChatController to write
            byte[] send = message.getBytes();
            // getBytes uses the platform default charset, so a non-ASCII character can take more
            // than one byte.
            chatController.write(send);
        }
    }
    // Sends the single ETB byte (23), whatever the argument
    private void sendEtb(String message1) {

        if (chatController.getState() != 3) {
            Toast.makeText(this, "Connection was lost!", Toast.LENGTH_SHORT).show();
            return;
        }

        // intToByteArray(23) returns the single byte 23.
        byte[] writeData = intToByteArray(23);
        chatController.write(writeData);
    }
    /**
     * Write order for a short payload: password, payload, "!", then the ETB byte. A longer payload
     * sends the password, the first chunk, then the ETB byte; both chunks are kept in
     * ChatController's egodataPartOne and egodataPartTwo, and it sends the second after the ACK.
     */
    public void egoCommsOut()
    {
        Log.i(EgotoolsActivity.LOG,"Update Asset Data!");
        Log.i(EgotoolsActivity.LOG,"Update Asset Data:" + EgotoolsActivity.receivedData);
        sendMessage(egoAssetPassword); //pass
        // The limit counts characters, not bytes. Example: a 60-character payload goes out in one
        // write, followed by the exclamation mark and the ETB byte.
        if(EgotoolsActivity.receivedData.length()<=84)
        {
            Log.i(EgotoolsActivity.LOG,"no need to split send as is!");
            sendMessage(EgotoolsActivity.receivedData);
            sendMessage(egoExclamation);
            sendEtb(egoMessage2);
        }
        else
        {
            Log.i(EgotoolsActivity.LOG,"Need to split the data up");
            // split into chunks of 84 characters
            arrayEgoData = EgotoolsActivity.receivedData.split("(?<=\\G.{84})");
            Log.i(EgotoolsActivity.LOG,"array part one : " + arrayEgoData[0]);
            Log.i(EgotoolsActivity.LOG,"array part two : " + arrayEgoData[1]);
            ChatController.egodataPartOne = arrayEgoData[0];
            ChatController.egodataPartTwo = arrayEgoData[1];
            sendMessage(ChatController.egodataPartOne);
            sendEtb(egoMessage2);
        }
    }
    /**
     * Data and type go into EgotoolsActivity statics that egoCommsOut reads after connecting. A scan
     * that is already running is cancelled, so each send starts a fresh discovery.
     */
    public void getEgo(String data,String updateType) {
        Log.i(EgotoolsActivity.LOG, "get eGO called");
        // The dialog goes up first and stays until success or the third empty scan.
        goDialog();
        // Clearing the address makes the discovery-finished branch treat this send as not yet
        // found, so the retry count applies to it.
        egoMacAddress = "";
        EgotoolsActivity.receivedDataType = updateType;
        EgotoolsActivity.receivedData = data;
        Log.i(EgotoolsActivity.LOG, "get eGO data to send: " + EgotoolsActivity.receivedData);
        Log.i(EgotoolsActivity.LOG, "get eGO update type: " + EgotoolsActivity.receivedDataType);

        // Only the Control Read type sets readType; the Asset Data type sent from this screen
        // leaves readType unchanged.
        if (EgotoolsActivity.receivedDataType.equals("Control Read")) {
            EgotoolsActivity.readType = "Read Control Variables";
        }

        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Start scanning
        bluetoothAdapter.startDiscovery();
    }
    /**
     * Neither back nor an outside touch can cancel the dialog, so it stays until code dismisses
     * it.
     */
    public void goDialog()
    {
        progressDialog.setTitle(DIALOG_TITLE);
        progressDialog.setMessage(DIALOG_MESSAGE);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }
    /**
     * Keeps only the low 8 bits: 23 gives byte 23, 300 gives 300 & 0xFF = 44, and values 128 to
     * 255 become negative Java bytes with the same bit pattern.
     */
    public byte[] intToByteArray(int a)
    {
        byte[] ret = new byte[1];
        ret[0] = (byte)(a & 0xFF);
        return ret;
    }
    /**
     * The dialog opens on today's date, not on the date already shown in the field.
     */
    public void openDatePicker() {
        // Get Current Date
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        int month=monthOfYear+1; // monthOfYear is zero based
                        Log.i(EgotoolsActivity.LOG,"DATE SELECTED " + dayOfMonth + "-" + month + "-" + year);
                        // Built without zero padding, so day 5 of the third month starts 5/3/
                        // where onCreate's format would give 05/03/. datePicked is static and
                        // keeps the last pick.
                        datePicked=dayOfMonth + "/" + month + "/" + year;
                        TextView mTextView = findViewById(R.id.textDateInstall);
                        mTextView.setText(datePicked);
                    }
                }, mYear, mMonth, mDay);

        datePickerDialog.show();
    }
}
