/*
 * Main menu screen. Four image buttons open AssetData, SettingsActivity, SiteActivity and
 * WebActivity, and an image view shows either a banner downloaded with Picasso or the bundled
 * logo. Its public static fields hold state that other screens share. These include the LOG tag,
 * BTConnType, and the receivedData, receivedDataType and readType values that AssetData.getEgo
 * writes and egoCommsOut reads. Apart from onCreate, the lifecycle methods only call super, except
 * that onDestroy also stops a controller when one is set.
 */
package net.pelvilix.egotools;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class EgotoolsActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TelephonyManager mTelephonyManager;
    private static String deviceIMEI= "";
    private static String deviceTelNum= "";

    public static String stringValueItagPassNon;
    public static String stringValueItagPass;
    public static String stringValueEgoAsset;
    public static String stringValueItagUser;
    public static String stringValuedeviceIMEI;
    public static String stringValuedeviceTelNum;

    public static final String DEVICE_OBJECT = "device_name";
    public static final String DEVICE_SERIAL = "serial_number";
    private Button btnConnect;
    /**
     * AssetData.onStart sets this to AssetData to record which screen is using the Bluetooth link.
     */
    public static String BTConnType = "";
    private static String oldFriendlyName = "";
    private AlertDialogManager alert = new AlertDialogManager();
    private BluetoothAdapter bluetoothAdapter;
    private static String egoMacAddress = "";
    private static String egoMessage= "BOLTON";
    private static String egoMessage1= "BOLTON";
    private static String egoMessage2= "!";
    private static String egoMessage3= "!";
    private static final String newFriendlyName = "egohost";
    private static String [] arrayEgoData= {"",""};
    private static String egoAssetPassword= "BOLTON";
    private static String egoExclamation= "!";
    private static String egoETB= "!";
    private static String egoControlPassword= "egovar";
    public static String datePicked="01/12/2017" ;
    // Handler message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_OBJECT = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_EGOUPDATED = 6;
    public static final int MESSAGE_VARFORM = 7;

    // Controller for BT connection
    private ChatController chatController;

    private int mYear,mMonth,mDay,mHour,mMinute;

    /**
     * This log tag is shared with AssetData; the Picasso callbacks log under their own tag
     * instead.
     */
    public static final String LOG = "net.pelvilix.egotools";

    public static String displayBannerURL;
    /**
     * These hold the payload and its type for the next Bluetooth send. AssetData.getEgo overwrites
     * both on each send, and egoCommsOut reads receivedData once connected. Being static, they
     * outlive any single activity instance.
     */
    public static String receivedDataType = "";
    public static String receivedData= "";
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * AssetData.getEgo sets this only for the Control Read type.
     */
    public static String readType = "";
    public static String egodataPartOne="";
    public static String egodataPartTwo= "";
    private static final int MY_PERMISSIONS_REQUEST_ACCOUNTS = 1;
    ImageButton programButton;
    ImageButton settingsButton;
    ImageButton siteButton;
    ImageButton assignButton;


    /**
     * Instance field with no initializer. Unless it is assigned before onCreate, it is null there
     * and onCreate loads the bundled logo.
     */
    public String bannerUrl;
    public EgotoolsActivity(){

    }

    /**
     * finishAffinity, available from Jelly Bean, finishes this activity and those below it in the
     * task that share its affinity. Older versions fall back to finishing only this one.
     */
    private void closeNow() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        }
        else{
            this.finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_egotools);
        // Keep the screen on whilst the application runs
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        programButton = findViewById(R.id.program_imageButton);
        // Each button starts its screen on top of this one without finishing it, so Back returns
        // here.
        programButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(EgotoolsActivity.this,  AssetData.class);
                startActivity(intent);
            }
        });
        settingsButton = findViewById(R.id.settings_imageButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(EgotoolsActivity.this,  SettingsActivity.class);
                startActivity(intent);
            }
        });
        siteButton = findViewById(R.id.site_imageButton);
        siteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(EgotoolsActivity.this,  SiteActivity.class);
                startActivity(intent);
            }
        });
        assignButton = findViewById(R.id.assign_imageButton);
        assignButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(EgotoolsActivity.this,  WebActivity.class);
                startActivity(intent);
            }
        });

        if(bannerUrl!=null) {
            if (!bannerUrl.equals("www.banners.example/stage/images/logos/")) {
                displayBannerURL = bannerUrl.trim();
                displayBannerURL = "http://" + displayBannerURL;
                final ImageView imageView = findViewById(R.id.imageView5);
                Picasso.get()
                        .load(displayBannerURL)
                        .error(R.drawable.egotools)
                        .into(imageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {

                                Log.i("Picasso TAG", "onSuccess");
                            }

                            @Override
                            public void onError(Exception e) {

                                Log.i("Picasso TAG", "Error - " + e);
                            }
                        });
                // Returning here skips the bundled logo load below, which would otherwise replace
                // the banner in the same view.
                return;
            }
            displayBannerURL = "No Banner";
            Log.i(EgotoolsActivity.LOG, "displayBannerURL - " + displayBannerURL);
        }
        final ImageView imageView = findViewById(R.id.imageView5);
        Picasso.get()
                .load((R.drawable.mobile_ps_logo))
                .into(imageView);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the controller only when one has been set.
        if (chatController != null) chatController.stop();

    }
    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    public void onStart() {
        super.onStart();

    }
    @Override
    public void onStop() {
        super.onStop();
    }

}
