/*
 * Tests the Cloudlink screen with eGOs connecting in over Robolectric's Bluetooth shadows and
 * uploads going to a CloudServer that runs over HTTPS on the loopback for the whole class. Before
 * each test, signIn writes the session user and pass hash, seeds the last-received and last-sent
 * lines, enables the adapter and empties the user's folder in the server's store. A test writes
 * pending files into the Cloudlink folder, opens the screen, has an eGO connect with egoConnects
 * and send with egoSends, reads the screen's ACK or NAK with readUpTo, then checks what reached
 * the server's store and what the screen shows.
 */
package net.pelvilix.egotools;

import static net.pelvilix.egotools.AssetDataTest.readUpTo;
import static net.pelvilix.egotools.AssetDataTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import cloud.CloudServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Cloudlink screen: eGOs played by the Bluetooth shadows, the cloud by the
 * stand-in server in stubs/, reached over the loopback by the names the app calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudlinkActivityTest {
    /**
     * Used both as the session email and as the server's only account, so accepted uploads land in
     * a folder of this name.
     */
    private static final String USER = "ann@example.com";
    private static File serverStore;
    private static CloudServer server;

    private File cloudlink;
    private File received;
    private ActivityController<CloudlinkActivity> controller;
    private CloudlinkActivity screen;

    @BeforeClass
    public static void startServer() throws Exception {
        serverStore = Files.createTempDirectory("cloud-store").toFile();
        server = new CloudServer(serverStore, Collections.singletonMap(USER, "hash1"));
        // Port 443 with the keystore named by the stub.keystore system property; the screen's
        // uploads reach the server there.
        server.start(443, new File(System.getProperty("stub.keystore")), "changeit");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() throws Exception {
        // This pass hash matches the server's account, so uploads from this session are accepted;
        // signInWith("wrong") makes them fail.
        signInWith("hash1");
        // Seeded so the first test can check the received and sent lines the screen shows on open.
        RuntimeEnvironment.getApplication().getSharedPreferences(CloudlinkActivity.mypreference, Context.MODE_PRIVATE)
                .edit().putString(CloudlinkActivity.SerialLastReceived, "E4OLD1")
                .putString(CloudlinkActivity.DateLastReceived, "01/12/2026 09:00:00")
                .putString(CloudlinkActivity.SerialLastSent, "E4OLD0")
                .putString(CloudlinkActivity.DateLastUpload, "01/12/2026 09:05:00").commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Pending files are written here, and the screen empties it as its uploads succeed.
        cloudlink = new File(Environment.getExternalStorageDirectory(), "Cloudlink");
        received = new File(serverStore, USER);
        // The server's store lives for the whole class, so files left by earlier tests are
        // deleted; when the folder does not exist yet the loop has nothing to do.
        for (File old : received.exists() ? received.listFiles() : new File[0]) {
            old.delete();
        }
    }

    private static void signInWith(String pwhash) {
        // The same preference file and keys that SessionManager reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString("name", "Ann").putString("email", USER).putString("pwhash", pwhash).commit();
    }

    private void open() {
        controller = Robolectric.buildActivity(CloudlinkActivity.class).setup();
        screen = controller.get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Gives the resource id the drawable was created from, so status icons are compared by
        // resource.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void pending(String name, String content) throws Exception {
        // mkdirs lets a pending file be written before the screen has created the folder.
        cloudlink.mkdirs();
        Files.write(new File(cloudlink, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String stored(String name) throws Exception {
        return new String(Files.readAllBytes(new File(received, name).toPath()), StandardCharsets.UTF_8);
    }

    /** An eGO connects to the screen's listening controller; returns the eGO's end of the link. */
    private BluetoothSocket egoConnects() throws Exception {
        ChatController chat = ReflectionHelpers.getField(screen, "chatController");
        // The listening socket is reached through the controller's acceptThread; the shadow's
        // deviceConnected hands the screen one end of a new link and returns the other, which the
        // test writes to and reads from as the eGO.
        BluetoothServerSocket listening =
                ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "acceptThread"), "serverSocket");
        BluetoothSocket link = ((ShadowBluetoothServerSocket) Shadow.extract(listening))
                .deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
        waitFor(() -> chat.getState() == 3);
        return link;
    }

    /**
     * The eGO sends data from a thread of its own, which ends, the eGO going away, once release
     * counts down; the controller then sees the link drop.
     */
    private static Thread egoSends(BluetoothSocket link, String data, CountDownLatch release) {
        Thread ego = new Thread(() -> {
            try {
                OutputStream out = shadowOf(link).getInputStreamFeeder();
                out.write(data.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // With a latch created at zero this returns at once, so the thread ends as soon as
                // the data is written.
                release.await();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ego.start();
        return ego;
    }

    /** An eGO4 packet: 46 fields up to the model, EOT and its length, then the log and its. */
    private static String ego4Packet(String serial, String log, int eotLengthError) {
        StringBuilder head = new StringBuilder("2026-12-17T10:00:00," + serial + ",");
        // The numbers 2 to 44 add 43 fields, so with the timestamp, serial and M4 the head holds
        // 46 fields before EOT.
        for (int i = 2; i < 45; i++) {
            head.append(i).append(',');
        }
        head.append("M4,EOT");
        // The number after EOT is the head's length with EOT included, shifted by eotLengthError
        // to make it wrong; after EOP come the log and its length, so the 26-character log of the
        // upload test is followed by 26.
        return head + "," + (head.length() + eotLengthError) + ",EOP," + log + "," + log.length() + ",ETB,";
    }

    @Test
    public void screenShowsUserLastLinesAndPendingCountAndRenamesTheAdapter() throws Exception {
        // A single pending file gives the upload button's singular count.
        pending("E3SER5-2026-12-17-10-00.csv", "x");
        BluetoothAdapter.getDefaultAdapter().setName("Kim's tablet");
        open();
        assertEquals(USER, text(R.id.lblEmail));
        assertTrue(text(R.id.statusReceived).startsWith("eGO! E4OLD1 @ 01/12/2026 09:00:00"));
        assertTrue(text(R.id.statusSent).startsWith("eGO! E4OLD0 @ 01/12/2026 09:05:00"));
        assertEquals("1 FILE TO BE UPLOADED", text(R.id.button_upload));
        assertTrue(cloudlink.isDirectory());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // While shown the screen gives the adapter its own name and restores the earlier one when
        // paused.
        assertEquals("philsci", adapter.getName());
        controller.pause();
        assertEquals("Kim's tablet", adapter.getName());
    }

    @Test
    public void scanButtonAsksForDiscoverabilityAndTogglesBack() {
        open();
        screen.findViewById(R.id.button_scan).performClick();
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, asked.getAction());
        // Discoverability is asked for 300 seconds, and the button text switches to let the user
        // stop.
        assertEquals(300, asked.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertEquals("Stop Scanning!", text(R.id.button_scan));

        screen.findViewById(R.id.button_scan).performClick();
        assertEquals("Press to scan for eGOs!", text(R.id.button_scan));
    }

    @Test
    public void ego4PacketIsAcknowledgedStoredAndUploaded() throws Exception {
        // An older pending file goes up together with the new packet.
        pending("E3SER4-2026-12-17-09-00.csv", "2026-12-17T09:00:00,E3SER4,12.5,0");
        open();
        BluetoothSocket link = egoConnects();
        waitFor(() -> icon(R.id.imageViewBluetooth) == R.drawable.blue_bluetooth_status_small);

        String log = "10:00,3.9,12\r\n10:01,3.8,11";
        CountDownLatch goAway = new CountDownLatch(1);
        Thread ego = egoSends(link, ego4Packet("E4SER1", log, 0), goAway);
        // A valid packet is answered with ACK and a carriage return.
        assertEquals("ACK\r", readUpTo(link, '\r'));
        waitFor(() -> text(R.id.statusReceived).startsWith("eGO! E4SER1 @ "));

        // Waiting for the log file and an empty Cloudlink folder shows that both pending files
        // were uploaded and then removed.
        waitFor(() -> new File(received, "lM4-E4SER1.csv").exists() && cloudlink.list().length == 0);
        // The packet file holds the head from the timestamp through EOT, without the lengths that
        // follow; the log file holds exactly the text between EOP and its length.
        assertTrue(stored("pM4-E4SER1.csv").startsWith("2026-12-17T10:00:00,E4SER1,2,3,"));
        assertTrue(stored("pM4-E4SER1.csv").endsWith(",M4,EOT"));
        assertEquals(log, stored("lM4-E4SER1.csv"));
        assertEquals("2026-12-17T09:00:00,E3SER4,12.5,0", stored("E3SER4-2026-12-17-09-00.csv"));
        waitFor(() -> text(R.id.statusSent).startsWith("eGO! E4SER1 @ "));
        assertEquals(R.drawable.green_cloud_status_small, icon(R.id.imageViewCloud));

        // Releasing the eGO thread drops the link, which turns the Bluetooth icon grey.
        goAway.countDown();
        ego.join();
        waitFor(() -> icon(R.id.imageViewBluetooth) == R.drawable.grey_bluetooth_status_small);
        controller.pause().stop().destroy();
    }

    @Test
    public void ego4PacketsWithWrongLengthsOrFormOrThatCannotBeStoredAreRefused() throws Exception {
        open();
        BluetoothSocket link = egoConnects();
        String shortHead = "2026-12-17T10:00:00,E4SER2,M4,EOT";
        // The first packet gives a length one too high.
        String[] refused = {ego4Packet("E4SER2", "10:00,3.9", 1),
                ego4Packet("E4SER2", "10:00,3.9", 0).replace(",EOP,", "x,EOP,"), // length not a number
                "2026-12-17T10:00:00,E4SER2,M4,EOT,33,10:00,3.9,9,ETB,", // no EOP
                shortHead + "," + shortHead.length() + ",EOP,10:00,3.9,9,ETB,"}; // 4 fields, not 46
        CountDownLatch goAway = new CountDownLatch(1);
        for (String packet : refused) {
            egoSends(link, packet, goAway);
            // The packet is the assertion message, so a failure shows which one was not refused.
            assertEquals(packet, "NAK\r", readUpTo(link, '\r'));
        }
        assertArrayEquals(new String[0], cloudlink.list());

        // A directory at the packet file's path makes writing it fail, and that packet is answered
        // with NAK too.
        new File(cloudlink, "pM4-E4SER2.csv").mkdir(); // the packet file cannot be written
        egoSends(link, ego4Packet("E4SER2", "10:00,3.9", 0), goAway);
        assertEquals("NAK\r", readUpTo(link, '\r'));
        goAway.countDown();
        controller.pause().stop().destroy();
    }

    @Test
    public void ego3RecordIsStoredAndUploadedAsAPacket() throws Exception {
        open();
        BluetoothSocket link = egoConnects();
        // join waits until the record is written; the zero latch lets the thread end at once.
        egoSends(link, "E3SER9,12.5,3.9,###", new CountDownLatch(0)).join();

        waitFor(() -> received.exists() && received.list().length == 1 && cloudlink.list().length == 0);
        String name = received.list()[0];
        // An eGO3 record is stored under its serial and the minute it was received.
        assertTrue(name, name.matches("E3SER9-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.csv"));
        // The stored line ends with the record's fields, the trailing ### stored as 0.
        assertTrue(stored(name).endsWith("E3SER9,12.5,3.9,0"));
        controller.pause().stop().destroy();
    }

    @Test
    public void ego3RecordThatCannotBeStoredClosesTheLink() throws Exception {
        open();
        BluetoothSocket link = egoConnects();
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.getDefault());
        // Directories at both minute names make the write fail even if the minute turns over
        // during the test.
        for (long now = System.currentTimeMillis(), i = 0; i < 2; i++) { // this minute's file and the next's
            new File(cloudlink, "E3SER8-" + minute.format(new Date(now + i * 60000)) + ".csv").mkdirs();
        }
        assertTrue(link.isConnected());
        egoSends(link, "E3SER8,12.5,3.9,###", new CountDownLatch(0)).join();
        // A record that cannot be stored makes the screen close the link.
        waitFor(() -> !link.isConnected());
        controller.pause().stop().destroy();
    }

    @Test
    public void uploadButtonSendsPendingFilesAndDeletesThem() throws Exception {
        pending("E3SER5-2026-12-17-10-00.csv", "2026-12-17T10:00:00,E3SER5,12.5,0");
        pending("lM4-E4SER3.csv", "10:00,3.9,12");
        open();
        screen.findViewById(R.id.button_upload).performClick();

        waitFor(() -> cloudlink.list().length == 0);
        assertEquals("2026-12-17T10:00:00,E3SER5,12.5,0", stored("E3SER5-2026-12-17-10-00.csv"));
        assertEquals("10:00,3.9,12", stored("lM4-E4SER3.csv"));
        // The sent line no longer shows the seeded serial once the uploads finish.
        waitFor(() -> icon(R.id.imageViewCloud) == R.drawable.green_cloud_status_small
                && !text(R.id.statusSent).contains("E4OLD0"));
    }

    @Test
    public void refusedUploadShowsRedCloudAndKeepsTheFile() throws Exception {
        signInWith("wrong");
        pending("E3SER6-2026-12-17-10-00.csv", "2026-12-17T10:00:00,E3SER6,12.5,0");
        open();
        screen.findViewById(R.id.button_upload).performClick();

        waitFor(() -> icon(R.id.imageViewCloud) == R.drawable.red_cloud_status_small);
        assertTrue(new File(cloudlink, "E3SER6-2026-12-17-10-00.csv").exists());
        // Nothing reached the server, and the file stays pending.
        assertFalse(received.exists() && received.list().length > 0);
    }

    @Test
    public void pendingButtonListsTheWaitingFiles() throws Exception {
        pending("E3SER7-2026-12-17-10-00.csv", "x");
        open();
        screen.findViewById(R.id.popupOpen).performClick();
        TextView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.text_id);
        // Each pending file name is listed followed by a newline.
        assertEquals("E3SER7-2026-12-17-10-00.csv\n", list.getText().toString());
    }

    @Test
    public void lightButtonTurnsTheTorchOnAndOff() {
        open();
        // The screen's camera is taken from its field so the flash mode can be checked after each
        // press.
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        screen.findViewById(R.id.buttonLight).performClick();
        // The button text names what the next press will do.
        assertEquals("Torch OFF", text(R.id.buttonLight));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        screen.findViewById(R.id.buttonLight).performClick();
        assertEquals("Torch ON", text(R.id.buttonLight));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }
}
