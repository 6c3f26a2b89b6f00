/*
 * Full-screen video ad activity driven by Intent extras: onCreate wires the VideoView listeners
 * and loads the interstitial image, onPrepared starts playback and a once-per-second countdown,
 * and onCompletion or the close button swaps the video for the interstitial, which a tap turns
 * into an action. Lifecycle flags decide which events reach MidaraAds.sListener: onStop sets
 * mStopHandled and onResume clears it. onDestroy sends onAction and onClose only after a stop with
 * a prepared video, while onError sends its own onClose. The position saved in onPause lets a
 * later onPrepared seek back instead of restarting.
 */
package com.midara.hads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.InputStream;
import java.net.URL;

/**
 * Plays a video ad, then optionally shows an interstitial image; progress and user actions are
 * reported through MidaraAds.sListener.
 */
public class MidaraVideoActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnTouchListener {
    private VideoView mVideoView;
    private Uri mVideoUri;
    private Uri mImageUri;
    private ImageView mInterstitialView;
    private ImageView mCloseButtonImage;
    /**
     * When true, onCompletion leaves the video on screen instead of switching to the interstitial.
     */
    private boolean mCloseVideoAfterWatching;
    /**
     * Seconds of playback before the close button appears; any non-zero value hides the button at
     * start, and a negative value keeps the counter from ever revealing it.
     */
    private int mShowX;
    /**
     * 0 means the image URI is downloaded over the network; any other value loads it through
     * ImageView.setImageURI.
     */
    private int mLocation;
    /**
     * Passed unchanged to setRequestedOrientation, so it holds an ActivityInfo screen-orientation
     * constant; the default 0 is landscape.
     */
    private int mOrientation;
    private Bitmap bitmapFromUri;
    /**
     * Runs on the worker thread started in onCreate because it opens a network stream; any
     * exception, including a malformed URL, yields null, and decodeStream also returns null for
     * data it cannot decode.
     */
    private Bitmap getBitmapFromURL(String theURL) {
        try {
            Logger.D("getBitmapFromURL: " + theURL);
            URL aURL = new URL(theURL);
            InputStream in = aURL.openStream();
            Bitmap bm = BitmapFactory.decodeStream(in);
            in.close();
            return bm;
        }
        catch (Exception e) {
            Logger.E("getBitmapFromURL: thrown exception");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Set in onPrepared and cleared in onError; onDestroy reports the close only while it is true.
     */
    private boolean mPrepared = false;
    private boolean mVideoCompleted = false;
    /**
     * Guards stopActivity so the result and finish are applied only once, whether the close
     * button, a tap or an error triggers it.
     */
    private boolean mClosingActivity = false;
    /**
     * Limits the interstitial tap to a single action.
     */
    private boolean mTouchHandled = false;
    /**
     * True between onStop and the next onResume; while set, stopVideo and onError send nothing,
     * and onDestroy uses it to decide whether to report.
     */
    private boolean mStopHandled = false;
    /**
     * Playback position saved in onPause; a non-zero value tells onPrepared to resume by seeking
     * rather than start fresh.
     */
    private int mPausedMilliSec = 0;

    /**
     * Set only by the interstitial tap, so onDestroy sends onAction before onClose.
     */
    private boolean mPerformAction = false;

    /**
     * Created while the activity is constructed on the main thread, so the counter runnable posted
     * to it updates views on the UI thread.
     */
    private Handler mVideoCounterHandler = new Handler();

    /**
     * Removing the counter callback before finish stops the runnable from rescheduling itself on a
     * finishing activity.
     */
    void stopActivity() {
        if (!mClosingActivity) {
            Logger.D("MidaraVideoActivity::stopActivity()");
            mClosingActivity = true;
            mVideoCounterHandler.removeCallbacks(mVideoCounterRunnable);
            setResult(RESULT_OK);
            finish();
        }
    }
    /**
     * While the video plays, the first close tap pauses it and reveals the interstitial, hiding
     * the logo and counter; a later tap, or one after completion, finishes the activity.
     */
    void onButtonClose() {
        if (mVideoView.isPlaying()) {
            stopVideo();
            mVideoView.setVisibility(View.INVISIBLE);
            findViewById(R.id.logo_img).setVisibility(View.INVISIBLE);
            findViewById(R.id.video_counter).setVisibility(View.INVISIBLE);
            mInterstitialView.setVisibility(View.VISIBLE);
        } else {
            stopActivity();
        }
    }
    void stopVideo() {
        Logger.D("MidaraVideoActivity::stopVideo()");
        if (mVideoView.canPause()) {
            mVideoView.pause();
        } else {
            mVideoView.stopPlayback();
            mVideoView.pause();
            mVideoView.suspend();
        }
        // Reports an early finish (false) only when playback had not completed and the activity is
        // not stopped, so no duplicate finish event follows onCompletion.
        if (!mVideoCompleted && !mStopHandled)
            MidaraAds.sListener.onVideoFinished(mVideoCompleted);
    }
    public void onButtonCloseTap(View v) {
        Logger.D("MidaraVideoActivity::onButtonCloseTap()");
        onButtonClose();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.D("MidaraVideoActivity::onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.midara_video_activity_new);

        // Both string extras are expected; getStringExtra returns null when one is missing.
        mVideoUri = Uri.parse(getIntent().getStringExtra("videoUri"));
        mImageUri = Uri.parse(getIntent().getStringExtra("imageUri"));
        mLocation = getIntent().getIntExtra("location", 0);
        mCloseVideoAfterWatching = getIntent().getBooleanExtra("closeVideoAfterWatching", false);
        mShowX = getIntent().getIntExtra("showX", 0);
        mOrientation = getIntent().getIntExtra("orientation", 0);

        mVideoView = findViewById(R.id.midara_video_view);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setVideoURI(mVideoUri);

        mInterstitialView = findViewById(R.id.interstitial);
        mInterstitialView.setOnTouchListener(this);

        mCloseButtonImage = findViewById(R.id.close_button_image);
        // A non-zero mShowX hides the close button until the counter runnable reaches that many
        // seconds.
        if (mShowX != 0)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCloseButtonImage.setVisibility(View.GONE);
                }
            });

        // Network images are fetched off the main thread and set back on it via runOnUiThread; a
        // failed download sets a null bitmap, leaving the interstitial empty.
        if (mLocation == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bitmapFromUri = getBitmapFromURL(mImageUri.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mInterstitialView.setImageBitmap(bitmapFromUri);
                        }
                    });
                }
            }).start();
        } else
            mInterstitialView.setImageURI(mImageUri);

        // Buffering events are watched only from API 17 on; on older devices the loading indicator
        // is hidden only by onPrepared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        Logger.D("MidaraVideoActivity::onInfo(), MEDIA_INFO_BUFFERING_START");
                        findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Logger.D("MidaraVideoActivity::onInfo(), MEDIA_INFO_BUFFERING_END");
                        findViewById(R.id.loading_indicator).setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }

                // Returning false leaves the info event unconsumed.
                return false;
            }
        });

        setRequestedOrientation(mOrientation);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.D("MidaraVideoActivity::onPrepared()");
        mPrepared = true;

        findViewById(R.id.loading_indicator).setVisibility(View.INVISIBLE);
        findViewById(R.id.video_counter).setVisibility(View.VISIBLE);

        // A saved position means the activity is returning after onPause: playback restarts only
        // once the seek completes, and the counter text is refreshed with the remaining time, e.g.
        // duration 30000 ms and saved 12400 ms give 17.
        if (mPausedMilliSec > 0) {
            mVideoView.seekTo(mPausedMilliSec);
            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    int remainingSeconds = (mVideoView.getDuration() - mPausedMilliSec) / 1000;
                    Logger.D("MidaraVideoActivity::onSeekComplete(): position set to: " + remainingSeconds);
                    final TextView timerText = findViewById(R.id.video_counter_text);
                    timerText.setText(String.valueOf(remainingSeconds));
                    mVideoView.start();
                }
            });
        }

        // First start only: the counter shows the whole-second length, ticking begins one second
        // later, and onVideoStarted fires on this path alone.
        if (mPausedMilliSec == 0) {
            mVideoView.start();
            final TextView timerText = findViewById(R.id.video_counter_text);
            final int duration = mp.getDuration() / 1000;
            timerText.setText(String.valueOf(duration));
            mVideoCounterHandler.postDelayed(mVideoCounterRunnable, 1000);
            MidaraAds.sListener.onVideoStarted();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.D("MidaraVideoActivity::onCompletion()");
        // Set before the listener call so a later stopVideo does not report a second, early
        // finish.
        mVideoCompleted = true;
        MidaraAds.sListener.onVideoFinished(true);
        if (!mCloseVideoAfterWatching) {
            mVideoView.setVisibility(View.INVISIBLE);
            findViewById(R.id.logo_img).setVisibility(View.INVISIBLE);
            findViewById(R.id.video_counter).setVisibility(View.INVISIBLE);
            mInterstitialView.setVisibility(View.VISIBLE);
        }
        // The close button always becomes visible at the end, even if the mShowX threshold was
        // never reached.
        mCloseButtonImage.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Logger.D("MidaraVideoActivity::onTouch(): mStopHandled: " + mStopHandled + ", mTouchHandled: " + mTouchHandled + ", event: " + event.getAction());
        // Only the first ACTION_DOWN counts; the event is always consumed, so later moves and ups
        // do nothing.
        if (!mTouchHandled && event.getAction() == MotionEvent.ACTION_DOWN) {
            Logger.D("MidaraVideoActivity::onTouch()");
            mTouchHandled = true;
            mPerformAction = true;
            // finish leads to onStop and onDestroy, where mStopHandled and mPerformAction together
            // cause onAction and then onClose to be sent.
            stopActivity();
        }
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.D("MidaraVideoActivity::onError()");

        // The what code and the extra code are logged independently, so one error produces two log
        // lines.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Logger.E("Media server connection died!");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Logger.E("Unknown media error!");
                break;
            default:
                Logger.E("Unrecognized error code - this should never happen!");
        }

        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Logger.E("Unsupported video format!");
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                Logger.E("IO media error!");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Logger.E("Malformed video data error!");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Logger.E("Time out media error!");
                break;
            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                Logger.E("Low level system error!");
                break;
            default:
                Logger.E("Low level system error!");
                break;
        }

        // While stopped the error is not reported, leaving onDestroy to send onClose.
        if (!mStopHandled) {
            MidaraAds.sListener.onVideoError();
            MidaraAds.sListener.onClose();
            // onClose is sent here, so onDestroy must not send it again.
            mPrepared = false;
            stopActivity();
        }

        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    protected void onPause() {
        Logger.D("MidaraVideoActivity::onPause()");
        super.onPause();
        // Read here so a later onPrepared can seek back to this point instead of starting from
        // zero.
        mPausedMilliSec = mVideoView.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        Logger.D("MidaraVideoActivity::onResume()");
        super.onResume();
        // Back in the foreground, errors and an early close are reported again.
        mStopHandled = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.D("MidaraVideoActivity::onWindowFocusChanged(): " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Losing focus pauses playback; regaining it resumes only while the video is still shown,
        // so playback stays stopped once the interstitial has replaced it.
        if (!hasFocus) {
            mVideoView.pause();
        } else {
            Logger.D("MidaraVideoActivity::onWindowFocusChanged():: mVideoView.Visibility: " + mVideoView.getVisibility());
            if (mVideoView.getVisibility() == View.VISIBLE) {
                mVideoView.start();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!mStopHandled) {
            mStopHandled = true;
            Logger.D("MidaraVideoActivity::onStop()");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the counter also when the activity is destroyed without stopActivity running.
        mVideoCounterHandler.removeCallbacks(mVideoCounterRunnable);
        // onAction and onClose are sent only if the activity was stopped and the video had been
        // prepared; an error has already sent onClose itself and cleared mPrepared.
        if (mStopHandled) {
            // Without a prepared video, for instance after onError, nothing is sent here.
            if (mPrepared) {
                if (mPerformAction) {
                    Logger.D("MidaraVideoActivity::onDestroy() performing action!");
                    MidaraAds.sListener.onAction();
                } else {
                    Logger.D("MidaraVideoActivity::onDestroy() (no action)");
                }
                MidaraAds.sListener.onClose();
            }
        }

    }
    @Override
    public void onBackPressed() {
        Logger.D("MidaraVideoActivity::onBackPressed()");
    }

    /**
     * Each tick writes the remaining whole seconds, e.g. duration 30000 ms and position 12300 ms
     * show 17, and checks whether the close button may appear.
     */
    private Runnable mVideoCounterRunnable = new Runnable() {
        @Override
        public void run() {
            final TextView timerText = findViewById(R.id.video_counter_text);
            final int elapsedSeconds = mVideoView.getCurrentPosition() / 1000;
            timerText.setText(String.valueOf((mVideoView.getDuration() - mVideoView.getCurrentPosition()) / 1000));
            // Reposts itself every second until stopActivity or onDestroy removes it.
            mVideoCounterHandler.postDelayed(this, 1000);
            // Elapsed seconds are compared against mShowX: with mShowX 5 and position 12300 ms,
            // elapsed is 12 and the button shows; with mShowX 0 it shows at the first tick.
            if (mShowX >= 0 && elapsedSeconds >= mShowX)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCloseButtonImage.setVisibility(View.VISIBLE);
                    }
                });
        }
    };
}
