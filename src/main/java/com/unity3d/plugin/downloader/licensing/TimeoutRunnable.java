/*
 * Runs when the 10-second timeout queued by TimeoutResponseHandler is not removed first. It
 * reports the timeout to the checker for the owning session and then ends that session.
 */
package com.unity3d.plugin.downloader.licensing;

import android.util.Log;

final class TimeoutRunnable implements Runnable {
    final TimeoutResponseHandler handler;
    final LicenseChecker checker;

    TimeoutRunnable(TimeoutResponseHandler timeoutResponseHandler, LicenseChecker licenseChecker) {
        this.handler = timeoutResponseHandler;
        this.checker = licenseChecker;
    }

    @Override
    public final void run() {
        Log.i("LicenseChecker", "Check timed out.");
        handler.checker.onSessionTimeout(handler.session);
        LicenseChecker.endSession(handler.checker, handler.session);
    }
}
