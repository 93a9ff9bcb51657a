package com.solrelix.adlib.listeners;

/**
 * This interface defines the listener that is notified of interstitial events.
 */
public interface AdLibInterstitialListener {
    /**
     * No callback takes arguments, so error details never reach listeners.
     */
    public void onLoad();
    public void onClick();
    public void onError();
    public void onShow();
    public void onDismiss();
}
