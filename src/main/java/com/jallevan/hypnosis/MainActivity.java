/*
 * Portrait activity hosting HypnosisView, driving it with a handler loop that invalidates it every
 * 15 ms. The loop is started in onCreate, removed in onPause and reposted in onResume. Touches on
 * the view are forwarded as points. A random shape or colour is picked once at the start of each
 * stroke when those modes are on. A slide-in menu sets the shape, the colour (sampled from a
 * spectrum image by a seek bar) and the spin speed. The activity also plays looping music and a
 * click sound, loads a banner, and loads an interstitial shown on reset and on back.
 */
package com.jallevan.hypnosis;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nineoldandroids.animation.Animator;

import java.util.Random;

public class MainActivity extends Activity {

    private HypnosisView hypnosisView;

    private boolean isCreated = false;
    private boolean soundOn = true;
    /**
     * True between gestures; the touch listener makes its random picks only while it is true, so
     * each stroke gets one pick.
     */
    private boolean upped = true;
    private boolean randomShape = false;
    private boolean randomColor = false;

    private MediaPlayer clickSnd = null;
    private MediaPlayer musicSnd = null;
    public InterstitialAd interstitial;

    Handler handler = new Handler();
    /**
     * Redraws the view every 15 ms and schedules itself again, until onPause removes it.
     */
    private Runnable inv = new Runnable() {
        @Override
        public void run() {
            hypnosisView.invalidate();
            handler.postDelayed(inv, 15);
        }
    };

