/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android): the base of the app's request
 * listeners, which override onComplete.
 */
package com.facebook.android;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
