package com.solrelix.adlib.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solrelix.adlib.adapters.AdLibInterstitialAdapter;
import com.solrelix.adlib.listeners.AdLibInterstitialListener;
import com.solrelix.adlib.utils.AdLibManager;

import java.lang.ref.WeakReference;

/**
 *
 * This class implements a view that hosts interstitial ads
 */
public class AdLibInterstitialView extends RelativeLayout {
    static final int REFRESH_RATE_DEFAULT = 60000;

    private WeakReference<Activity> mActivityReference;
    private AdLibInterstitialListener mListener;
    private String mAdUnit;

    private AdLibInterstitialAdapter mCurrentAdapter;


    public AdLibInterstitialView(Context context) {
        super(context);
        // The cast requires an Activity context; any other Context throws ClassCastException.
        init((Activity)context, null);
    }

    public AdLibInterstitialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init((Activity)context, attrs);
    }

    public AdLibInterstitialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init((Activity)context, attrs);
    }

    protected void init(Activity ctx, AttributeSet attrs) {
        // Held weakly so the view does not keep the Activity alive; getActivity() returns null
        // once it is collected.
        mActivityReference = new WeakReference<Activity>(ctx);

        //Disable scrolling
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * Takes over the given adapter as the current one if no ad is present yet
     * @return true if the adapter was taken over
     */
    public boolean addAdLibInterstitialView(View view, ViewGroup.LayoutParams params, AdLibInterstitialAdapter adLibInterstitialAdapter) {
        //See if we need to switch
        if (!hasAd()) {
            // hasAd() counts child views and this method adds none, so while the view is empty
            // every call replaces the adapter.
            mCurrentAdapter = adLibInterstitialAdapter;
            return true;
        }

        return false;
    }


    public void setCurrentAdapter(AdLibInterstitialAdapter adLibInterstitialAdapter) {
        mCurrentAdapter = adLibInterstitialAdapter;
    }

    //Make sure that if the view is too big, we'll limit its size!
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Both limits read the Activity's display, so measuring needs the Activity to still be
        // reachable.
        int maxHeight = getMaxInterstitialHeight();
        int maxWidth = getMaxInterstitialWidth();

        //Check if it's too big
        if (maxWidth > 0 && width > maxWidth) {
            // Only a spec larger than the cap is replaced; AT_MOST still lets children measure
            // smaller.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        }
        if (maxHeight > 0 && height > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Determines the max width of the interstitial from the screen size
     * @return the max width of the interstitial
     */
    private int getMaxInterstitialWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width is capped at the shorter screen side, e.g. 1080 on a 1080x1920 display in either
        // orientation.
        if (dm.heightPixels > dm.widthPixels) {
            //Portrait
            return dm.widthPixels;
        } else {
            return dm.heightPixels;
        }
    }

    private int getMaxInterstitialHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm.heightPixels > dm.widthPixels) {
            //Portrait
            return (int)(dm.heightPixels * 0.2);
        } else {
            return (int)(dm.widthPixels * 0.2);
        }
    }


    public Activity getActivity() {
        return mActivityReference.get();
    }

    public boolean isVisibleToUser() {
        Rect r = new Rect();
        // False when no part is on screen; isShown then also requires every ancestor to be
        // visible.
        if (getLocalVisibleRect(r)) {
            return isShown();
        }

        return false;
    }

    public void setListener(AdLibInterstitialListener listener) {
        mListener = listener;
    }

    public AdLibInterstitialListener getListener() {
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

    /**
     * Load an interstitial
     */
    public void loadInterstitial() {
        AdLibManager.getInstance().loadInterstitialAd(this);
    }

    /**
     * Displays an interstitial
     */
    public void showInterstitial() {
        // Throws NullPointerException if no adapter has been set.
        mCurrentAdapter.show();
    }

    /**
     * Stops the current adapter and removes all views
     */
    public void stop() {
        removeAllViews();
    }

    @Override
    public void removeAllViews() {
        // The adapter is stopped before its views go, and it stays set afterwards.
        if (mCurrentAdapter != null) {
            mCurrentAdapter.stop();
        }
        super.removeAllViews();
    }
}
