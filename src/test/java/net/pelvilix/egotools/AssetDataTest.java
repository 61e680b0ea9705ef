/*
 * Drives the asset form through Robolectric, with the Bluetooth adapter enabled and the eGO played
 * by a shadow device and socket. Each test builds a fresh form in openForm, fills its text fields
 * with fill and reads them back with text. A send is followed end to end: the form starts
 * discovery, egoFound broadcasts a found device and waits for the form's ChatController to
 * connect, readUpTo takes what the form wrote to the socket, and reply feeds the eGO's answer back
 * in. waitFor and readUpTo are package-level and are also used by the Cloudlink tests.
 */
package net.pelvilix.egotools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The asset form, with Robolectric's Bluetooth shadows playing the eGO. */
@RunWith(RobolectricTestRunner.class)
public class AssetDataTest {
    /**
     * The eight text fields in the order fill takes its values; the voltage spinner and the
     * install date are read separately.
     */
    private static final int[] FIELDS = {R.id.edit_text_userserial, R.id.edit_text_assetnum,
            R.id.edit_text_sitename, R.id.edit_text_custref, R.id.edit_text_battref,
            R.id.edit_text_celltype, R.id.edit_text_trucktype, R.id.edit_text_capacity};

    private ActivityController<AssetData> controller;
    private AssetData form;
    private BluetoothAdapter adapter;

