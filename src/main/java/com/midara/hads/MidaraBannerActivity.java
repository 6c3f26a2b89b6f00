/*
 * Shows one banner image and closes on the first touch, a back press, loss of window focus or
 * onStop. The image address arrives as the intent's data, is fetched on a background thread, and
 * the bitmap is then set on the view from the UI thread. All closing goes through stopActivity,
 * and the flags control the listener calls: onBannerShown in onCreate, then, in onDestroy and only
 * after onStop has run, onAction if a touch closed the banner, followed by onClose.
 */
package com.midara.hads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

public class MidaraBannerActivity extends Activity implements OnTouchListener {
    private Uri mImageUri;
    private ImageView mImageView;

    private boolean mClosingActivity = false;
    private boolean mTouchHandled    = false;
    private boolean mStopHandled     = false;
    private boolean mPerformAction   = false;

    private Bitmap bitmapFromUri;

    /**
     * Opens the address with java.net.URL, so http and file URIs from MidaraAds both load; any
     * failure gives null, which leaves the image view empty.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            Logger.D("getBitmapFromURL: "+src);
            URL url = new URL(src);
            InputStream in = url.openStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(in);
            in.close();
            return myBitmap;
        } catch (Exception e) {
            Logger.E("getBitmapFromURL: thrown exception");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * mClosingActivity makes this run only once, so the several close triggers set RESULT_OK and
     * call finish a single time.
     */
    void stopActivity() {
        if( !mClosingActivity ) {
            Logger.D("MidaraBannerActivity::stopActivity()");
            mClosingActivity = true;
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    public void onButtonCloseTap(View v) {
        Logger.D("MidaraBannerActivity::onButtonCloseTap()");
        stopActivity();
    }

    // reads the activity's theme resource id through reflection, 0 on failure
    int getThemeId() {
        try {
            Method method = Context.class.getMethod("getThemeResId");
            method.setAccessible(true);
            return (Integer) method.invoke(this);
        }
        catch(Exception e) { e.printStackTrace(); }
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger.D("MidaraBannerActivity::onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.midara_banner_activity_new);

        Intent intent = getIntent();
        mImageUri = intent.getData();

        mImageView = findViewById(R.id.midara_banner_img);

        mImageView.setOnTouchListener(this);

        // A failed theme lookup returns 0, which skips the widening.
        if (getThemeId() == R.style.PopupBanner) {
            // stretch the banner layout to the full screen width
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            FrameLayout layout = findViewById(R.id.banner_activity_layout);
            ViewGroup.LayoutParams imageParams = layout.getLayoutParams();
            imageParams.width = displayMetrics.widthPixels;
            layout.setLayoutParams(imageParams);
        }

        Thread t = new Thread(new Runnable() {
            public void run()
            {
                // The fetch blocks, so it runs off the UI thread; the view may only be changed on
                // the UI thread, so the result is posted back there.
                bitmapFromUri = getBitmapFromURL(mImageUri.toString());

                runOnUiThread(new Runnable() {
                    public void run() {
                        mImageView.setImageBitmap(bitmapFromUri);
                    }
                });
            }
        });
        t.start();

        MidaraAds.sListener.onBannerShown();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the first press-down before onStop counts as a click, and mPerformAction records it
        // for onDestroy; returning true consumes every event.
        if (!mTouchHandled
                && (event.getAction() == MotionEvent.ACTION_DOWN)
                && !mStopHandled) {
            Logger.D("MidaraBannerActivity::onTouch()");
            mTouchHandled = true;
            mPerformAction = true;
            stopActivity();
        }
        return true;
    }

    @Override
    protected void onPause() {
        Logger.D("MidaraBannerActivity::onPause()");
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Logger.D("MidaraBannerActivity::onResume()");
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Logger.D("MidaraBannerActivity::onWindowFocusChanged(): "+hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Losing focus closes the banner without marking an action.
        if( !hasFocus ) {
            stopActivity();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Setting mStopHandled here lets onDestroy report to the listener and stops later touches
        // from counting.
        if( !mStopHandled ) {
            mStopHandled = true;
            Logger.D("MidaraBannerActivity::onStop()");
            stopActivity();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A destroy reports only if onStop ran first; onAction, when due, comes before onClose.
        if( mStopHandled ) {
            if( mPerformAction ) {
                Logger.D("MidaraBannerActivity::onDestroy() performing action!");
                MidaraAds.sListener.onAction();
            } else {
                Logger.D("MidaraBannerActivity::onDestroy() (no action)");
            }
            MidaraAds.sListener.onClose();
        }
    }

    @Override
    public void onBackPressed()
    {
        Logger.D("MidaraBannerActivity::onBackPressed()");
        stopActivity();
    }


}
