package com.midara.hads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Does the media player's part for MidaraVideoActivity: a VideoView never prepares by itself
 * under Robolectric, so its listeners are called with a prepared MediaPlayer.
 */
public class VideoPlayback {
    /**
     * Only registered with ShadowMediaPlayer; no file at this path is needed.
     */
    private static final String SOURCE = "file:///midara/video.mp4";

    /** Android's part: the video activity that the host was last asked to start, set up. */
    public static ActivityController<MidaraVideoActivity> start(Activity host) {
        return Robolectric.buildActivity(MidaraVideoActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    /** The engine's image for a placement: a small plain PNG written to the given file. */
    public static void writeImage(File file) throws Exception {
        // 8 by 8 blue pixels; the quality argument has no effect on PNG.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A tap on the video's close button. */
    public static void closeTap(Activity activity) {
        // performClick runs the click listener just as a real tap would.
        activity.findViewById(R.id.close_button_image).performClick();
    }

    public static VideoView videoView(Activity activity) {
        return (VideoView) activity.findViewById(R.id.midara_video_view);
    }

    public static MediaPlayer prepare(Activity activity, int seconds) throws Exception {
        // Must be registered before setDataSource, which rejects sources it has no info for. 30
        // seconds gives 30 000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOURCE), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(SOURCE);
        player.prepare();
        ShadowVideoView video = shadowOf(videoView(activity));
        // The view's duration is set as well, so the view and the player agree on seconds × 1000.
        video.setDuration(seconds * 1000);
        // Calling the prepared listener directly does what the view never does here.
        video.getOnPreparedListener().onPrepared(player);
        return player;
    }

    /** A finger put down on the view. */
    public static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN at (1, 1); callers rely on the down alone.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    public static void complete(Activity activity, MediaPlayer player) {
        shadowOf(videoView(activity)).getOnCompletionListener().onCompletion(player);
    }
}
