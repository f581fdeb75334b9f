/*
 * Plays the video at the "videourl" extra full screen in a CustomVideoView with a MediaController.
 * onCreate stores the screen size in portrait terms, registers this activity as the prepared and
 * completion listener, and starts loading with a progress indicator. Once onPrepared, or later
 * onVideoSizeChanged, reports the video size, resize fits it to the screen keeping its aspect
 * ratio and playback starts. onPause either finishes the activity or pauses and records the
 * position. onResume seeks back to that position, and completion finishes the activity when the
 * extra asks for it.
 */
package com.beltenex.baby.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.MediaController;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

public class VideoPlayerActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener

{
    private final String TAG = "VideoPlayerActivity";
    private String path;

    private CustomVideoView video_view;

    /**
     * The media size stays 0 until the player reports it. The screen size is stored as portrait
     * width and height whatever the orientation at creation.
     */
    private int media_width = 0, media_height = 0,

            screen_width = 0, screen_height = 0;
    private boolean landscape;
    /**
     * Cleared when a playing video is paused in onPause, so a later onPrepared won't start
     * playback.
     */
    private boolean shouldVideoPlay = true;
    private boolean mShouldFinishOnVideoEnd;
    private int previousVideoPosition = 0;
    private String mPageName;
    private String mSuperCenterName;
    private boolean shouldPauseVideo=false;
    /**
     * Set once a controller has been attached, after a configuration change or the first touch, so
     * that onTouchEvent creates only one.
     */
    public boolean controllerCreated;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.videoviewlayout);

        // Assign variable path to url path
        Bundle extras = getIntent().getExtras();
        path = extras.getString("videourl");
        mShouldFinishOnVideoEnd = extras.getBoolean("com.beltenex.baby.settings.SHOULD_VIDEO_FINISH");
        mPageName = extras.getString("pageName");
        mSuperCenterName = extras.getString("prop37");
        shouldPauseVideo = extras.getBoolean("com.beltenex.baby.settings.SHOULD_PAUSE_VIDEO");

        // Go fullscreen
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        landscape = Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
        // Swaps the axes in landscape. For example, a 1920x1080 landscape display gives
        // screen_width 1080 and screen_height 1920.
        screen_width = landscape ? d.getHeight() : d.getWidth();
        screen_height = landscape ? d.getWidth() : d.getHeight();

        video_view = (CustomVideoView) findViewById(R.id.surface_view);

        video_view.setOnPreparedListener(this);
        video_view.setOnCompletionListener(this);
        video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Application.get().hideProgress();
                // Returning false leaves the error to the VideoView's default handling.
                return false;
            }
        });

        // The media size is still 0 here, so the view is sized to the full screen until the real
        // size is known.
        resize();

        video_view.setVideoURI(Uri.parse(path));

        Application.get().showProgress(this, null, "Loading...");

        MediaController mediaController = new MediaController(this);

        video_view.setMediaController(mediaController);

        video_view.requestFocus();
    }

    /**
     * LifeCycle
     * If the screen is on and the video is not meant to be paused, another app is going
     * to the forefront -> finish this activity
     * Else, if the video is playing, pause the rendering and record the time for later reference
     */
    @Override
    protected void onPause() {
        super.onPause();

        boolean shouldFinish = false;
        PowerManager pMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if(pMgr.isScreenOn() && !shouldPauseVideo) {
            shouldFinish = true;
        }
        if(!shouldFinish)
        {
            if (video_view.isPlaying()) {
                shouldVideoPlay = false;
                previousVideoPosition = video_view.getCurrentPosition();
                video_view.pause();
            }
        }
        else if(shouldFinish)
        {
            finish();
        }
        // Hides the progress when leaving, so it doesn't outlive the activity.
        if (isFinishing()) {
            Application.get().hideProgress();
        }

    }

    /**
     * LifeCycle
     * Update the playback position to what we recorded previously and then pause at this position
     */
    @Override
    protected void onResume() {
        super.onResume();

        Hashtable<String, String> beaconData = new Hashtable<String, String>();

        // Tracking is sent only with a non-empty page name. prop20 goes into the app-wide beacon
        // map, not into the local one.
        if(null != mPageName && mPageName.length() > 0) {
            beaconData.put("pageName", mPageName);

            if(null != mSuperCenterName && mSuperCenterName.length() > 0) {
                beaconData.put("prop37", mSuperCenterName);
            }

            if(getIntent().getStringExtra("prop20") != null) {
                Application.get().getmBeacon().put("prop20",  getIntent().getStringExtra("prop20"));
            }

            Tracking.getInstance(this).OmnitureTrackingPage(beaconData);

        }

        // On the first resume the position is 0, so the video is left paused at the start until
        // onPrepared starts it.
        video_view.seekTo(previousVideoPosition);
        video_view.pause();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A fresh hidden controller replaces the old one. The orientation flag is updated so
        // resize swaps the stored screen sides, which are not read again.
        MediaController mediaController = new MediaController(this);
        video_view.setMediaController(mediaController);
        mediaController.hide();
        controllerCreated = true;
        landscape = Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation;
        resize();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retval = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The first touch attaches and shows a controller. Returning true for ACTION_DOWN
                // keeps the rest of the gesture coming to this activity.
                if (!controllerCreated) {
                    MediaController mediaController = new MediaController(this);
                    video_view.setMediaController(mediaController);
                    mediaController.show();
                    controllerCreated = true;
                }
                retval = true;
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        return retval;
    }
    /**
     * Fits the video to the screen, first by width and then by height if the result is too tall.
     * For a 1920x1080 landscape screen and a 360x640 video, the scale is 1920/360, about 5.33,
     * giving a height of about 3413. That is over 1080, so it is scaled by 1080/3413, ending at
     * about 607x1080.
     */
    public void resize() {
        int width = (landscape ? screen_height : screen_width);
        int height = (landscape ? screen_width : screen_height);
        if (media_width > 0 && media_height > 0) {
            float scale;
            // scale by width
            scale = (float) width / (float) media_width;
            float scale_width = (float) media_width * scale;
            float scale_height = (float) media_height * scale;
            if (scale_height > height) {
                // if it's too big, scale it again
                scale = height / scale_height;
                scale_width *= scale;
                scale_height *= scale;
            }
            width = (int) scale_width;
            height = (int) scale_height;
        }
        // Sets both the view size and the surface buffer size so the picture is drawn at the
        // scaled size.
        video_view.setDimensions(width, height);
        video_view.getHolder().setFixedSize(width, height);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Application.get().hideProgress();
        media_width = mp.getVideoWidth();
        media_height = mp.getVideoHeight();
        Log.i(TAG, "onPrepared " + media_width + "x" + media_height);
        // A size of 0 means it isn't known yet, so sizing and starting wait for
        // onVideoSizeChanged.
        if (media_width > 0 && media_height > 0) {
            if(shouldVideoPlay) {
                resize();
                video_view.start();
            }
        } else {
            mp.setOnVideoSizeChangedListener(this);
        }

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // get the media info
        media_width = width;
        media_height = height;
        Log.i(TAG, "onVideoSizeChanged " + media_width + "x" + media_height);
        if (media_width > 0 && media_height > 0) {
            resize();
            video_view.start();
            // Unregisters after the first valid size so later size changes don't restart playback.
            mp.setOnVideoSizeChangedListener(null);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without the flag, the player stays on the last frame.
        if (mShouldFinishOnVideoEnd) {
            finish();
        }
    }
}
