/*
 * Starts the home screen from the manifest's launcher intent and checks that it keeps the screen
 * on and loads its logo, that each home button starts its screen and that screen shows a layout,
 * and that ControlActivity shows one. The alert test checks that AlertDialogManager sets title,
 * message and an OK button, and picks its icon from its last argument.
 */
package net.pelvilix.egotools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.PicassoProvider;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The home screen, its buttons, the control screen and the alert. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Starts the launcher activity the way a device does: from the manifest's launcher entry. */
    static Activity startLauncher() throws Exception {
        // Picasso's provider is set up first, since Picasso takes its context from it and the home
        // screen loads its logo through Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.pelvilix.egotools");
        // The class is resolved from the launch intent, so the test follows whatever the manifest
        // names; the first test then checks that this is EgotoolsActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void homeScreenKeepsScreenOnAndShowsLogo() throws Exception {
        Activity home = startLauncher();
        assertEquals(EgotoolsActivity.class, home.getClass());
        // Nonzero only when the window carries FLAG_KEEP_SCREEN_ON.
        assertNotEquals(0, home.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ImageView logo = home.findViewById(R.id.imageView5);
        // Up to 100 rounds of 20 ms real sleep plus 100 ms on the looper's clock, so both
        // Picasso's worker thread and its delayed batch get time.
        for (int i = 0; i < 100 && logo.getDrawable() == null; i++) {
            Thread.sleep(20);
            // Picasso hands its results on in batches, after a delay on the fake clock
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        BitmapDrawable shown = (BitmapDrawable) logo.getDrawable();
        // The bitmap is compared by the resource it was decoded from.
        assertEquals(R.drawable.mobile_ps_logo, shadowOf(shown.getBitmap()).getCreatedFromResId());
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        Activity home = startLauncher();
        int[] buttons = {R.id.program_imageButton, R.id.settings_imageButton, R.id.site_imageButton,
                R.id.assign_imageButton};
        // Parallel to buttons: the screen each button must start.
        Class<?>[] screens = {AssetData.class, SettingsActivity.class, SiteActivity.class, WebActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The started intent builds the screen, which must have put a view into its content
            // frame.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started)
                    .setup().get();
            assertNotNull(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
        }
    }

    @Test
    public void controlScreenShowsItsLayout() {
        Activity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        // Exactly one child shows the layout was set once.
        assertEquals(1, ((ViewGroup) control.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void alertShowsTitleMessageOkAndStatusIcon() {
        Activity host = Robolectric.buildActivity(ControlActivity.class).setup().get();
        AlertDialogManager alert = new AlertDialogManager();

        // true gives the success icon, false the fail icon and null no icon, which reads back as
        // icon id 0.
        alert.showAlertDialog(host, "Saved", "All done", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getTitle().toString());
        assertEquals("All done", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(R.drawable.success, shadowOf(dialog).getIconId());

        alert.showAlertDialog(host, "Failed", "Try again", false);
        assertEquals(R.drawable.fail, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getIconId());

        alert.showAlertDialog(host, "Note", "No icon", null);
        assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getIconId());
    }
}
