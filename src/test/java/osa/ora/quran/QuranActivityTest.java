/*
 * Checks QuranActivity in both of its interfaces, which the GUI value in its preferences selects:
 * the native sora list with its saved marks, row taps and switch dialog, and the web page's
 * JavaScript bridge, which reads and writes the same preferences and plays sounds through the
 * activity's mainPlayer. Each test builds fresh activities under Robolectric, reads the
 * SharedPreferences file named by QuranActivity.PREFS_NAME directly, and idles the main looper
 * wherever work is posted there. Dialogs are found through ShadowAlertDialog and answered by
 * clicking their buttons.
 */
package osa.ora.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The sora list (GUI 1) and the web interface's bridge (GUI 0), as QuranActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class QuranActivityTest {
    /**
     * Kept by startWebInterface so that tests can pause and resume that activity.
     */
    private ActivityController<QuranActivity> web;

    @Before
    public void resetStatics() {
        // These statics survive from one test to the next in the same JVM, so each test starts as
        // a fresh launch that shows the list (GUI 1).
        QuranActivity.firstRun = true;
        QuranActivity.GUI = 1;
        // Each sound reports a 10-second length, so the 2000 and 3000 ms positions used below stay
        // inside it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // A player used in a state that doesn't allow the call fails as on a phone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(QuranActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private ListView startList() {
        QuranActivity activity = Robolectric.buildActivity(QuranActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        // A layout this tall turns all 45 rows into children, so getChildAt works for any
        // position.
        list.layout(0, 0, 480, 100000);
        return list;
    }

    private CheckBox box(ListView list, int position) {
        // Reads the check box from the laid-out row itself, not from a new view made by the
        // adapter.
        return list.getChildAt(position).findViewById(R.id.checkBox1);
    }

    /** Starts QuranActivity with GUI 0 saved and returns the bridge that its web page calls. */
    private QuranActivity.MyJavascriptInterface startWebInterface() {
        // commit writes synchronously, so GUI 0 is saved before onCreate reads it.
        prefs().edit().putInt("GUI", 0).commit();
        web = Robolectric.buildActivity(QuranActivity.class).setup();
        WebView webView = web.get().findViewById(R.id.webView);
        // The web page reaches the bridge under the name "Android".
        return (QuranActivity.MyJavascriptInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    private AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // A button's effects can be posted to the main looper, so the looper is run before the
        // test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listShowsEverySoraWithItsImageAndCheckBox() {
        ListView list = startList();
        // There are 45 rows, one for each entry of QuranActivity.values in the same order, and
        // each has an image and a check box described by its sora number.
        assertEquals(45, list.getCount());
        for (int i = 0; i < 45; i++) {
            assertEquals(QuranActivity.values[i], list.getItemAtPosition(i));
            assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.menuItem)).getDrawable());
            assertEquals(QuranActivity.values[i], box(list, i).getContentDescription());
        }

        ActivityController<QuranActivity> rotated = Robolectric.buildActivity(QuranActivity.class).setup();
        // recreate runs the teardown and rebuild that a rotation causes, and the list must come
        // back whole.
        rotated.recreate();
        assertEquals(45, ((ListView) rotated.get().findViewById(R.id.listview)).getCount());
    }

    @Test
    public void checkingARowSavesItsMarkAndToastsOnlyOnChecking() {
        ListView list = startList();
        box(list, 3).performClick();
        assertTrue(prefs().getBoolean("114", false));
        // Row 3 is sora 114: checking it saves true under the key "114" and shows the shared
        // toastView.
        assertEquals(QuranActivity.toastView, ShadowToast.getLatestToast().getView());
        box(list, 4).performClick();
        box(list, 4).performClick();
        // Checking and then unchecking row 4 leaves false under "109"; unchecking adds no toast,
        // so only two are shown.
        assertFalse(prefs().getBoolean("109", true));
        assertEquals(2, ShadowToast.shownToastCount());

        ListView rebuilt = startList();
        // A newly built list reads the marks back from the preferences.
        assertTrue(box(rebuilt, 3).isChecked());
        assertFalse(box(rebuilt, 4).isChecked());
    }

    @Test
    public void tappingARowOpensItsSora() {
        ListView list = startList();
        list.performItemClick(list.getChildAt(35), 35, 35);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PanelActivity.class.getName(), started.getComponent().getClassName());
        // Row 35 is sora 80, which is passed to PanelActivity as the "sora" extra.
        assertEquals("80", started.getStringExtra("sora"));
    }

    @Test
    public void switchButtonAsksAndYesRestartsInTheOldInterface() {
        QuranActivity activity = Robolectric.buildActivity(QuranActivity.class).setup().get();
        activity.findViewById(R.id.switchButton).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("Switch to the old interface?", message(dialog));
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // Answering no changes nothing: no GUI value is written and nothing restarts.
        assertFalse(prefs().contains("GUI"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.switchButton).performClick();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Answering yes saves GUI 0 and restarts QuranActivity, which then builds the web view
        // instead of the list.
        assertEquals(0, prefs().getInt("GUI", 1));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuranActivity.class.getName(), restart.getComponent().getClassName());
        QuranActivity restarted = Robolectric.buildActivity(QuranActivity.class, restart).setup().get();
        assertNotNull(restarted.findViewById(R.id.webView));
    }

    @Test
    public void oldInterfaceLoadsTheWebPageWithTheBridge() {
        assertTrue(startWebInterface() instanceof QuranActivity.MyJavascriptInterface);
        WebView webView = web.get().findViewById(R.id.webView);
        // The page is loaded from the app's assets.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void bridgeSavesAndReadsMarksInTheListsPreferences() {
        QuranActivity.MyJavascriptInterface bridge = startWebInterface();
        // The bridge passes marks as the strings "true" and "false" but stores them as booleans,
        // in the same preferences that the list uses.
        bridge.saveSora("93", "true");
        assertEquals("true", bridge.getSora("93"));
        assertTrue(prefs().getBoolean("93", false));
        bridge.saveSora("93", "false");
        assertEquals("false", bridge.getSora("93"));
    }

    @Test
    public void bridgeHoldsTheCurrentSora() {
        QuranActivity.MyJavascriptInterface bridge = startWebInterface();
        // With nothing set, the current sora starts as "114".
        assertEquals("114", bridge.getCurrentSora());
        bridge.setCurrentSora("80");
        assertEquals("80", bridge.getCurrentSora());
    }

    @Test
    public void bridgePlaysPausesResumesAndStopsSound() {
        QuranActivity.MyJavascriptInterface bridge = startWebInterface();
        // Of these two soras, only sora 1 is expected to have a sound.
        assertTrue(bridge.checkSound("1"));
        assertFalse(bridge.checkSound("2"));

        // The second argument is the start offset in ms; the player is checked only after the main
        // looper runs the work that playSound queued.
        assertTrue(bridge.playSound("1", "2000"));
        MediaPlayer player = web.get().mainPlayer;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getCurrentPosition());
        bridge.pauseSound();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        bridge.resumeSound();
        assertTrue(player.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        web.pause();
        assertFalse(player.isPlaying());
        web.resume();
        assertTrue(player.isPlaying());
        // One second of playing moved the position from 2000 to 3000, and pausing and resuming the
        // activity keeps that position.
        assertEquals(3000, player.getCurrentPosition());

        bridge.pauseSound();
        web.pause();
        web.resume();
        bridge.resumeSound();
        // A pause made by the page survives leaving and returning, and resumeSound then plays
        // again.
        assertTrue(player.isPlaying());

        bridge.stopSound();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        bridge.playSound("112", "0");
        // After a stop, asking to play sora 112 leaves the player released (END) rather than
        // playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void bridgeSwitchesBackToAFreshList() throws InterruptedException {
        // The list is started once before the web interface, so the list restarted later follows
        // an earlier one in the same test.
        startList();
        QuranActivity.MyJavascriptInterface bridge = startWebInterface();
        // The page calls the bridge on a thread of its own, as a WebView does.
        Thread bridgeThread = new Thread(bridge::switchGUI);
        bridgeThread.start();
        bridgeThread.join();
        // The dialog appears only once the main looper runs what the bridge thread posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = latestDialog();
        assertEquals("Switch to the new interface?", message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Answering yes saves GUI 1, and the restarted activity shows the full list again.
        assertEquals(1, prefs().getInt("GUI", 0));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        QuranActivity restarted = Robolectric.buildActivity(QuranActivity.class, restart).setup().get();
        assertEquals(45, ((ListView) restarted.findViewById(R.id.listview)).getCount());
    }
}
