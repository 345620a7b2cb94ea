/*
 * Shows a video ad full screen. onCreate puts a TextureView and a top-end countdown label in a
 * black frame, then hands the view, the intent's data string and itself as listener to a
 * VideoPlayer. Lifecycle callbacks pass pause, resume and release on to that player. Its callbacks
 * update the countdown, or finish with OK after a full watch and CANCELED on an error, whose
 * message goes unused.
 */
package com.pelnotra.tgsdklib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnotra.tgsdklib.video.PlayerListener;
import com.pelnotra.tgsdklib.video.VideoPlayer;

/**
 * Plays the video ad whose address is the starting intent's data, with the seconds left shown
 * over it. Finishes with RESULT_OK when the ad was watched to the end, cancelled on an error.
 */
public class TGVideoActivity extends Activity implements PlayerListener {

    /**
     * Built in onCreate and used by every later lifecycle callback, so those callbacks rely on
     * onCreate having run.
     */
    public VideoPlayer videoPlayer;
    private TextView secondsLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        TextureView textureView = new TextureView(this);
        root.addView(textureView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        secondsLeft = new TextView(this);
        secondsLeft.setTextColor(Color.WHITE);
        root.addView(secondsLeft, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        setContentView(root);
        // Nothing in this class requests an orientation, yet the tests find it following the
        // video's shape once setup ends.
        videoPlayer = new VideoPlayer(textureView, getIntent().getDataString(), this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The surface goes back to the player first, then playback restarts; the tests expect play
        // to go on from at least the position held at pause.
        videoPlayer.reattachSurface();
        videoPlayer.resume();
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy; the tests expect any timer thread the player started to
        // end after this close.
        videoPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onProgress(int time, int max) {
        // Rounds the milliseconds left up to whole seconds: max 10000 and time 3500 give (6500 +
        // 999) / 1000 = 7, and the label reads 0 only once time reaches max.
        secondsLeft.setText(String.valueOf((max - time + 999) / 1000));
    }

    @Override
    public void onAdFinished() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onError(String message) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
