/*
 * Drives TGVideoActivity under Robolectric, with shadowed MediaPlayer and MediaMetadataRetriever
 * in place of a decoder and display. start registers the video's size for the metadata reader and
 * hooks player creation to keep the player and give it that size. It then sets up the activity
 * with the address as intent data. play adds a ten-second file, fires the surface callback and
 * drains the main looper. playFor moves the looper clock on, then waits in real time so timer
 * ticks get posted, and drains them.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TGVideoActivityTest {

    private static final String URL = "http://ads.test/ad.mp4";

    /**
     * Holds the most recently created player, so a test that opens two activities reads the second
     * one's.
     */
    private MediaPlayer player;

    /** Starts the activity on a video of the given size, as the ad network would. */
    private ActivityController<TGVideoActivity> start(String url, int width, int height) {
        // The metadata reader is keyed by context and Uri, while play and the bad-address test key
        // the player by the plain address string.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url));
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        // Fires for each MediaPlayer the shadow creates.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            player = mp;
            // The decoder's part: it reports the video size once prepared.
            ReflectionHelpers.setField(shadow, "videoWidth", width);
            ReflectionHelpers.setField(shadow, "videoHeight", height);
        });
        // setup() carries the activity through create, start and resume, so the VideoPlayer exists
        // when this returns.
        return Robolectric.buildActivity(TGVideoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
    }

    /** Starts a playable ten-second video and gives it its surface, as the display would. */
    private ActivityController<TGVideoActivity> play() {
        // A 10000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(10000, 0));
        ActivityController<TGVideoActivity> controller = start(URL, 640, 360);
        giveSurface(controller.get());
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The display's part: the activity's TextureView gets its surface. */
    private static void giveSurface(TGVideoActivity activity) {
        // Child 0 is the TextureView and child 1 the countdown label, in the order onCreate adds
        // them.
        TextureView textureView = (TextureView) root(activity).getChildAt(0);
        // Calls the view's listener directly, as the window does when a 640 by 360 texture becomes
        // ready.
        textureView.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
    }

    private static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Lets playback run, then lets the progress timer post its ticks. */
    private static void playFor(int ms) throws InterruptedException {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        // Advancing the looper clock moves the shadow player's position; the real sleep lets a
        // timer thread running on wall time post its ticks, and the final idle runs them.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void orientationFollowsTheVideo() {
        // A 360 by 640 video is taller than wide and asks for sensor portrait; 640 by 360 asks for
        // sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                start("http://ads.test/tall.mp4", 360, 640).get().getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                start("http://ads.test/wide.mp4", 640, 360).get().getRequestedOrientation());
        // A file whose metadata gives no size plays in landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                Robolectric.buildActivity(TGVideoActivity.class, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://ads.test/plain.mp4"))).setup().get().getRequestedOrientation());
    }

    @Test
    public void surfacePlaysTheVideoAndCountsTheSecondsDown() throws Exception {
        TGVideoActivity activity = play().get();
        assertTrue(player.isPlaying());
        TextView secondsLeft = (TextView) root(activity).getChildAt(1);
        playFor(3000);
        // Three seconds into ten leaves (7000 + 999) / 1000 = 7; two more seconds leave 5.
        assertEquals("7", secondsLeft.getText().toString());
        playFor(2000);
        assertEquals("5", secondsLeft.getText().toString());
    }

    @Test
    public void completionAtTheEndFinishesOkAndEarlierIsAnError() throws Exception {
        TGVideoActivity watched = play().get();
        // Running the full ten seconds lets the shadow complete at the file's end.
        playFor(10000);
        assertTrue(watched.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(watched).getResultCode());

        // This second activity takes over the player field, so the completion below goes to its
        // player.
        TGVideoActivity cut = play().get();
        playFor(3000);
        // A completion at 3000 ms, before the duration, ends in CANCELED rather than OK.
        shadowOf(player).invokeCompletionListener();
        assertTrue(cut.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cut).getResultCode());
    }

    @Test
    public void closingBeforeTheEndWithATickPendingStopsTheTimerWithoutACrash() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<TGVideoActivity> controller = play();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // A tick is now posted but not yet run when the activity closes; the idle after destroy
        // delivers it to the destroyed activity.
        Thread.sleep(300);
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only timer threads started during this test are checked, and each gets a second to
            // exit.
            if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void badAddressReportsAnErrorAndClosesWithoutACrash() {
        String bad = "http://ads.test/missing.mp4";
        // Both the size lookup and the player's data source fail for this address.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(bad)),
                new IllegalArgumentException("unreadable"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unreachable"));
        ActivityController<TGVideoActivity> controller = start(bad, 0, 0);
        giveSurface(controller.get());
        // No looper idle is needed: the failure is reported and the activity finishes inside the
        // surface callback.
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        // As on a device, a call that the idle player can't take throws.
        shadowOf(player).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
        // Any pause, stop or release call the failed player rejects would throw here and fail the
        // test.
        controller.pause().stop().destroy();
    }

    @Test
    public void pauseThenResumePlaysOnFromTheSavedPosition() throws Exception {
        ActivityController<TGVideoActivity> controller = play();
        playFor(4000);
        int position = player.getCurrentPosition();
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // At least, not equal, since playback may have moved on after resume.
        assertTrue(player.getCurrentPosition() >= position);
    }
}
