/*
 * A WebView with JavaScript and built-in zoom whose chrome client moves fullscreen content, such
 * as page video, into a container view of the hosting activity. Showing that content hides the
 * WebView and, if the activity's parent is a MasterActivity, its header; hiding it reverses this
 * and reloads the page. Shared state is mCustomView and mCustomViewCallback, set on show and
 * cleared on hide. The back key navigates history unless fullscreen content is showing. mContext
 * is cast to Activity throughout, so the view must be created with an Activity context.
 */
package com.beltenex.baby.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;

public class CustomWebView extends WebView {
    protected FrameLayout mContentView;
    protected FrameLayout mCustomViewContainer;
    /**
     * Set from the fullscreen frame's focused child in onShowCustomView, so null until a video is
     * shown.
     */
    private VideoView mVideo = null;
    private SurfaceView mSurfaceView = null;
    private static final String TAG = "CustomWebView";
    private View mCustomView;
    private MyWebChromeClient mWebChromeClient;
    private Context mContext;
    /**
     * Created here but not added to any view hierarchy; getLayout just returns it.
     */
    private FrameLayout mLayout;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomWebView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mLayout = new FrameLayout(context);
        // Configure the webview
        mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);
        WebSettings settings = getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
    }

    public VideoView getVideoView() {
        return mVideo;
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public void setSurfaceView(SurfaceView myMVideo) {
        this.mSurfaceView = myMVideo;
    }

    public WebChromeClient.CustomViewCallback getCustomViewCallBack() {
        return mCustomViewCallback;
    }

    private void refreshWebView() {
        this.reload();
    }

    /**
     * Requires an Activity whose layout contains main_content and fullscreen_custom_content; the
     * container is needed when content is shown.
     */
    private void initVideo(Context context) {
        mContext = context;
        Activity activity = (Activity) context;
        mContentView = (FrameLayout) activity.findViewById(R.id.main_content);
        mCustomViewContainer = (FrameLayout) activity.findViewById(R.id.fullscreen_custom_content);
    }

    public FrameLayout getLayout() {
        return mLayout;
    }

    /**
     * True from a successful onShowCustomView until onHideCustomView clears the view.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Uses the same path the WebView itself triggers when fullscreen ends.
     */
    public void hideCustomView() {
        Log.e(TAG, "<<hideCustomeView>>");
        mWebChromeClient.onHideCustomView();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back first restores the parent activity's header, which onShowCustomView hides.
            if (mContext != null) {
                if (((Activity) mContext).getParent() != null) {
                    ((MasterActivity) ((Activity) mContext).getParent()).showHeader();

                }
            }
            // While a fullscreen custom view is showing, back does not navigate history.
            // super.onKeyDown is called unless back navigated history.
            if (mCustomView == null && canGoBack()) {
                goBack();
                return true;
            }
        }

        // Reached for other keys and when back cannot navigate.
        return super.onKeyDown(keyCode, event);
    }

    private class MyWebChromeClient extends WebChromeClient {
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

            // The header is hidden only when the parent really is a MasterActivity.
            if (((Activity) mContext).getParent() != null && ((Activity) mContext).getParent() instanceof MasterActivity) {
                ((MasterActivity) ((Activity) mContext).getParent()).hideHeader();
            }

            Log.i(TAG, "here in on ShowCustomView");
            // Keeps the focused video or surface so getVideoView and getSurfaceView can return it.
            if (view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) view;
                if (frame.getFocusedChild() instanceof VideoView) {
                    mVideo = (VideoView) frame.getFocusedChild();
                } else if (frame.getFocusedChild() instanceof SurfaceView) {
                    mSurfaceView = (SurfaceView) frame.getFocusedChild();

                }
            }
            // If fullscreen content is already showing, the new content is refused by calling its
            // callback at once, and the existing content stays.
            CustomWebView.this.setVisibility(View.GONE);
            initVideo(mContext); // look up the content and fullscreen container views
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomViewContainer.addView(view);
            mCustomView = view;
            // Kept so onHideCustomView can tell the WebView the content is gone.
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            Log.i(TAG, "<<onHideCustomView>>" + "set it to webVew");
            // Returns at once when nothing is showing, so repeated hides do nothing.
            if (mCustomView == null) {
                return;
            }

            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // The callback is notified once and then cleared.
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }

            try {
                if (mCustomViewCallback != null) {
                    mCustomViewCallback.onCustomViewHidden();
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }

            // Restores the WebView and reloads the page after fullscreen ends.
            CustomWebView.this.setVisibility(View.VISIBLE);
            refreshWebView();
        }

        @Override
        public View getVideoLoadingProgressView() {
            Log.i(TAG, "here in on getVideoLoadingProgressView");

            if (mVideoProgressView == null) {
                Log.i(TAG, "here in on mVideoProgressView == null");
            }
            return mVideoProgressView;
        }

        /**
         * Keeps the activity title in step with the page title.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((Activity) mContext).setTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Each request prompts; invoke's last argument false means the choice is not
            // remembered, so the next request prompts again.
            new AlertDialog.Builder(mContext)
                    .setMessage(origin + " would like to use your current location.")
                    .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton("Don't allow", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog counts as denying.
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();

        }
    }
}
