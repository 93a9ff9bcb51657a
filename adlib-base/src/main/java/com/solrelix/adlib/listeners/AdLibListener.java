/*
 * Declares three no-argument void callbacks for load, click and error notifications.
 */
package com.solrelix.adlib.listeners;

public interface AdLibListener {

    public void onLoad();

    public void onClick();

    public void onError();
}
