/*
 * Serves as the result listener for one license-check session. The constructor queues a
 * TimeoutRunnable on checker.handler to run 10,000 ms later. onLicenseResult reposts each result
 * to that same handler as a ResponseRunnable, so the timeout and the result run on one thread.
 */
package com.unity3d.plugin.downloader.licensing;

import android.util.Log;

import com.unity3d.plugin.downloader.service.LicenseResultListener;

final class TimeoutResponseHandler extends LicenseResultListener {
    final LicenseChecker checker;
    final LicenseCheckSession session;
    Runnable timeoutRunnable;

    public TimeoutResponseHandler(LicenseChecker checker, LicenseCheckSession session) {
        this.checker = checker;
        this.session = session;
        this.timeoutRunnable = new TimeoutRunnable(this, checker);

        Log.i("LicenseChecker", "Start monitoring timeout.");
        checker.handler.postDelayed(this.timeoutRunnable, 10000L);
    }

    @Override
    public final void onLicenseResult(int responseCode, String responseData, String signature) {
        // Handle the result on the checker's handler thread
        this.checker.handler.post(new ResponseRunnable(this, responseCode, responseData, signature));
    }
}
