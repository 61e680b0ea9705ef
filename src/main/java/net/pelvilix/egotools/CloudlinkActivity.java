/*
 * Runs the screen that receives eGO files over Bluetooth and sends them on to a web service.
 * ChatController, built in onStart with this class's Handler, reports connection state and
 * received serials as messages, and the handler updates the icons, labels, upload button and
 * SharedPreferences. Queued files sit in a Cloudlink folder on external storage. The upload button
 * calls bulkUploadFiles, which gives each .csv file to one of two AsyncTasks; each task deletes
 * its file on a "true" success reply and posts the result back to the handler. onStart and
 * onResume give the adapter a fixed friendly name, onPause, onStop and onDestroy restore the saved
 * one, and the camera is kept open as a torch.
 */
package net.pelvilix.egotools;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudlinkActivity extends AppCompatActivity {

    public static String defaultLabel = "Pumpkin"; // default label name
    /**
     * Name of the private SharedPreferences file that onCreate opens; every key below is read and
     * written in it.
     */
    public static final String mypreference = "mypref";
    /**
     * Key under which onCreate saves the adapter's current name; onPause, onStop and onDestroy
     * read it back and restore it.
     */
    public static final String BTfriendly = "BTfriendly";
    /**
     * Used as a SharedPreferences key in onStart, where "Cloudlink" is stored under it.
     */
    public static final String BTConnType = "";
    /**
     * Log tag for this class's Log calls, apart from the popup's file listing, which logs under
     * "Files".
     */
    public final static String LOG = "net.pelvilix.cloudlink";

    // Message types sent to this screen's Handler by ChatController and the upload tasks
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_OBJECT = 4;
    public static final int MESSAGE_TOAST = 5;
    /**
     * The handler below has no case for codes 4, 6, 7, 8 or 14, so a message with one of these
     * codes passes through its switch with no effect.
     */
    public static final int MESSAGE_PENDING = 6;
    public static final int MESSAGE_DATESTAMP_RECEIVED = 8;
    public static final int MESSAGE_DATESTAMP_SENT = 7;
    public static final int MESSAGE_UPLOAD_TRY = 9;
    /**
     * Posted by both upload tasks: success after the file is deleted, failure on a non-"true"
     * reply, an IOException or a JSONException.
     */
    public static final int MESSAGE_UPLOAD_SUCCESS = 10;
    public static final int MESSAGE_UPLOAD_FAILED = 11;
    /**
     * Carries the received serial in its Bundle under "serial"; the handler stores it and
     * refreshes the pending count.
     */
    public static final int MESSAGE_SERIAL = 12;
    /**
     * Posted by the upload tasks after MESSAGE_UPLOAD_SUCCESS, with the serial taken from the
     * uploaded file's name.
     */
    public static final int MESSAGE_SERIAL_SENT = 13;
    public static final int MESSAGE_TOTAL_SENT = 14;
    public static final int MESSAGE_EGOCONNECTED = 15;

    /**
     * Set as the adapter name in onStart and onResume. onCreate stores the adapter's own name under
     * BTfriendly, and that name is put back in onPause, onStop and onDestroy.
     */
    private static final String newFriendlyName = "philsci"; // this is the BT friendly name
    private static String oldFriendlyName = "";

    /**
     * Set in onCreate from the session's "email" and "pwhash" values. Both upload tasks read these
     * statics on their background threads and send them as the credentials.
     */
    public static String stringValueItagUser;
    public static String stringValueItagPass;

    private Button btn_scan, btn_upload ;
    private TextView statusReceived, statusSent, lblEmail;
    /**
     * Tracks which half of the scan button's toggle runs next: request discoverability, or close
     * it.
     */
    private boolean isScanning = false;

    /**
     * Set in onCreate; every later lifecycle method calls setName on it.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Opened in onCreate; the check methods and the handler commit to it on the UI thread.
     */
    SharedPreferences preferences; // instance to store
    private ImageView cloudIcon, bluetoothIcon;
    /**
     * Null until the first onStart. Each onStart replaces it, and onStop and onDestroy stop it.
     */
    private ChatController chatController;    // object to control bluetooth communications

    /**
     * Last serials seen by the handler's MESSAGE_SERIAL and MESSAGE_SERIAL_SENT cases.
     */
    private String serialReceived;
    private String currentTotalSent;
    private String serialSent;

    // For the popup window
    private PopupWindow popupWindow;
    /**
     * Filled by the pending-files popup, one file name per line.
     */
    private TextView popupText;

    // session manager
    SessionManager sessionManager;

    // Torch
    Button lightButton;
    /**
     * Opened lazily by getCamera and released and set to null in onStop, so the next onStart opens
     * it again.
     */
    private Camera camera;
    /**
     * Stays null if opening the camera failed; both flash methods then return without doing
     * anything.
     */
    Camera.Parameters cameraParameters;
    /**
     * True only between a successful turnOnFlash and the next turnOffFlash.
     */
    private boolean isFlashOn;
    private boolean hasFlash;

    private String savedTotalSent;

    // SharedPreferences keys
    public final static String DateLastReceived = "lastReceivedKey";
    /**
     * Written by the MESSAGE_SERIAL case; onCreate shows it only when DateLastReceived also
     * exists.
     */
    public final static String SerialLastReceived = "serialLastReceivedKey";
    /**
     * Written by checkDateTimeSent and paired with SerialLastSent for the last-sent label.
     */
    public final static String DateLastUpload = "lastUploadKey";
    public final static String SerialLastSent = "serialLastSentKey";
    public static final String TotalSent = "totalSentKey";
    public static final String NumberSent = "numberSentKey";
    /**
     * Holds the pending file count as text, for example "3"; checkPendingStatus writes it on every
     * call.
     */
    public static final String WaitingSent = "waitingSentKey";

    /**
     * onCreate calls this before checkPendingStatus, which lists the same folder and needs it to
     * exist.
     */
    private void checkFolders (){

        File folder = new File(Environment.getExternalStorageDirectory() + "/Cloudlink");
        if (!folder.exists()) {
            Log.i(LOG, "/Cloudlink doesn't exist - need to create");
            folder.mkdirs();
        } else {
            Log.i(LOG, "/Cloudlink exists");
        }

    }

    /**
     * Must run after setContentView and before anything uses these fields; onCreate keeps that
     * order.
     */
    private void findViewsByIds (){

        btn_scan = findViewById(R.id.button_scan);
        btn_upload = findViewById(R.id.button_upload);
        lblEmail = findViewById(R.id.lblEmail);
        cloudIcon = findViewById(R.id.imageViewCloud);
        bluetoothIcon = findViewById(R.id.imageViewBluetooth);
        statusReceived = findViewById(R.id.statusReceived);
        statusSent = findViewById(R.id.statusSent);

    }

    /**
     * Does nothing when a camera is already held, so the calls in both onCreate and onStart open
     * it only once per start. After onStop sets it to null, the next onStart opens it again. A
     * failure is swallowed, leaving camera or cameraParameters null.
     */
    private void getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                cameraParameters = camera.getParameters();
            } catch (Exception e) {

            }
        }
    }

    /**
     * The text is rendered as HTML, so callers can use <b> tags to bold the serial.
     */
    private void setReceivedSerial(String mString){
        statusReceived.setText(Html.fromHtml(mString));
    }

    private void setSentSerial(String mString){
        statusSent.setText(Html.fromHtml(mString));
    }

    /**
     * Reads the parameters from the camera again before changing the flash mode, so other settings
     * stay as they are. It then stops the preview that turnOnFlash started. onPause calls this, so
     * the torch is off before onStop releases the camera.
     */
    private void turnOffFlash() {
        if (isFlashOn) {
            if (camera == null || cameraParameters == null) {
                return;
            }

            cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParameters);
            camera.stopPreview();
            isFlashOn = false;
        }
    }

    // Turning On flash
    private void turnOnFlash() {
        // The guard makes repeated calls harmless. If there is no camera, isFlashOn stays false
        // and nothing changes.
        if (!isFlashOn) {
            if (camera == null || cameraParameters == null) {
                return;
            }

            cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParameters);
            camera.startPreview();
            isFlashOn = true;
        }
    }

    // Uploads a log file as multipart form data
    private class OkHttpHandler extends AsyncTask<String, Void, byte[]> {

        /**
         * Each task builds its own client, so clients are not shared between uploads.
         */
        OkHttpClient httpClient = new OkHttpClient();

        // Called on the background thread
        @Override
        protected byte[] doInBackground(String... params) { // takes the filename from the directory

            final MediaType MEDIA_TYPE_CSV
                    = MediaType.parse("text/csv");

            Log.i(LOG, "eGO4 Log file to send: " + params[0]);

            // file to be uploaded
            File sourceFile = new File(Environment.getExternalStorageDirectory(), "/Cloudlink/"+params[0]);
            // Both dates are sent as empty strings.
            String creationDate = "";
            String modifiedDate = "";

            // The serial is the text before the first '-': "AB12-0001.csv" gives "AB12". A name
            // with no '-' gives the whole name, ".csv" included.
            String[] tempSerial = (params[0].split("-"));
            final String mySerial = tempSerial[0];

            MultipartBody multipartBody  = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("user", stringValueItagUser)
                    .addFormDataPart("pass", stringValueItagPass)
                    .addFormDataPart("version", "1.0")
                    .addFormDataPart("creationDate", creationDate)
                    .addFormDataPart("modifiedDate", modifiedDate)
                    .addFormDataPart("filedata", sourceFile.getName(), RequestBody.create(MEDIA_TYPE_CSV, sourceFile))
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.service-host.example/papi/cloudlink/file/upload_data")
                    .post(multipartBody)
                    .build();

            try {
                // A blocking call, allowed here because doInBackground runs off the main thread.
                Response response = httpClient.newCall(request).execute();


                // Assuming response as the string built of result json
                String result_string = response.body().string();
                // A non-JSON body, or one without "success", throws JSONException. That skips the
                // delete, so the file stays queued, and the catch below reports the failure.
                JSONObject json_result = new JSONObject(result_string);
                String mySuccess = json_result.getString("success");


                Log.i(LOG, "Upload eGO4 Log File API response :" + json_result);

                // Only the exact text true counts as success; anything else reports a failure and
                // leaves the file to be uploaded again.
                if (mySuccess.equals("true")) {
                    Log.i(LOG,"Upload Log File Success");

                    File fileToDelete = new File(Environment.getExternalStorageDirectory(), "/Cloudlink/"+params[0]);
                    // The file is deleted before MESSAGE_SERIAL_SENT is posted, because that case
                    // counts the folder again and the new count must no longer include this file.
                    boolean success = fileToDelete.delete();
                    Log.i(LOG, "sent log file deleted :"+success);

                    // handler was created on the main thread, so these messages are handled on the
                    // UI thread where the views can be changed.
                    handler.obtainMessage(MESSAGE_UPLOAD_SUCCESS).sendToTarget();
                    Message msg = handler.obtainMessage(MESSAGE_SERIAL_SENT);
                    Bundle bundle = new Bundle();
                    bundle.putString("serial", mySerial);
                    msg.setData(bundle);
                    handler.sendMessage(msg);

                } else {
                    Log.i(LOG,"Upload Log File Failed");
                    handler.obtainMessage(MESSAGE_UPLOAD_FAILED).sendToTarget();
                } // end else
                // Every upload that gets a reply waits one more second here. AsyncTask.execute
                // runs tasks one after another, so this spaces out the uploads in a bulk run.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            } catch (IOException ex) {
                // A network or reading failure also keeps the file and turns the cloud icon red
                // through MESSAGE_UPLOAD_FAILED.
                ex.printStackTrace();
                handler.obtainMessage(MESSAGE_UPLOAD_FAILED).sendToTarget();
            } catch (JSONException e) {
                e.printStackTrace();
                handler.obtainMessage(MESSAGE_UPLOAD_FAILED).sendToTarget();
            }

            // There is no onPostExecute, so this value is never used.
            return new byte[0];
        }
    }

    // Uploads a packet file as JSON
    private class OkHttpHandlerPacket extends AsyncTask<String, Void, byte[]> {

        OkHttpClient httpClient = new OkHttpClient();

        // Called on the background thread
        @Override
        protected byte[] doInBackground(String... params) { // takes the filename from the directory

            Log.i(LOG, "eGO Packet to send: " + params[0]);

            // file to be uploaded
            File sourceFile = new File(Environment.getExternalStorageDirectory(), "/Cloudlink/"+params[0]);
            final String[] tempSerial = (params[0].split("-"));
            final String mySerial = tempSerial[0];
            StringBuilder packetText = new StringBuilder();

            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(sourceFile));
                String line;

                // readLine drops line endings and the lines are joined with nothing between them,
                // so "a\nb" becomes "ab".
                while ((line = br.readLine()) != null) {
                    packetText.append(line);
                }
                // If reading throws, the catch ignores it and the request still goes out with
                // whatever text was read so far, possibly none.
                br.close();
            } catch (IOException e) {
                //You'll need to add proper error handling here
            } // end catch

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            // Fields with no data are sent as empty strings, and legacyCloudlink is the string
            // "True", not a JSON boolean.
            Map<String,String> mapObj = new HashMap<>();
            mapObj.put("user", stringValueItagUser);
            mapObj.put("pass", stringValueItagPass);
            mapObj.put("version", "1.0");
            mapObj.put("scannerNumber","");
            mapObj.put("simNumber","");
            mapObj.put("appVersion", "");
            mapObj.put("filename",params[0]);
            mapObj.put("packet",String.valueOf(packetText));
            mapObj.put("gpsLatitude","");
            mapObj.put("gpsLongitude","");
            mapObj.put("networkLatitude","");
            mapObj.put("networkLongitude","");
            mapObj.put("legacyCloudlink","True");
            JSONObject jsonObject = new JSONObject(mapObj);

            // The body text is fixed here, so later changes to JSON objects built from mapObj do
            // not reach the request.
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url("https://www.service-host.example/papi/cloudlink/data/upload")
                    .post(body)
                    .addHeader("content-type", "application/json; charset=utf-8")
                    .build();
            // A second object is built from the same map for logging, so removing "pass" from it
            // leaves the body that is sent unchanged.
            JSONObject logObject = new JSONObject(mapObj);
            logObject.remove("pass"); // keep the password hash out of the log
            Log.i(LOG, "Upload eGO packet json packet  :" + logObject);

            try {
                okhttp3.Response response = httpClient.newCall(request).execute();
                String result_string = response.body().string();
                JSONObject json_result = new JSONObject(result_string);
                // A reply without "success", or one that is not JSON, goes to the JSONException
                // catch and keeps the file queued.
                String mySuccess = json_result.getString("success");

                Log.i(LOG, "Upload eGO Packet API response :" + json_result);

                if (mySuccess.equals("true")) {
                    Log.i(LOG,"Upload Packet Success");

                    File fileToDelete = new File(Environment.getExternalStorageDirectory(), "/Cloudlink/"+params[0]);
                    boolean success = fileToDelete.delete();
                    Log.i(LOG, "sent packet deleted :"+success);

                    handler.obtainMessage(MESSAGE_UPLOAD_SUCCESS).sendToTarget();
                    Message msg = handler.obtainMessage(MESSAGE_SERIAL_SENT);
                    Bundle bundle = new Bundle();
                    bundle.putString("serial", mySerial);
                    msg.setData(bundle);
                    handler.sendMessage(msg);

                } else {
                    Log.i(LOG,"Upload Packet Failed!");
                    handler.obtainMessage(MESSAGE_UPLOAD_FAILED).sendToTarget();
                } // end else
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                handler.obtainMessage(MESSAGE_UPLOAD_FAILED).sendToTarget();
            } catch (JSONException e) {
                e.printStackTrace();
                handler.obtainMessage(MESSAGE_UPLOAD_FAILED).sendToTarget();
            }

            return new byte[0];
        }
    }

    /**
     * Uses a DNS lookup of the service host as a connectivity test, and any exception gives false.
     * On the main thread the platform throws NetworkOnMainThreadException, which also ends as
     * false. An InetAddress never equals a String, so the result is true whenever the lookup
     * returns.
     */
    public boolean isInternetAvailable () {
     try {
            InetAddress ipAddr = InetAddress.getByName("service-host.example");  // DNS lookup as a connectivity check
            return !ipAddr.equals("");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts one upload task for each .csv name in the folder and skips every other name. A name
     * matching ^l.*csv, such as "l0042-1.csv", goes to the multipart task; "0042-1.csv" goes to
     * the JSON packet task. The tasks run one after another on AsyncTask's default executor.
     */
    public void bulkUploadFiles () {

        File file;
        String directoryPath = Environment.getExternalStorageDirectory() + "/Cloudlink";
        file = new File(directoryPath);
        String[] listOfFiles;
        listOfFiles = file.list();
        List<String> list = new ArrayList<String>(Arrays.asList(listOfFiles));

        for (String f : list){

            Pattern p = Pattern.compile("^l.*csv");
            Matcher m;

            // The suffix test comes first, so the pattern only ever sees .csv names.
            if (f.endsWith(".csv")) {

                // check if a log else it's a normal packet
                m = p.matcher(f);

                if (m.find()) {
                    Log.i(LOG, "bulkupload a log file");
                    // log file still to be uploaded

                    new OkHttpHandler().execute(f);
                } else {
                    Log.i(LOG, "bulkupload a packet");
                    // packet still to be uploaded

                    new OkHttpHandlerPacket().execute(f);
                } // end else

            } // end if

        } // end for loop to go through file list
    } // end method  - bulkUploadFiles

    // This just stores the date and time of eGO received
    public String checkDateTime (){

        final String currentTimeString = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.MEDIUM).format(new Date());

        SharedPreferences.Editor dateOutput = preferences.edit();
        dateOutput.putString(DateLastReceived, currentTimeString);
        // commit writes synchronously on the calling thread, the UI thread for every caller here.
        dateOutput.commit();

        return currentTimeString;
    }

    // This just stores the date and time of the last upload
    public String checkDateTimeSent (){

        final String currentTimeString = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.MEDIUM).format(new Date());

        SharedPreferences.Editor dateOutput = preferences.edit();
        dateOutput.putString(DateLastUpload, currentTimeString);
        dateOutput.commit();

        return currentTimeString;
    }

    /**
     * Counts every entry in the folder, not only the .csv files, so the shown count can include
     * files that bulkUploadFiles skips. Each call lists the folder again and commits the count.
     */
    public int checkPendingStatus () {

        File directory = new File(Environment.getExternalStorageDirectory() + "/Cloudlink");
        File[] files = directory.listFiles();
        int fileLength = files.length;

        SharedPreferences.Editor pendingStatus = preferences.edit();
        pendingStatus.putString(WaitingSent, String.valueOf(fileLength));
        pendingStatus.commit();

        return fileLength;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Log.i(LOG, "onActivityResult -  requestCode - " + requestCode);
        Log.i(LOG, "onActivityResult -  resultCode - " + resultCode);
    }

    // Here, we register a receiver that we want to receive any changes
    // in the Bluetooth Adapter
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                    Log.i(LOG, "Bluetooth Turning OFF");
                } else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    Log.i(LOG, "Bluetooth is OFF");
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloudlink);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keeps the screen on for Cloudlink Mode

        findViewsByIds ();

        // Session class instance
        sessionManager = new SessionManager(getApplicationContext());

        // get user data from session - user fetching through
        HashMap<String, String> user = sessionManager.getUserDetails();

        // get name
        String name = user.get("name");

        // get email
        String email = user.get("email");

        // get hashed password
        String passwordHash = user.get("pwhash");

        // Copied into statics so the upload tasks can read them on their background threads.
        stringValueItagUser = email;
        stringValueItagPass = passwordHash;

        // Init
        preferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);

        if(email != null){
            lblEmail.setText(Html.fromHtml(email));
        }

        // show last received eGO if stored
        if(preferences.contains(SerialLastReceived) && preferences.contains(DateLastReceived))
        {
            final String serialString = preferences.getString(SerialLastReceived, "");
            final String dateString = preferences.getString(DateLastReceived, "");

            statusReceived.setText(Html.fromHtml("eGO! <b>"+ serialString + "</b> @ "+ dateString));
        }

        if(preferences.contains(SerialLastSent) && preferences.contains(DateLastUpload)) {
            final String dateString = preferences.getString(DateLastUpload, "");
            final String serialString = preferences.getString(SerialLastSent, "");

            statusSent.setText(Html.fromHtml("eGO! <b>"+ serialString + "</b> @ "+ dateString));
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Saves the adapter's name before onStart gives it the fixed name, so the other lifecycle
        // methods can restore it.
        preferences.edit().putString(BTfriendly, bluetoothAdapter.getName()).commit();

        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        // Check if the folder to store files exists and if not - create one
        checkFolders();

        // Each checkPendingStatus call in this block lists the folder again and writes the count
        // again.
        Log.i(LOG, "Files in pending - "+ checkPendingStatus());

        // change button and set total file in queue to send through to pending view
        if (checkPendingStatus() != 0) {
            btn_upload.setEnabled(true);

            if (checkPendingStatus() == 1) {
                btn_upload.setText(checkPendingStatus() + " FILE TO BE UPLOADED");
            } else {
                btn_upload.setText(checkPendingStatus() + " FILES TO BE UPLOADED");
            } // end else - more than 1 file to upload

            findViewById(R.id.popupOpen).setVisibility(View.VISIBLE); //Show popup id
            btn_upload.setBackgroundResource(android.R.drawable.btn_default);

        } else {
            btn_upload.setEnabled(false);
            btn_upload.setText("NO FILES TO BE UPLOADED");
            btn_upload.setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.popupOpen).setVisibility(View.GONE); // Hide popup id

        } // end else - disable upload button as nothing to send

        // Start flashlight activation here
        lightButton = findViewById(R.id.buttonLight);
        // First check if device is supporting flashlight or not
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // get the camera
        getCamera();

        // Light button on the camera view
        lightButton.setOnClickListener(new View.OnClickListener() {
            // The label names the next action: after turning the torch on it reads "Torch OFF".
            @Override
            public void onClick(View arg0) {
                // On button click event
                if (isFlashOn) {
                    // Here, turn off flash
                    turnOffFlash();
                    lightButton.setText("Torch ON");
                } else {
                    // Here, turn on flash
                    turnOnFlash();
                    lightButton.setText("Torch OFF");
                }
            }
        });

    } // end OnCreate


    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.i(LOG, "OnDestroy called for CloudlinkApp ");
        String BTName = preferences.getString(BTfriendly, "");
        // Restores the saved name, the adapter's own name as onCreate stored it.
        bluetoothAdapter.setName(BTName);
        Log.i(LOG, "BT friendly name reset to - " + BTName);
        if (mReceiver != null) {
            // Pairs with the registerReceiver call in onCreate.
            unregisterReceiver(mReceiver);
        }
        if (chatController != null)
            chatController.stop();
    }

    @Override
    public void onPause() {
        Log.i(LOG, "OnPause called");

        // Restores the original name while the screen is not in the foreground; onResume sets the
        // fixed name again.
        String BTName = preferences.getString(BTfriendly, "");
        bluetoothAdapter.setName(BTName);
        Log.i(LOG, "BT friendly name reset to - " + BTName);
        // Turns the torch off before the camera can be released in onStop.
        turnOffFlash();
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (chatController != null) {
            // The controller is restarted only from state 0, which the handler treats as idle;
            // other states are left alone.
            if (chatController.getState() == 0) // not started yet
                chatController.start();
        }
        // Covers a return from pause without a stop, where onStart does not run again.
        bluetoothAdapter.setName(newFriendlyName);
        Log.i(LOG, "BT friendly name set to - " + newFriendlyName);
    }

    // turns off the discoverability timeout through hidden BluetoothAdapter methods
    public void closeDiscoverableTimeout() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        Method setDiscoverableTimeout = null;
        try {
            setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
            setDiscoverableTimeout.setAccessible(true);

            Method setScanMode =BluetoothAdapter.class.getMethod("setScanMode",int.class,int.class);
            setScanMode.setAccessible(true);

            setDiscoverableTimeout.invoke(adapter, 1);
            setScanMode.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE,1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records Cloudlink as the connection type both in preferences and in EgotoolsActivity.BTConnType.
     * It then builds a fresh ChatController wired to this activity's handler, because onStop stops
     * the previous one.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i(LOG, "onStart Started!");

        // set connection type in shared prefs
        SharedPreferences.Editor editor = preferences.edit();
        // Stores "Cloudlink" in preferences under CloudlinkActivity.BTConnType; the next line sets
        // EgotoolsActivity's static field to the same value.
        editor.putString(CloudlinkActivity.BTConnType, "Cloudlink");
        editor.commit();
        EgotoolsActivity.BTConnType = "Cloudlink";

        // Initialize the ChatController to perform bluetooth connections
        chatController = new ChatController(this, handler);
        bluetoothAdapter.setName(newFriendlyName);
        Log.i(LOG, "BT friendly name set to - " + newFriendlyName);
        ProgressBar progress_bar = findViewById(R.id.progress_bar);

        btn_scan.setText("Press to scan for eGOs!");
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press asks the system dialog for 300 seconds of discoverability unless
                // the adapter is already discoverable. The second press ends discoverability
                // through closeDiscoverableTimeout.
                if (!isScanning) {

                    if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {

                        Log.i(LOG, "Not discoverable - need to switch on");
                        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                        startActivity(discoverableIntent);

                    } else {
                        Log.i(LOG, "Bluetooth already Discoverable");
                    }

                    btn_scan.setText("Stop Scanning!");
                    (btn_scan.getBackground()).setColorFilter(Color.parseColor("#4286f4"), PorterDuff.Mode.MULTIPLY);
                    isScanning = true;
                } else {

                    closeDiscoverableTimeout();
                    btn_scan.setText("Press to scan for eGOs!");
                    (btn_scan.getBackground()).clearColorFilter();
                    isScanning = false;
                }

            }
        });


        btn_upload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                btn_upload.setText("Uploading Files");
                // The upload tasks later set the count again through MESSAGE_SERIAL_SENT or
                // MESSAGE_UPLOAD_FAILED.
                bulkUploadFiles();

            }
        });

        Button Popup = findViewById(R.id.popupOpen);
        Popup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(LOG, "Pending view clicked");
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.popup, findViewById(R.id.popup_element));
                // Each click builds a new focusable 400 by 470 popup, and it lists every entry in
                // the folder.
                popupWindow = new PopupWindow(layout, 400, 470, true);
                popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
                popupText = layout.findViewById(R.id.text_id);

                String path = Environment.getExternalStorageDirectory().toString() + "/Cloudlink";
                Log.i("Files", "Path: " + path);
                File directory = new File(path);
                File[] files = directory.listFiles();
                Log.i("Files", "Size: " + files.length);
                for (int i = 0; i < files.length; i++)
                {
                    Log.i("Files", "FileName:" + files[i].getName());
                    popupText.append(files[i].getName());
                    popupText.append("\n");
                }



            }

        });


        // Get the camera
        getCamera();

    } // end OnStart

    @Override
    public void onStop() {
        super.onStop();
        Log.i(LOG, "OnStop called");

        // Puts the saved name back, as onPause does.
        String BTName = preferences.getString(BTfriendly, "");
        bluetoothAdapter.setName(BTName);
        Log.i(LOG, "BT friendly name reset to - " + BTName);
        if (chatController != null)
            chatController.stop();
        // release the camera so other apps can use it
        if (camera != null) {
            camera.release();
            // Setting it to null lets getCamera open it again on the next onStart. isFlashOn is
            // already false, because onPause ran turnOffFlash before this.
            camera = null;
        }
    }

    // The Handler that gets information back from the ChatController
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {

                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {

                        case 3: // connected
                            Log.i(LOG, "CloudlinkAPP - got state connected");
                            bluetoothIcon.setImageResource(R.drawable.blue_bluetooth_status_small);
                            break;
                        case 2: // connecting
                            break;
                        case 1: // listening
                        case 0: // idle
                            // Listening and idle reset both icons to grey, which also clears any
                            // upload colour on the cloud icon.
                            cloudIcon.setImageResource(R.drawable.grey_cloud_status_small);
                            bluetoothIcon.setImageResource(R.drawable.grey_bluetooth_status_small);
                            break;
                    }
                    break;
                case MESSAGE_EGOCONNECTED:
                    Log.i(LOG, "CloudlinkAPP - got state connected");
                    bluetoothIcon.setImageResource(R.drawable.blue_bluetooth_status_small);
                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    String writeMessage = new String(writeBuf);

                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // arg1 is the number of valid bytes, so only that many bytes of the buffer are
                    // decoded.
                    String readMessage = new String(readBuf, 0, msg.arg1);

                    break;
                case MESSAGE_UPLOAD_TRY:
                    // Orange marks an upload in progress. The count is read again from the folder.
                    cloudIcon.setImageResource(R.drawable.orange_cloud_status_small);
                    btn_upload.setText(checkPendingStatus() + " files to be uploaded");

                    break;
                case MESSAGE_UPLOAD_SUCCESS:
                    cloudIcon.setImageResource(R.drawable.green_cloud_status_small);
                    break;
                case MESSAGE_UPLOAD_FAILED:
                    cloudIcon.setImageResource(R.drawable.red_cloud_status_small);
                    btn_upload.setText(checkPendingStatus() + " files to be uploaded");

                    break;
                case MESSAGE_SERIAL:

                    // If the Bundle has no "serial", String.valueOf stores the text "null" below.
                    serialReceived = msg.getData().getString("serial");

                    SharedPreferences.Editor serialOutputReceived = preferences.edit();
                    serialOutputReceived.putString(SerialLastReceived, String.valueOf(serialReceived));
                    serialOutputReceived.commit();

                    // checkDateTime also saves the date, so both halves of the label survive a
                    // restart.
                    setReceivedSerial("eGO! <b>"+ serialReceived + "</b> @ "+ checkDateTime());

                    // change button and set total file in queue to send through to pending view
                    if (checkPendingStatus() != 0) {
                        btn_upload.setEnabled(true);

                        if (checkPendingStatus() == 1) {
                            btn_upload.setText(checkPendingStatus() + " file to be uploaded");
                        } else {
                            btn_upload.setText(checkPendingStatus() + " files to be uploaded");
                        } // end else - more than 1 file to upload

                        (findViewById(R.id.popupOpen)).setVisibility(View.VISIBLE); //Show popup id

                    } else {
                        btn_upload.setEnabled(false);
                        btn_upload.setText("no files to be uploaded");
                        (findViewById(R.id.popupOpen)).setVisibility(View.GONE); //Hide popup id

                    } // end else - disable upload button as nothing to send

                    break;

                case MESSAGE_SERIAL_SENT:

                    // The serial comes from the uploaded file's name. This case does not change
                    // the popup button's visibility.
                    serialSent = msg.getData().getString("serial");

                    SharedPreferences.Editor serialOutputSent = preferences.edit();
                    serialOutputSent.putString(SerialLastSent, String.valueOf(serialSent));
                    serialOutputSent.commit();

                    setSentSerial("eGO! <b>"+ serialSent + "</b> @ "+ checkDateTimeSent());

                    // change button and set total file in queue to send through to pending view
                    if (checkPendingStatus() != 0) {
                        btn_upload.setEnabled(true);

                        if (checkPendingStatus() == 1) {
                            btn_upload.setText(checkPendingStatus() + " file to be uploaded");
                        } else {
                            btn_upload.setText(checkPendingStatus() + " files to be uploaded");
                        } // end else - more than 1 file to upload

                    } else {
                        btn_upload.setEnabled(false);
                        btn_upload.setText("no files to be uploaded");
                    } // end else - disable upload button as nothing to send

                    break;

                case MESSAGE_TOAST:
                    // The text comes from the Bundle under "toast".
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
            // Returning false means the message is not marked as handled, so Handler's own
            // handleMessage still runs after this callback.
            return false;
        }
    });
}
