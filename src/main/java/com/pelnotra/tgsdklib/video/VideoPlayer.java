package com.pelnotra.tgsdklib.video;

import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;

import com.pelnotra.tgsdklib.TGVideoActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The {@code VideoPlayer} class contains the method of initializing the video,
 * and the method of controlling video playback.
 */
public class VideoPlayer
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    static class ProgressHandler extends Handler {

        private final WeakReference<TGVideoActivity> activityRef;

        ProgressHandler(TGVideoActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TGVideoActivity activity = activityRef.get();
            // A tick posted before the player was released finds the player field null.
            if (activity == null || activity.videoPlayer.player == null) {
                return;
            }
            int progress = activity.videoPlayer.player.getCurrentPosition();
            int duration = activity.videoPlayer.player.getDuration();
            // getDuration can return a non-positive value before preparation; such ticks are
            // dropped instead of being sent to the listener.
            if (duration > 0) {
                activity.videoPlayer.listener.onProgress(progress, duration);
            }
        }
    }

    private PlayerListener listener;
    private final ProgressHandler handler;
    private Timer progressTimer;
    private TimerTask progressTask;

    private TextureView textureView;
    private String videoUrl;

    private MediaPlayer player;
    private int savedPosition = 0;
    private int duration = 0;
    private boolean paused = false;
    private boolean surfaceReady = false;

    public boolean finished = false;

    public VideoPlayer(TextureView textureView, String videoUrl, TGVideoActivity activity, PlayerListener listener) {
        this.textureView = textureView;
        this.videoUrl = videoUrl;
        this.listener = listener;
        this.handler = new ProgressHandler(activity);

        MediaMetadataRetriever mmr = null;
        String widthStr = "0";
        String heightStr = "0";
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(activity, Uri.parse(videoUrl));
            widthStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            heightStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            this.listener.onError(e.toString());
        } finally {
            if (mmr != null) {
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // extractMetadata returns null when the file lacks the key, which counts as 0.
        int width = widthStr == null ? 0 : Integer.parseInt(widthStr);
        int height = heightStr == null ? 0 : Integer.parseInt(heightStr);

        // Set the video direction according to the metadata of the video.
        if (width < height) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        setupSurfaceListener();
    }

    /**
     * The method of playing ads.
     *
     * @param url video url
     */
    private void playUrl(String url) {
        try {
            player.reset();
            player.setDataSource(url);
            player.prepareAsync();
            // When playback has already finished, jump to the end.
            if (finished) {
                // Seeking right after prepareAsync targets a player that is still preparing;
                // onPrepared repeats this seek once the player is ready.
                player.seekTo(duration);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            listener.onError(e.toString());
        } catch (IOException e) {
            listener.onError("AD play failed");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            listener.onError("AD play error");
        } catch (IllegalStateException e) {
            e.printStackTrace();

            listener.onError("AD play error");
        }
    }

    /**
     * Registers the surface listener that sets up the player and starts playback
     * once the surface is available, and stops it when the surface is destroyed.
     */
    private void setupSurfaceListener() {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            /** This method is used to prepare for ad playback. */
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The flag is set before the player is built, so reattachSurface will not register
                // a second listener even if the setup below throws.
                surfaceReady = true;
                try {
                    if (player == null) {
                        player = new MediaPlayer();
                    }
                    player.setSurface(new Surface(surface));
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setOnPreparedListener(VideoPlayer.this);
                    player.setOnCompletionListener(VideoPlayer.this);
                    // After completion, no progress timer is restarted; the player is only
                    // re-prepared and seeked to the end.
                    if (!finished) {
                        startProgressTimer();
                    }
                    playUrl(videoUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(e.toString());
                }
            }

            /** Saves the playback position and stops the player when the surface is destroyed. */
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                surfaceReady = false;
                if (player != null && player.isPlaying()) {
                    savedPosition = player.getCurrentPosition();
                    player.stop();
                }
                // Returning true lets the TextureView release the SurfaceTexture. The player is only
                // stopped, so a later onSurfaceTextureAvailable must reset it through playUrl.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * During the progress timer, a progress update is posted every
     * {@code 100} milliseconds while the video is playing.
     */
    private void startProgressTimer() {
        if (progressTimer == null) {
            progressTimer = new Timer();
        }

        // The previous task is cancelled so that repeated surface attachments never leave two
        // tasks posting progress.
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }

        progressTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (player != null) {
                        if (!finished && player.isPlaying()) {
                            handler.sendEmptyMessage(0);
                        }
                        // Request garbage collection.
                        System.gc();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        };
        if (progressTimer != null) {
            // The task runs at once and then every 100 ms on the Timer thread. It reaches the UI
            // only through the handler.
            progressTimer.schedule(progressTask, 0, 100);
        }
    }

    /** Stop the progress timer. */
    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    /** Called when pausing for ad. */
    public void pause() {
        // The paused flag keeps a second call from overwriting savedPosition.
        if (player != null && player.isPlaying() && !paused) {
            savedPosition = player.getCurrentPosition();
            player.pause();
            paused = true;
        }
    }

    public void reattachSurface() {
        if (!surfaceReady) {
            setupSurfaceListener();
        }
    }

    /** Called when resuming for ad. */
    public void resume() {
        if (paused) {
            paused = false;
        }
        // Resuming re-prepares from the url rather than calling start(), and onPrepared seeks back
        // to savedPosition.
        if (surfaceReady && player != null && !finished) {
            playUrl(videoUrl);
        }
    }

    public void release() {
        stopProgressTimer();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Treats playback as finished when it ended within 500 milliseconds of the end;
     * otherwise reports an error.
     *
     * @param mediaPlayer     the {@code MediaPlayer} that reached the end of the file
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A completion more than 500 ms before the end is reported as an error, not as the end of
        // the ad. For example, a duration of 30000 and a position of 29600 leave 400, which counts
        // as finished.
        if (player != null && player.getDuration() - player.getCurrentPosition() < 500) {
            // If it is less than 500 milliseconds, it is considered to be ended normally.
            finished = true;
            listener.onAdFinished();
        } else if (player == null && (duration - savedPosition) < 500) {
            // Without a player, compare the saved position with the duration.
            finished = true;
            listener.onAdFinished();
        } else {
            finished = false;
            listener.onError("AD play error");
        }

        // The timer is stopped on both outcomes, so no progress is posted after completion or an
        // error.
        stopProgressTimer();
    }

    /**
     * use {@code setOnPreparedListener} to start playing when the prepare stage is complete.
     *
     * @param mp MediaPlayer object
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        // Playback never starts when the decoder reports no video size, and duration and the saved
        // position stay untouched in that case.
        if (videoHeight == 0 || videoWidth == 0) {
            return;
        }
        mp.start();

        // The duration is cached here, so it is only known after the first successful prepare;
        // before that, the seeks to the end and the 500 ms check use 0.
        duration = mp.getDuration();
        // When re-entering with a saved position, seek to it, or to the end if already finished.
        if (savedPosition > 0) {
            if (finished) {
                player.seekTo(duration);
            } else {
                player.seekTo(savedPosition);
            }
        }
    }
}