    /**
     * Samples the spectrum image's bitmap in row 1 at a column scaled from progress; expects the
     * ImageView's drawable to be a BitmapDrawable.
     */
    private int getSpectrumColor(int progress) {
        ImageView spectrum = findViewById(R.id.spectrum);

        BitmapDrawable bitmapDrawable = (BitmapDrawable) spectrum.getDrawable();
        Bitmap bitmap = bitmapDrawable.getBitmap();

        // позиция на спектре пропорциональна прогрессу 0..1000
        int pos = (int)(progress/1000.0f*bitmap.getWidth());
        // E.g. a 500 px wide bitmap and progress 552 give column 276; progress 1000 gives 500,
        // clamped to 499.
        if (pos >= bitmap.getWidth()) pos = bitmap.getWidth()-1;
        if (pos < 0) pos = 0;
        return bitmap.getPixel(pos, 1);
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        clickSnd = MediaPlayer.create(this, R.raw.click_snd);
        clickSnd.setVolume(0.5f,0.5f);

        musicSnd = MediaPlayer.create(this, R.raw.snd);
        musicSnd.setLooping(true);
        // Music loops from launch; onPause pauses it and onResume restarts it only while sound is
        // on.
        musicSnd.start();

        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.banner_inter));

        // Create ad request.

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // The same tester ids are added to both the interstitial and the banner requests.
        String[] testers = getResources().getStringArray(R.array.testersId);
        for (int i = 0; i < testers.length; i++) {
            adRequestBuilder.addTestDevice(testers[i]);
        }
        final AdRequest adRequest = adRequestBuilder.build();

        // Begin loading your interstitial.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }
            @Override

            public void onAdClosed() {
                // Reloads after each close, since a loaded interstitial is shown once; reset and
                // back show it only when isLoaded reports true.
                interstitial.loadAd(adRequest);
            }

        });
        interstitial.loadAd(adRequest);

        AdView adVi = findViewById(R.id.adVi);

        AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
        for (int i = 0; i < testers.length; i++) {
            adRequestBannerBuilder.addTestDevice(testers[i]);
        }
        AdRequest adRequestBanner = adRequestBannerBuilder.build();

        adVi.loadAd(adRequestBanner);

        hypnosisView = findViewById(R.id.hv);

        // Starts the redraw loop, which keeps reposting itself until removed.
        handler.post(inv);

        findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                playClick();
                hypnosisView.clear();
                // Reset always clears the points; the ad appears only if one has finished loading.
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }

        });

        findViewById(R.id.sound_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The toggle plays no click; it starts or pauses the music and swaps the button
                // image for the new state.
                soundOn = !soundOn;
                if (soundOn){
                    if (!musicSnd.isPlaying()) musicSnd.start();
                    ((ImageView)findViewById(R.id.sound_btn)).setImageResource(R.drawable.xsoundoff_btn);
                } else {
                    if (musicSnd.isPlaying()) musicSnd.pause();
                    ((ImageView)findViewById(R.id.sound_btn)).setImageResource(R.drawable.xsoundon_btn);
                }
            }

        });

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                playClick();
                hideMenu();
            }

        });

        findViewById(R.id.shape_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClick();
                // resetColors clears the highlight on all five shape buttons before this one is
                // marked.
                resetColors();
                findViewById(R.id.shape_1).setBackgroundColor(Color.parseColor("#22ffffff"));
                hypnosisView.type(0);
                randomShape = false;
            }
        });

        findViewById(R.id.shape_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClick();
                resetColors();
                findViewById(R.id.shape_2).setBackgroundColor(Color.parseColor("#22ffffff"));
                hypnosisView.type(1);
                randomShape = false;
            }
        });

        findViewById(R.id.shape_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClick();
                resetColors();
                findViewById(R.id.shape_3).setBackgroundColor(Color.parseColor("#22ffffff"));
                hypnosisView.type(2);
                randomShape = false;
            }
        });

        findViewById(R.id.shape_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClick();
                resetColors();
                findViewById(R.id.shape_4).setBackgroundColor(Color.parseColor("#22ffffff"));
                hypnosisView.type(3);
                randomShape = false;
            }
        });

        findViewById(R.id.shape_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClick();
                resetColors();
                findViewById(R.id.shape_5).setBackgroundColor(Color.parseColor("#22ffffff"));
                // Does not call type(); the touch listener picks a random index at the start of
                // each stroke while randomShape is set, and the current type stays until then.
                randomShape = true;
            }
        });

        findViewById(R.id.random_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClick();
                randomColor = !randomColor;
                if (randomColor) {
                    findViewById(R.id.random_color).setBackgroundColor(Color.parseColor("#22ffffff"));
                } else {
                    findViewById(R.id.random_color).setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });

        // Consuming every touch on the menu background keeps touches from reaching the view
        // beneath it.
        findViewById(R.id.menu_bg).setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                playClick();
                // Made visible before the fade so the animation is seen; the menu and sound
                // buttons are hidden while the menu is open.
                findViewById(R.id.menu_bg).setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInRight)
                        .duration(500)
                        .playOn(findViewById(R.id.menu_bg));
                findViewById(R.id.menu_btn).setVisibility(View.INVISIBLE);
                findViewById(R.id.sound_btn).setVisibility(View.INVISIBLE);
            }

        });

        hypnosisView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent mevent) {


                // Returning true keeps MOVE and UP events coming. DOWN and MOVE share one branch,
                // so upped is cleared by whichever arrives first.
                switch (mevent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:

                        // Range 0..shapeCount()-1 covers every loaded shape.
                        if (randomShape && upped) {
                            Random rnd = new Random();
                            hypnosisView.type(rnd.nextInt(hypnosisView.shapeCount()));
                        }

                        if (randomColor && upped) {
                            Random rnd = new Random();
                            // Each channel lies in 55..254, since nextInt(200) gives 0..199.
                            int red = rnd.nextInt(200)+55;
                            int green = rnd.nextInt(200)+55;
                            int blue = rnd.nextInt(200)+55;
                            hypnosisView.color(Color.argb(0, red, green, blue));
                        }
                        upped = false;
                        // Only records the position; HypnosisView adds the point on its next draw
                        // and on each draw after that until untouch.
                        hypnosisView.touch(mevent.getX(), mevent.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Re-arms the random picks for the next stroke and stops adding points.
                        upped = true;
                        hypnosisView.untouch();
                        break;
                }
                return true;

            }

        });

        final SeekBar color = findViewById(R.id.color);
        color.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                Log.d("color", String.valueOf(i));
                // Dragging the colour bar also turns random colour off and clears its highlight.
                hypnosisView.color(getSpectrumColor(i));

                randomColor = false;
                findViewById(R.id.random_color).setBackgroundColor(Color.TRANSPARENT);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });

        final SeekBar speed = findViewById(R.id.speed);
        // Set here because the listener fires only on later changes. Progress minus 100 is the
        // degrees per frame: 100 stops the spin, 105 gives 5, and values under 100 spin the other
        // way.
        hypnosisView.speed(speed.getProgress()-100);
        speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                hypnosisView.speed(i-100);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });

        findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClick();
                hideStart();
            }
        });

    }

    public void onPause(){
        super.onPause();

        if(musicSnd.isPlaying()) musicSnd.pause();
        // Stops the redraw loop while the activity is not in front.
        handler.removeCallbacks(inv);

    }
    public void onResume(){
        super.onResume();

        if(soundOn && !musicSnd.isPlaying()) musicSnd.start();
        // Removed first, so the post from onCreate does not start a second chain.
        handler.removeCallbacks(inv);
        handler.post(inv);

    }
    public void onDestroy(){
        super.onDestroy();

        // Both players are unusable after release, so nothing may play them after this point.
        clickSnd.release();
        musicSnd.release();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;  //always eat it!
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void playClick () {
        if (soundOn) {
            // Pausing and rewinding lets quick repeat taps restart the click from its start
            // instead of waiting for it to finish.
            if (clickSnd.isPlaying()) clickSnd.pause();
            clickSnd.seekTo(0);
            clickSnd.start();
        }
    }

    private void hideMenu() {
        // menu_bg becomes invisible only when the fade ends, so it stays drawn during the
        // animation; the menu and sound buttons reappear at once.
        YoYo.with(Techniques.FadeOutLeft)
                .duration(500)
                .withListener(new Animator.AnimatorListener() {
                    public void onAnimationEnd(Animator animator) {
                        findViewById(R.id.menu_bg).setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(findViewById(R.id.menu_bg));
        findViewById(R.id.menu_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.sound_btn).setVisibility(View.VISIBLE);
    }

    private void hideStart() {
        YoYo.with(Techniques.TakingOff)
                .duration(1000)
                .withListener(new Animator.AnimatorListener() {
                    // The start screen is hidden when its animation ends, and nothing in this
                    // activity shows it again.
                    public void onAnimationEnd(Animator animation) {
                        findViewById(R.id.mainMenu).setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(findViewById(R.id.mainMenu));
    }

    public void onBackPressed () {
        // Back first closes an open menu; otherwise it does the default back and then shows the
        // interstitial if one is loaded.
        if (findViewById(R.id.menu_bg).getVisibility() == View.VISIBLE) {
            hideMenu();
        } else {
            super.onBackPressed();

            if (interstitial.isLoaded()) {
                interstitial.show();
            }
        }
    }

    private void resetColors() {
        findViewById(R.id.shape_1).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.shape_2).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.shape_3).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.shape_4).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.shape_5).setBackgroundColor(Color.TRANSPARENT);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs only on the first focus change, guarded by isCreated. One of four preset bar
        // positions is chosen at random. setProgress fires onProgressChanged only when the value
        // changes, so color() is also called directly to set the same colour either way.
        if (!isCreated) {
            isCreated = true;
            SeekBar color = findViewById(R.id.color);
            int[] colors = {872, 552, 389, 257};
            Random rnd = new Random();
            int cl = rnd.nextInt(colors.length);
            color.setProgress(colors[cl]);
            hypnosisView.color(getSpectrumColor(colors[cl]));
        }
    }

}
