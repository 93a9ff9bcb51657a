/*
 * Shows AppLovin banners, with the adapter itself acting as both click listener and load listener.
 * handle() gets the SDK instance keyed by the network key, creates a banner view and asks the ad
 * service for the next banner. adReceived() offers the view to the layout and renders the ad only
 * if the view is accepted. adClicked() records a click, and failedToReceiveAd() only logs a
 * message.
 */
package com.solrelix.adlib.adapters;

import android.util.Log;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;
import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibView;

public class AppLovinAdapter extends AdLibAdapter implements AppLovinAdClickListener, AppLovinAdLoadListener {

    /**
     * Created in handle() before the ad is loaded, so it exists by the time adReceived() adds it
     * to the layout.
     */
    private AppLovinAdView adView;

    public AppLovinAdapter(AdLibView layout, AdNetworkObject adNetwork) {
        super(layout, adNetwork);
    }

    @Override
    public void handle() {
        if (!isActive()) {
            return;
        }
        AdLibView layout = layoutRef.get();
        if (layout == null) {
            return;
        }
        AppLovinSdk alSdk = AppLovinSdk.getInstance(mAdNetwork.getKey(), null, layout.getActivity());
        adView = new AppLovinAdView(alSdk, com.applovin.sdk.AppLovinAdSize.BANNER, layout.getActivity());
        adView.setAdClickListener(this);
        // Loading through the ad service rather than the view lets rendering wait until the layout
        // has accepted the view.
        alSdk.getAdService().loadNextAd(com.applovin.sdk.AppLovinAdSize.BANNER, this);
    }

    @Override
    protected boolean isActive() {
        // If the "AppLovin|active" extra is absent, it defaults to "true".
        return mAdNetwork.getExtras().getString("AppLovin|active", String.valueOf(true)).equals(String.valueOf(true));
    }

    @Override
    public void stop() {
        // adView stays null until handle() gets past its active and layout checks.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        Log.d(Util.TAG, "AppLovin clicked");
        recordClick();
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        Log.d(Util.TAG, "AppLovin loaded");

        RelativeLayout.LayoutParams adLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

        // When the layout refuses the view, the base class has already called stop(), which
        // destroyed adView, so rendering is skipped.
        if (loadViewIntoLayout(adView, adLayout)) {
            adView.renderAd(appLovinAd);
        }
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        String errorMsg = "AppLovin failed to load: ";
        // Codes only choose the text of the log message; any code not listed is logged as
        // "Unknown". Nothing is retried.
        switch(errorCode) {
            case -500:
                errorMsg += "Incentivized server timeout";
                break;
            case -103:
                errorMsg += "No network";
                break;
            case -102:
                errorMsg += "fetch ad timout";
                break;
            case -6:
                errorMsg += "Unable to render Ad";
                break;
            case -1:
                errorMsg += "Unspecified";
                break;
            case 204:
                errorMsg += "No fill";
                break;
            default:
                errorMsg += "Unknown";
                break;
        }
        Log.d(Util.TAG, errorMsg);
    }

}
