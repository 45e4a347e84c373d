package com.unity3d.plugin.downloader.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.licensing.LicensingService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts licence checks against the store's licensing service. Answers and the 10 s timeout are
 * handled on the main thread, and each outcome reaches the caller's callback there.
 */
public class LicenseChecker {
    /** The sessions still waiting for an answer. */
    final Set<LicenseCheckSession> sessions = Collections.synchronizedSet(new HashSet<LicenseCheckSession>());
    final Handler handler = new Handler(Looper.getMainLooper());
    final Policy policy;
    private final Context context;
    private final String encodedPublicKey;

    /**
     * @param encodedPublicKey the app's Base64 X.509 public key, which verifies the service's answers
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.encodedPublicKey = encodedPublicKey;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        LicenseCheckSession session = new LicenseCheckSession(callback, encodedPublicKey);
        sessions.add(session);
        LicensingService.checkLicense(context.getPackageName(), new TimeoutResponseHandler(this, session));
    }

    void onSessionTimeout(LicenseCheckSession session) {
        session.decide(policy, Policy.RETRY);
    }

    static void endSession(LicenseChecker checker, LicenseCheckSession session) {
        checker.sessions.remove(session);
    }
}
