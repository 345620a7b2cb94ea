package com.pelnotra.tgsdklib.video;

/**
 * Interface for {@link VideoPlayer} to communicate with the ad view.
 */
public interface PlayerListener {

    /**
     * Called when changes occur during playback.
     * @param time  Current playback time
     * @param max   Total playback time
     */
    void onProgress(int time, int max);

    /** Called when the video playback ends. */
    void onAdFinished();

    /**
     * Callback when an exception occurs during video playback.
     *
     * @param message A description of the abnormality
     */
    void onError(String message);
}
