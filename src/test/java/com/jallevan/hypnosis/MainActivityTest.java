/*
 * Runs MainActivity under Robolectric with native graphics and checks its behaviour through what
 * it draws and how its views change. Before each test, launch builds, sets up and focuses a fresh
 * activity. The helpers tap views, move sliders, send touches and keys, advance the main looper,
 * and render whole frames. Pixels are read at offsets from the centre of the hv view: a shape is
 * detected by its red channel, and its size is compared by counting matching pixels around a
 * point. The music player is reached by reflection, while handler and interstitial are read
 * directly as fields.
 */
package com.jallevan.hypnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Recreated by launch before every test, so no state carries from one test to the next.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HypnosisView hv;

    @Before
    public void launch() {
        // Every sound source reports a 2000 ms duration and no preparation delay, so the
        // activity's players can prepare and play without a real decoder.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Focus is given after setup because the colour test expects the first focus to pick a
        // colour preset.
        controller.windowFocusChanged(true);
        activity = controller.get();
        hv = activity.findViewById(R.id.hv);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /** Plays out the running animations and runs their end listeners. */
    private void idle() {
        // Advances simulated main-looper time by two seconds, which runs animation end listeners
        // and any messages due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void start() {
        tap(R.id.start_btn);
        idle();
    }

    /** Draws one frame as the system does, through the window's decor view. */
    private Bitmap frame() {
        // Draws the whole window, so menus and overlays count too; tests count frames by these
        // calls, for example one shape is added per call while a finger is down.
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return screen;
    }

    /** The pixel at an offset from the view centre. */
    private int pixel(Bitmap screen, int dx, int dy) {
        // Integer halving: a view 1080 wide has its centre at x 540, so dx -60 reads column 480.
        return screen.getPixel(hv.getWidth() / 2 + dx, hv.getHeight() / 2 + dy);
    }

    /** Shapes are drawn red here (spectrum column 0); the background is dark. */
    private boolean shown(Bitmap screen, int dx, int dy) {
        // Only red is tested, so the background's pulse towards blue never reads as a shape.
        return Color.red(pixel(screen, dx, dy)) > 128;
    }

    /** Pixels of the shape around an offset that have its centre's colour. */
    private int area(Bitmap screen, int dx, int dy) {
        int n = 0;
        // Checks a 29 by 29 square of 841 pixels, the centre included, so the count runs from 1 to
        // 841 and grows with the size of the shape.
        for (int x = -14; x <= 14; x++) {
            for (int y = -14; y <= 14; y++) {
                if (pixel(screen, dx + x, dy + y) == pixel(screen, dx, dy)) n++;
            }
        }
        return n;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int background(int id) {
        Drawable drawable = activity.findViewById(id).getBackground();
        // A view with no background counts as 0, the same as transparent, so an unhighlighted
        // button compares equal to 0.
        return drawable == null ? 0 : ((ColorDrawable) drawable).getColor();
    }

    /**
     * Setting progress from code still reaches the bar's change listener, with fromUser false.
     */
    private void slide(int id, int progress) {
        ((SeekBar) activity.findViewById(id)).setProgress(progress);
    }

    /** Past the start screen and its first frame, with the given speed progress and red shapes. */
    private void ready(int speed) {
        start();
        slide(R.id.speed, speed);
        slide(R.id.color, 0);
        // The frame from this call is discarded; frame counts in the tests start after it.
        frame();
    }

    private MediaPlayer music() throws Exception {
        // Reflection is needed because musicSnd is private; renaming the field makes this throw
        // NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField("musicSnd");
        field.setAccessible(true);
        return (MediaPlayer) field.get(activity);
    }

    private int icon(int id) {
        // Compares the drawable resource id instead of pixels, so icon checks do not depend on the
        // artwork.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean key(int action, int code) {
        // Returns whether the activity consumed the key.
        return activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    private void back() {
        // Sent as a down followed by an up, as a real key press arrives.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
    }

    /** A stroke from (dx, -60) to (dx, 60), one frame at each end; returns the last frame. */
    private Bitmap stroke(int dx) {
        touch(MotionEvent.ACTION_DOWN, dx, -60);
        frame();
        touch(MotionEvent.ACTION_MOVE, dx, 60);
        // The returned frame is drawn while the finger is still on (dx, 60), before it lifts.
        Bitmap screen = frame();
        touch(MotionEvent.ACTION_UP, dx, 60);
        return screen;
    }

    private void touch(int action, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        // Both the down time and the event time are now; the position is the hv centre plus the
        // offset.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, hv.getWidth() / 2f + dx, hv.getHeight() / 2f + dy, 0));
    }

    // Drawing

    @Test
    public void backgroundPulsesFromDarkToBlueAndBackForAsLongAsFramesAreDrawn() {
        start();
        // 0: towards blue, 1: back towards dark, 2: towards blue again, 3: seen all three
        int phase = 0;
        // Capped at 1500 frames, so a pulse that stops changing ends the loop with phase below 3
        // and the test fails instead of hanging.
        for (int i = 0; i < 1500 && phase < 3; i++) {
            int blue = Color.blue(pixel(frame(), 0, 0));
            if (phase == 0 && blue >= 60 || phase == 1 && blue <= 20 || phase == 2 && blue >= 30) phase++;
        }
        assertEquals(3, phase);
    }

    @Test
    public void viewDrawsOnACanvasOfItsOwn() {
        // Passes if drawing onto a bitmap of hv's own size throws nothing.
        hv.draw(new Canvas(Bitmap.createBitmap(hv.getWidth(), hv.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    // Jobs

    @Test
    public void launchShowsTheStartScreenLoopsTheMusicAndLoadsTheInterstitial() throws Exception {
        assertEquals(View.VISIBLE, visibility(R.id.mainMenu));
        assertTrue(music().isPlaying());
        assertTrue(music().isLooping());
        assertTrue(activity.interstitial.isLoaded());
    }

    @Test
    public void startHidesTheStartScreenOnceItsAnimationEnds() {
        tap(R.id.start_btn);
        // Still visible straight after the tap; it is hidden only once the animation's end
        // listener runs.
        assertEquals(View.VISIBLE, visibility(R.id.mainMenu));
        idle();
        assertEquals(View.INVISIBLE, visibility(R.id.mainMenu));
    }

    @Test
    public void heldFingerAddsOneShapeAFrameAndTheOldestGoesPast400() {
        // Speed 100 gives no turn, so shapes stay where they were touched.
        ready(100);
        touch(MotionEvent.ACTION_DOWN, -60, -60);
        assertTrue(shown(frame(), -60, -60));
        touch(MotionEvent.ACTION_UP, -60, -60);
        touch(MotionEvent.ACTION_DOWN, 60, 60);
        Bitmap screen = null;
        // The first shape plus 399 more makes 400 kept; the 400th frame after it adds a 401st, and
        // the oldest, at (-60, -60), is dropped.
        for (int i = 0; i < 399; i++) screen = frame();
        assertTrue(shown(screen, -60, -60));
        screen = frame();
        assertFalse(shown(screen, -60, -60));
        assertTrue(shown(screen, 60, 60));
        // A stroke that the system cancels ends as a lifted finger does.
        touch(MotionEvent.ACTION_CANCEL, 60, 60);
        // If the cancel did not end the stroke, the next frame would add a new shape at (60, 60)
        // after the reset.
        tap(R.id.reset);
        assertFalse(shown(frame(), 60, 60));
    }

    @Test
    public void resetClearsEveryShape() {
        ready(100);
        stroke(0);
        tap(R.id.reset);
        Bitmap screen = frame();
        assertFalse(shown(screen, 0, -60));
        assertFalse(shown(screen, 0, 60));
    }

    @Test
    public void soundButtonAndPausingStopTheMusicAndPausingStopsTheRedrawsTillResumed() throws Exception {
        tap(R.id.sound_btn);
        assertFalse(music().isPlaying());
        // While the music is muted, the button shows the sound-on icon.
        assertEquals(R.drawable.xsoundon_btn, icon(R.id.sound_btn));
        // A pause and resume must not restart music that the user muted.
        controller.pause().resume();
        assertFalse(music().isPlaying());
        tap(R.id.sound_btn);
        assertTrue(music().isPlaying());
        assertEquals(R.drawable.xsoundoff_btn, icon(R.id.sound_btn));
        controller.pause();
        assertFalse(music().isPlaying());
        // Redraws are queued as handler messages with what 0, so none may be waiting while the
        // activity is paused.
        assertFalse("no redraws while paused", activity.handler.hasMessages(0));
        controller.resume();
        assertTrue(music().isPlaying());
        assertTrue(activity.handler.hasMessages(0));
    }

    @Test
    public void menuOpensEatsTouchesAndDoneOrBackHideIt() {
        ready(100);
        tap(R.id.menu_btn);
        assertEquals(View.VISIBLE, visibility(R.id.menu_bg));
        assertEquals(View.INVISIBLE, visibility(R.id.menu_btn));
        assertEquals(View.INVISIBLE, visibility(R.id.sound_btn));
        idle();
        // This touch lands while the menu is open; the final check of this part shows that it
        // added no shape.
        touch(MotionEvent.ACTION_DOWN, 100, 0);
        frame();
        touch(MotionEvent.ACTION_UP, 100, 0);
        tap(R.id.done);
        assertEquals(View.VISIBLE, visibility(R.id.menu_btn));
        assertEquals(View.VISIBLE, visibility(R.id.sound_btn));
        // The menu background stays up until its hiding animation ends.
        assertEquals(View.VISIBLE, visibility(R.id.menu_bg));
        idle();
        assertEquals(View.INVISIBLE, visibility(R.id.menu_bg));
        assertFalse(shown(frame(), 100, 0));

        tap(R.id.menu_btn);
        idle();
        // Back closes the open menu instead of finishing the activity.
        back();
        assertEquals(View.VISIBLE, visibility(R.id.menu_btn));
        idle();
        assertEquals(View.INVISIBLE, visibility(R.id.menu_bg));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shapeButtonsGiveCircleSquareTriangleStarAndHighlightOnlyTheTappedOne() {
        ready(100);
        int[] buttons = {R.id.shape_1, R.id.shape_2, R.id.shape_3, R.id.shape_4, R.id.shape_5};
        int[] areas = new int[4];
        for (int k = 0; k < 4; k++) {
            tap(buttons[k]);
            for (int j = 0; j < 5; j++) {
                assertEquals(j == k ? 0x22ffffff : 0, background(buttons[j]));
            }
            // Offsets -135, -45, 45 and 135 keep the four strokes apart; each area is read at the
            // stroke's lower end.
            areas[k] = area(stroke(90 * k - 135), 90 * k - 135, 60);
        }
        // By area: square, then circle, triangle, star.
        assertTrue(areas[1] > areas[0]);
        assertTrue(areas[0] > areas[2]);
        assertTrue(areas[2] > areas[3]);
    }

    @Test
    public void randomShapeAndColourArePickedOncePerStroke() {
        ready(100);
        tap(R.id.shape_5);
        tap(R.id.random_color);
        assertEquals(0x22ffffff, background(R.id.random_color));
        Set<Integer> colours = new HashSet<>();
        Set<Integer> areas = new HashSet<>();
        // Ten strokes, from dx -135 to 135; equal colours and areas at both ends of a stroke show
        // that it was picked once per stroke.
        for (int dx = -135; dx <= 135; dx += 30) {
            Bitmap screen = stroke(dx);
            int colour = pixel(screen, dx, 60);
            assertEquals(colour, pixel(screen, dx, -60));
            int area = area(screen, dx, 60);
            assertEquals(area, area(screen, dx, -60));
            for (int channel : new int[] {Color.red(colour), Color.green(colour), Color.blue(colour)}) {
                assertTrue(channel >= 55 && channel <= 254);
            }
            colours.add(colour);
            areas.add(area);
        }
        assertTrue(colours.size() > 1);
        assertTrue(areas.size() > 1);
        tap(R.id.random_color);
        assertEquals(0, background(R.id.random_color));
    }

    @Test
    public void colourSliderGivesTheSpectrumColumnAndSwitchesRandomColourOff() {
        start();
        slide(R.id.speed, 100);
        Bitmap spectrum = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.spectrum)).getDrawable()).getBitmap();
        // The first focus picks one of the four presets, 872, 552, 389 or 257.
        Set<Integer> presets = new HashSet<>();
        // A preset's column is its progress halved and rounded down, for example 389 gives 194.
        for (int column : new int[] {436, 276, 194, 128}) presets.add(spectrum.getPixel(column, 1));
        assertTrue(presets.contains(pixel(stroke(-90), -90, 60)));

        tap(R.id.random_color);
        slide(R.id.color, 600);
        assertEquals(0, background(R.id.random_color));
        // 600 reads column 300; 1000 is read at 499 instead of 500.
        assertEquals(spectrum.getPixel(300, 1), pixel(stroke(0), 0, 60));
        slide(R.id.color, 1000);
        assertEquals(spectrum.getPixel(499, 1), pixel(stroke(90), 90, 60));

        // Focus regained later keeps the slider at 1000 instead of picking a preset again.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.color)).getProgress());
    }

    @Test
    public void speedSliderTurnsByProgressLessHundredEachFrame() {
        // Progress 190 turns 90 degrees per frame.
        ready(190);
        // At angle 90 the touch at (100, 0) is stored as (0, -100), then drawn a quarter turn on.
        touch(MotionEvent.ACTION_DOWN, 100, 0);
        assertTrue(shown(frame(), 0, 100));
        touch(MotionEvent.ACTION_UP, 100, 0);
        // Turned on, and none added after the finger is lifted.
        Bitmap screen = frame();
        assertTrue(shown(screen, -100, 0));
        assertFalse(shown(screen, 0, 100));
        // Progress 10 turns 90 degrees back, returning the shape to (0, 100); progress 100 then
        // leaves it there.
        slide(R.id.speed, 10);
        assertTrue(shown(frame(), 0, 100));
        slide(R.id.speed, 100);
        assertTrue(shown(frame(), 0, 100));
    }

    @Test
    public void backFinishesWithTheMenuClosedAndTheMenuKeyIsEaten() {
        // The menu key is consumed and does not finish the activity, while back with the menu
        // closed does.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }
}
