/*
 * Drives PanelActivity under Robolectric the way a user would: open picks the sora's row in a real
 * QuranActivity list and starts the page from the intent that list produced, tap sends a touch in
 * the button strip and waits for the Panel to react, and playFor advances the main looper's clock
 * so the emulated MediaPlayer and the timed highlighting move on. draw renders one frame onto a
 * fresh bitmap, so tests can read button colors by pixel and the shaded verse boxes from the
 * canvas history. The expected indexes, offsets and tops follow from DataClass's placeholder
 * records of seven fields each.
 */
package osa.ora.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The sora page: PanelActivity started from the list's row, its Panel drawn on a 490x750 bitmap
 * (a 480x640 page and the button strip below it) and tapped in that strip.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    /**
     * Taps go at this height, inside the strip below the 640-pixel page; the x constants are
     * points within the play, stop, next and back buttons.
     */
    private static final int STRIP_Y = 690;
    private static final int PLAY_X = 175;
    private static final int STOP_X = 300;
    private static final int NEXT_X = 450;
    private static final int BACK_X = 30;

    /**
     * Set by open and shared by every helper, so each test must call open first.
     */
    private ActivityController<PanelActivity> controller;
    private Panel panel;
    private Bitmap screen;

    @Before
    public void resetStatics() {
        // QuranActivity's statics outlive a test in the shared JVM, so they are put back to a
        // fresh launch that shows the list (GUI 1).
        QuranActivity.firstRun = true;
        QuranActivity.GUI = 1;
        // Every sound reports a 60-second length and no preparation delay, which is long enough
        // that no playback in these tests reaches its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /** Taps the sora's row in the list and starts the page from the intent that the list sent. */
    private void open(String sora) {
        QuranActivity list = Robolectric.buildActivity(QuranActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        // Laying the list out this tall makes all 45 rows children, so getChildAt can reach a row
        // at any position.
        rows.layout(0, 0, 480, 100000);
        int position = Arrays.asList(QuranActivity.values).indexOf(sora);
        rows.performItemClick(rows.getChildAt(position), position, position);
        Intent intent = shadowOf(list).getNextStartedActivity();
        controller = Robolectric.buildActivity(PanelActivity.class, intent).setup();
        panel = controller.get().myPanel;
        draw();
    }

    /**
     * Draws one frame on a new screen and returns the tops (page coordinates) of the verse boxes
     * that it shaded; where no button is drawn the screen stays blank.
     */
    private List<Float> draw() {
        screen = Bitmap.createBitmap(490, 750, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        panel.onDraw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<Float> shaded = new ArrayList<>();
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            if (drawn.getDrawnRect(i).paint.getColor() == Panel.grayPaint.getColor()) {
                // The test expects each shaded rect to start 5 pixels below its box top, so the
                // first record's top 60 is drawn at 65 and reported as 60.
                shaded.add(drawn.getDrawnRect(i).top - 5);
            }
        }
        return shaded;
    }

    private void tap(int x, BooleanSupplier done) throws InterruptedException {
        // Only ACTION_DOWN is sent; the loop then polls for up to 2 s (200 × 10 ms) until the
        // expected state holds and panel.clicked is false again, and only then asserts.
        panel.onTouch(panel, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, STRIP_Y, 0));
        for (int i = 0; i < 200 && !(done.getAsBoolean() && !panel.clicked); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
        // Runs whatever is queued on the main looper, so the player's state has settled before the
        // test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets playback run on for the given time, then draws one frame. */
    private void playFor(long millis) {
        // Advancing the looper's clock moves both the emulated player and the highlight timers;
        // for example, 3000 ms ends the first onePage record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        draw();
    }

    private MediaPlayer player() {
        return controller.get().mainPlayer;
    }

    private int stripColor(int x) {
        // Row 655 lies in the strip; a pixel value of 0 means that no button was drawn there.
        return screen.getPixel(x, 655);
    }

    private static boolean canvasThreadRuns() {
        // Scans every thread in the JVM, because the test has no handle on the Panel's thread.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof CanvasThread && t.isAlive());
    }

    @Test
    public void pageShowsItsImageAndButtonsAndRedrawsWhileTheSurfaceLives() {
        open("71");
        // Sora 71 uses the two-page table, so its page images are numbered from _1.
        assertEquals("www/images/S_71/71_1.jpg", panel.soarImageName);
        assertEquals(Color.rgb(0xFE, 0xF8, 0xE2), screen.getPixel(60, 120));
        assertEquals(Color.rgb(0x2E, 0x7D, 0x32), stripColor(PLAY_X));
        assertEquals(Color.rgb(0xC6, 0x28, 0x28), stripColor(STOP_X));
        assertEquals(Color.rgb(0x15, 0x65, 0xC0), stripColor(NEXT_X));
        // No back button is drawn on the first page.
        assertEquals(0, stripColor(BACK_X));

        SurfaceHolder holder = panel.getHolder();
        panel.surfaceCreated(holder);
        assertTrue(canvasThreadRuns());
        panel.surfaceDestroyed(holder);
        // This is checked as soon as surfaceDestroyed returns, so the thread must already have
        // finished by then, not merely been told to stop.
        assertFalse(canvasThreadRuns());
    }

    @Test
    public void playHighlightsTheVerseThenPausesAndResumes() throws InterruptedException {
        open("1");
        tap(PLAY_X, () -> panel.playing);
        assertTrue(player().isPlaying());
        assertEquals(0, player().getCurrentPosition());
        // Before any time passes, only the first record, top 60, is shaded.
        assertEquals(List.of(60f), draw());
        assertEquals(Color.rgb(0xEF, 0x6C, 0x00), stripColor(PLAY_X));

        playFor(3000);
        // After its 3000 ms the first record ends and index moves to 7, the start of the second
        // record; that record is marked 1 and is shaded together with the third, giving boxes 200
        // and 340.
        assertEquals(7, panel.index);
        assertEquals(List.of(200f, 340f), draw());

        tap(PLAY_X, () -> !panel.playing);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        tap(PLAY_X, () -> panel.playing);
        assertTrue(player().isPlaying());
        // Resuming keeps both the audio position and the record index from the pause.
        assertEquals(3000, player().getCurrentPosition());
        assertEquals(7, panel.index);
    }

    @Test
    public void stopResetsToTheSorasStart() throws InterruptedException {
        open("80");
        // Stop is pressed on page 2 to show that it resets the page as well as the index and the
        // seek.
        tap(NEXT_X, () -> panel.currentPage == 1);
        tap(PLAY_X, () -> panel.playing);
        tap(STOP_X, () -> !panel.playing);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player()).getState());
        assertEquals(0, panel.index);
        assertEquals(0, panel.currentPage);
        assertEquals(0, panel.currentSeek);
    }

    @Test
    public void nextAndPreviousMoveOnePageAndSetItsAudioOffset() throws InterruptedException {
        open("80");
        tap(NEXT_X, () -> panel.currentPage == 1);
        // 28 is four 7-field records in, the first record of page 2; 10000 matches the 3000 + 4000
        // + 3000 ms that the last test plays to reach this page.
        assertEquals(28, panel.index);
        assertEquals(10000, panel.currentSeek);
        draw();
        assertEquals("www/images/S_80/80_2.jpg", panel.soarImageName);
        assertEquals(Color.rgb(0x6A, 0x1B, 0x9A), stripColor(BACK_X));
        // On the last page the next button is not drawn, but a back button is.
        assertEquals(0, stripColor(NEXT_X));

        tap(PLAY_X, () -> panel.playing);
        // Play on page 2 starts the sound at that page's offset rather than at 0.
        assertEquals(10000, player().getCurrentPosition());
        tap(BACK_X, () -> panel.currentPage == 0);
        // Going back stops playback and resets to the sora's start instead of seeking to page 1's
        // offset.
        assertFalse(panel.playing);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player()).getState());
        assertEquals(0, panel.index);
        assertEquals(0, panel.currentSeek);
    }

    @Test
    public void leavingTheScreenStopsTheSoundAndResets() throws InterruptedException {
        open("1");
        tap(PLAY_X, () -> panel.playing);
        playFor(3000);
        controller.pause();
        // Leaving the screen stops the player rather than pausing it, and drops the highlight back
        // to the first record.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player()).getState());
        assertFalse(panel.playing);
        assertEquals(0, panel.index);

        controller.resume();
        tap(PLAY_X, () -> panel.playing);
        playFor(3000);
        tap(PLAY_X, () -> !panel.playing);
        controller.pause();
        // Even after the user has paused, leaving the screen discards the paused position, so the
        // next play starts at 0.
        assertEquals(0, panel.index);
        controller.resume();
        tap(PLAY_X, () -> panel.playing);
        assertTrue(player().isPlaying());
        assertEquals(0, player().getCurrentPosition());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void playbackWalksTheGroupsAndPagesToTheEndMarker() throws InterruptedException {
        open("71");
        tap(PLAY_X, () -> panel.playing);
        playFor(3000);
        playFor(4000);
        // The second and third records share one 4000 ms step, so index jumps from 7 past 14 to
        // 21.
        assertEquals(21, panel.index);
        playFor(3000);
        assertEquals(28, panel.index);
        assertEquals(1, panel.currentPage);
        // Page 2 starts after 3000 + 4000 + 3000 = 10000 ms of sound, and its first box, top 60,
        // is shaded on the new image.
        assertEquals(10000, panel.currentSeek);
        assertEquals(List.of(60f), draw());
        assertEquals("www/images/S_71/71_2.jpg", panel.soarImageName);
        playFor(3000);
        // 35 is the last record, the one marked -1.
        assertEquals(35, panel.index);
        playFor(3000);
        assertFalse(panel.playing);
        assertTrue(panel.endOfSora);
        // Once that record's 3000 ms pass, highlighting stops and nothing is shaded, while the
        // sound itself plays on.
        assertTrue(player().isPlaying());
        assertEquals(List.of(), draw());
    }
}
