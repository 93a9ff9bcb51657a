/*
 * Shows one ad at a time inside a RelativeLayout, capping its size to the screen and reloading it
 * on a timer through AdLibManager. startLoading either asks the manager for a single load or
 * schedules repeated loads on a background Timer. An ad enters through addAdLibView, which adds
 * the child view on the UI thread and records its adapter. stop and removeAllViews clear the child
 * and stop that adapter, and stop also cancels the timer. The host Activity is held weakly and is
 * needed both for posting to the UI thread and for reading display metrics.
 */
package com.solrelix.adlib.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solrelix.adlib.adapters.AdLibAdapter;
import com.solrelix.adlib.listeners.AdLibListener;
import com.solrelix.adlib.utils.AdLibManager;
import com.solrelix.adlib.utils.Util;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Custom Ad view that knows its own adUnit and tracks automatically refreshing ads
 */
public class AdLibView extends RelativeLayout {
    private AdLibListener mListener;
    static final int REFRESH_RATE_DEFAULT = 60000;
    private long mRefreshRate = REFRESH_RATE_DEFAULT;
    private String mAdUnit;
    /**
     * Weak so the view does not keep its Activity alive; getActivity returns null once it has been
     * collected.
     */
    private WeakReference<Activity> mActivityReference;
    private Timer mTimer;
    private AdLibAdapter mCurrentAdapter;

    public AdLibView(Context context) {
        super(context);
        // The context must be an Activity, or this cast throws ClassCastException.
        init((Activity) context, null);
    }

    public AdLibView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init((Activity) context, attrs);
    }

    public AdLibView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init((Activity) context, attrs);
    }

    protected void init(Activity activity, AttributeSet attrs) {
        mActivityReference = new WeakReference<Activity>(activity);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * safe way to add an ad to the view
     */
    public boolean addAdLibView(final View child, final ViewGroup.LayoutParams layoutParams, final AdLibAdapter adLibAdapter) {
        // Returns false without adding anything when a child is already present, so at most one ad
        // is added per call.
        final boolean addingView;
        if (!hasAd()) {
            // The add is posted to the UI thread, so the child may not be attached yet when this
            // method returns.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdLibView.this.addView(child, layoutParams);
                }
            });
            // Remembered so that removeAllViews can stop this adapter when the ad is cleared.
            mCurrentAdapter = adLibAdapter;
            addingView = true;
        } else {
            addingView = false;
        }
        return addingView;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int maxBannerHeight = getMaxBannerHeight();
        int maxBannerWidth = getMaxBannerWidth();

        // Only narrows the spec, never widens it; a smaller parent size is left as is.
        if (maxBannerWidth > 0 && width > maxBannerWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxBannerWidth, MeasureSpec.AT_MOST);
        }
        if (maxBannerHeight > 0 && height > maxBannerHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxBannerHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int getMaxBannerWidth() {
        int result = -1;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Chooses the shorter screen side as the width limit, so a 1080x1920 portrait screen and a
        // 1920x1080 landscape screen both give 1080.
        boolean isPortrait = metrics.heightPixels > metrics.widthPixels;
        if (isPortrait) {
            result = metrics.widthPixels;
        } else {
            result = metrics.heightPixels;
        }
        return result;
    }

    private int getMaxBannerHeight() {
        int result = -1;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        boolean isPortrait = metrics.heightPixels > metrics.widthPixels;
        if (isPortrait) {
            // Twenty percent of the longer side: 1920 * 0.2 = 384 pixels in either orientation of
            // a 1080x1920 screen.
            result = (int) (metrics.heightPixels * 0.2);
        } else {
            result = (int) (metrics.widthPixels * 0.2);
        }
        return result;
    }

    public Activity getActivity() {
        return mActivityReference.get();
    }

    /**
     * Check to see if the view is currently visible on screen
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean isVisibleToUser() {
        Rect rect = new Rect();
        // False when the view is completely clipped, and isShown further requires the view and all
        // its ancestors to be visible.
        boolean result = getLocalVisibleRect(rect);
        result = result && isShown();
        return result;
    }

    public void setListener(AdLibListener listener) {
        mListener = listener;
    }

    public AdLibListener getListener() {
        return mListener;
    }

    public boolean hasAd() {
        return getChildCount() > 0;
    }

    public String getAdUnit() {
        return mAdUnit;
    }

    public void setAdUnit(String adUnit) {
        mAdUnit = adUnit;
    }

    public long getRefreshRate() {
        return mRefreshRate;
    }

    public void setRefreshRate(long refreshRate) {
        mRefreshRate = refreshRate;
    }

    public void startLoading() {
        // A rate of zero or less means a single load with no timer.
        if (mRefreshRate <= 0) {
            AdLibManager.getInstance().loadAd(this);
        } else {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Log.d(Util.TAG, "Auto Reloading: " + mRefreshRate);
                    AdLibManager.getInstance().loadAd(AdLibView.this);
                }
            };

            // A cancelled Timer cannot be reused, so any earlier one is cancelled and replaced,
            // leaving only one refresh schedule running.
            if (mTimer == null) {
                mTimer = new Timer();
            } else {
                mTimer.cancel();
                mTimer = new Timer();
            }
            // Delay 0 makes the first load happen at once, then every refresh rate milliseconds on
            // the Timer's background thread.
            mTimer.schedule(task, 0, getRefreshRate());
        }
    }

    public void stop() {
        removeAllViews();
        if( mTimer != null ) {
            // The timer is cancelled but kept; a later startLoading replaces it.
            mTimer.cancel();
        }
    }

    @Override
    public void removeAllViews() {
        if( mCurrentAdapter != null ) {
            // Stops the adapter of the current ad before its view is removed.
            mCurrentAdapter.stop();
        }
        super.removeAllViews();
    }

}
