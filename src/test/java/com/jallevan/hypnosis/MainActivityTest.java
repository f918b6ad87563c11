package com.jallevan.hypnosis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HypnosisView hv;

    @Before
    public void launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        hv = activity.findViewById(R.id.hv);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /** Plays out the running animations and runs their end listeners. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void start() {
        tap(R.id.start_btn);
        idle();
    }

    /** Draws one frame as the system does, through the window's decor view. */
    private Bitmap frame() {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return screen;
    }

    /** The pixel at an offset from the view centre. */
    private int pixel(Bitmap screen, int dx, int dy) {
        return screen.getPixel(hv.getWidth() / 2 + dx, hv.getHeight() / 2 + dy);
    }

    private void touch(int action, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, hv.getWidth() / 2f + dx, hv.getHeight() / 2f + dy, 0));
    }

    // Drawing

    @Test
    public void backgroundPulsesFromDarkToBlueAndBackForAsLongAsFramesAreDrawn() {
        start();
        // 0: towards blue, 1: back towards dark, 2: towards blue again, 3: seen all three
        int phase = 0;
        for (int i = 0; i < 1500 && phase < 3; i++) {
            int blue = Color.blue(pixel(frame(), 0, 0));
            if (phase == 0 && blue >= 60 || phase == 1 && blue <= 20 || phase == 2 && blue >= 30) phase++;
        }
        assertEquals(3, phase);
    }

    @Test
    public void viewDrawsOnACanvasOfItsOwn() {
        hv.draw(new Canvas(Bitmap.createBitmap(hv.getWidth(), hv.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