    @Before
    public void openForm() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled before the form is built, since the send tests expect discovery to start as soon
        // as Send is pressed.
        shadowOf(adapter).setEnabled(true);
        // setup takes the form through create, start and resume, so its views and listeners exist
        // when a test begins.
        controller = Robolectric.buildActivity(AssetData.class).setup();
        form = controller.get();
    }

    /**
     * Needs one value for each entry of FIELDS, in the same order; fewer values throw
     * ArrayIndexOutOfBoundsException.
     */
    private void fill(String... values) {
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) form.findViewById(FIELDS[i])).setText(values[i]);
        }
    }

    private String text(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 250 times, sleeping 20 ms and running the main looper each time, so a condition
     * reached on a background thread and then posted to the UI gets about five seconds; the final
     * assert fails the test if it still does not hold.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    /** The eGO shows up in the scan; returns the socket the form connected to it with. */
    private BluetoothSocket egoFound() throws Exception {
        BluetoothDevice ego = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(ego).setName("egoblu");
        // Broadcast as the adapter would on a scan hit, so it reaches the form's discovery
        // receiver.
        form.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, ego));
        ChatController chat = ReflectionHelpers.getField(form, "chatController");
        // Waits for the controller's state to reach 3, the same value the Cloudlink tests wait on,
        // and only then reads its connectedThread.
        waitFor(() -> chat.getState() == 3);
        // Runs whatever the connection queued on the main looper before the socket is handed back.
        ShadowLooper.idleMainLooper();
        Object connection = ReflectionHelpers.getField(chat, "connectedThread");
        return ReflectionHelpers.getField(connection, "bluetoothSocket");
    }

    /** Reads what the app wrote to the eGO, up to and including the next end character. */
    static String readUpTo(BluetoothSocket socket, char end) throws Exception {
        InputStream written = shadowOf(socket).getOutputStreamSink();
        StringBuilder text = new StringBuilder();
        while (text.indexOf(String.valueOf(end)) < 0) {
            waitFor(() -> written.available() > 0);
            // Each byte becomes one char, so the result matches the app's text only for
            // single-byte characters.
            text.append((char) written.read());
        }
        return text.toString();
    }

    private static void reply(BluetoothSocket socket, String answer) throws Exception {
        // Bytes written to the feeder appear on the socket's input stream, so the form reads them
        // as coming from the eGO.
        OutputStream ego = shadowOf(socket).getInputStreamFeeder();
        ego.write(answer.getBytes());
        ego.flush();
    }

    @Test
    public void installDateStartsTodayAndTakesThePickedDate() {
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(R.id.textDateInstall));

        form.findViewById(R.id.textDateInstall).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March; the form then writes the picked
        // date as day/month/year without zero padding, unlike the padded format it starts with.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("5/3/2024", text(R.id.textDateInstall));
    }

    @Test
    public void resetClearsTextFieldsOnly() {
        fill("S1", "A1", "Site", "Cust", "Batt", "Cell", "Truck", "600");
        Spinner voltage = form.findViewById(R.id.spinner_voltage);
        // The spinner position and the date are recorded so the test can show that Reset leaves
        // both untouched.
        voltage.setSelection(3);
        String date = text(R.id.textDateInstall);

        form.findViewById(R.id.btn_reset).performClick();
        for (int id : FIELDS) {
            assertEquals("", text(id));
        }
        assertEquals(3, voltage.getSelectedItemPosition());
        assertEquals(date, text(R.id.textDateInstall));
    }

    @Test
    public void sendWritesAssetDataToTheEgoAndReportsSuccess() throws Exception {
        fill("S1", "A1", "Site", "Cust", "Batt", "Cell", "Truck", "600");
        ((Spinner) form.findViewById(R.id.spinner_voltage)).setSelection(1);
        form.findViewById(R.id.btn_send).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(adapter.isDiscovering());

        BluetoothSocket socket = egoFound();
        assertEquals("BOLTONS1,A1,Site,Cust,Batt,Cell,Truck,24V,600," + text(R.id.textDateInstall) + "!\u0017",
                readUpTo(socket, '\u0017'));
        reply(socket, "ACK\r");
        waitFor(() -> "eGO! Asset Data updated".equals(ShadowToast.getTextOfLatestToast()));

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Success", shadowOf(done).getTitle().toString());
        assertEquals("eGO! updated", shadowOf(done).getMessage().toString());
        // After success only the serial and asset number are cleared; the other fields, such as
        // the site name, keep their values.
        assertEquals("", text(R.id.edit_text_userserial));
        assertEquals("", text(R.id.edit_text_assetnum));
        assertEquals("Site", text(R.id.edit_text_sitename));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing OK on the success alert starts the Cloudlink screen.
        assertEquals(CloudlinkActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longAssetDataGoesInTwoChunksAfterTheAck() throws Exception {
        String site = "A site name long enough to push the asset data over eighty four characters";
        fill("S1", "A1", site, "Cust", "Batt", "Cell", "Truck", "600");
        form.findViewById(R.id.btn_send).performClick();
        // No voltage is selected here, so the default spinner position gives 12V.
        String data = "S1,A1," + site + ",Cust,Batt,Cell,Truck,12V,600," + text(R.id.textDateInstall);

        BluetoothSocket socket = egoFound();
        // The first chunk is BOLTON plus the first 84 characters and the end character, with no
        // "!"; the rest is held back until the eGO sends ACK.
        assertEquals("BOLTON" + data.substring(0, 84) + "\u0017", readUpTo(socket, '\u0017'));
        reply(socket, "ACK\r");
        // After the ACK the remaining characters follow, ending with the "!" and end character
        // that a one-chunk send also ends with.
        assertEquals(data.substring(84) + "!\u0017", readUpTo(socket, '\u0017'));
    }

    @Test
    public void secondChunkThatCannotBeWrittenIsNotReportedAsUpdated() throws Exception {
        String site = "A site name long enough to push the asset data over eighty four characters";
        fill("S1", "A1", site, "Cust", "Batt", "Cell", "Truck", "600");
        form.findViewById(R.id.btn_send).performClick();

        BluetoothSocket socket = egoFound();
        readUpTo(socket, '\u0017');
        // Closing the sink makes the form's write of the second chunk fail once the ACK arrives.
        shadowOf(socket).getOutputStreamSink().close(); // the eGO stops reading
        reply(socket, "ACK\r");
        ChatController chat = ReflectionHelpers.getField(form, "chatController");
        waitFor(() -> chat.getState() != 3);
        ShadowLooper.idleMainLooper();
        // No toast, a progress dialog still showing and the serial still filled in show that the
        // failed write was not reported as an update.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("S1", text(R.id.edit_text_userserial));
    }

    @Test
    public void sendAfterTheFormWasStoppedStillReachesTheEgo() throws Exception {
        // Takes the form through a full stop and restart before sending, so discovery and the
        // controller are exercised after onRestart and onStart.
        controller.pause().stop().restart().resume(); // restart() runs onRestart and onStart
        fill("S2", "A2", "Site", "Cust", "Batt", "Cell", "Truck", "600");
        form.findViewById(R.id.btn_send).performClick();

        assertTrue(readUpTo(egoFound(), '\u0017').startsWith("BOLTONS2,A2,"));
        controller.pause().stop();
    }

    @Test
    public void threeEmptyScansGiveUpWithAnError() {
        // as after an earlier send that found an eGO
        ReflectionHelpers.setStaticField(AssetData.class, "egoMacAddress", "00:11:22:33:44:55");
        form.findViewById(R.id.btn_send).performClick();
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        for (int scan = 1; scan <= 3; scan++) {
            assertTrue(progress.isShowing());
            // Cancelling first makes isDiscovering false, so after the broadcast it is true only
            // if the form started a new scan.
            adapter.cancelDiscovery();
            form.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            ShadowLooper.idleMainLooper();
            // The first two finished scans start another; the third does not.
            assertEquals(scan < 3, adapter.isDiscovering());
        }
        // After the third empty scan the progress dialog is dismissed and the error alert takes
        // its place.
        assertFalse(progress.isShowing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to update", shadowOf(error).getTitle().toString());
        assertEquals("Cannot find eGO!, please try again", shadowOf(error).getMessage().toString());
    }
}
