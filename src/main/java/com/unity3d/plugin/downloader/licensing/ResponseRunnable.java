/*
 * Delivers one license-check result on the checker's handler thread. The result is handled only
 * while the session is still in checker.sessions: the pending timeout is cancelled, the session
 * processes the response against the checker's policy, and the session is ended. If the session is
 * gone, the result is dropped.
 */
package com.unity3d.plugin.downloader.licensing;

import android.util.Log;

final class ResponseRunnable implements Runnable {
    final TimeoutResponseHandler owner;
    final int responseCode;
    final String responseData;
    final String signature;

    ResponseRunnable(TimeoutResponseHandler ownerObj, int respCode, String respData, String sig) {
        this.owner = ownerObj;
        this.responseCode = respCode;
        this.responseData = respData;
        this.signature = sig;
    }

    @Override
    public final void run() {
        Log.i("LicenseChecker", "Received response.");
        // Only handle the response while the session is still pending
        if (this.owner.checker.sessions.contains(this.owner.session)) {
            Log.i("LicenseChecker", "Clearing timeout.");
            // Removing the queued TimeoutRunnable before processing keeps the timeout from also
            // reporting and ending this same session.
            this.owner.checker.handler.removeCallbacks(this.owner.timeoutRunnable);
            this.owner.session.processResponse(this.owner.checker.policy, this.responseCode, this.responseData, this.signature);
            LicenseChecker.endSession(this.owner.checker, this.owner.session);
        }
    }
}
