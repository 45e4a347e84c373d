/*
 * Robolectric tests of the licence check path from LicenseChecker through TimeoutResponseHandler
 * and LicenseCheckSession to the callback, run on the main looper. Each outcome is recorded as the
 * callback's name plus its reason, so a test can assert the exact sequence. The tests cover the
 * service's immediate refusal, the 10-second timeout with a late answer after it, and a LICENSED
 * code whose signature fails.
 */
package com.unity3d.plugin.downloader.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.licensing.LicensingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    /** No key ships with the project, and none is made here. */
    private static final String PUBLIC_KEY = "no key ships with the project";

    private final List<String> outcomes = new ArrayList<>();
    private final LicenseCheckerCallback callback = new LicenseCheckerCallback() {
        public void allow(int reason) {
            outcomes.add("allow " + reason);
        }

        public void dontAllow(int reason) {
            outcomes.add("dontAllow " + reason);
        }
    };
    private final Policy policy = new Policy();
    private final LicenseChecker checker = new LicenseChecker(RuntimeEnvironment.getApplication(), policy, PUBLIC_KEY);
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    /** A session started as checkAccess starts one, with a service that has not answered yet. */
    private TimeoutResponseHandler pendingSession() {
        // The session is built by hand instead of through checkAccess, because checkAccess calls
        // LicensingService.checkLicense, which answers at once. Here the handler is kept with no
        // answer yet, so the timeout and a late answer can be driven.
        LicenseCheckSession session = new LicenseCheckSession(callback, PUBLIC_KEY);
        checker.sessions.add(session);
        return new TimeoutResponseHandler(checker, session);
    }

    @Test
    public void aCheckAgainstTheServiceIsRefusedAndEnded() {
        checker.checkAccess(callback);
        // Idling well past 10 s also lets any timeout fire, yet exactly one outcome is expected,
        // so the immediate answer must end the session.
        looper.idleFor(Duration.ofSeconds(30));
        assertEquals(List.of("dontAllow " + Policy.NOT_LICENSED), outcomes);
        assertFalse(policy.allowAccess());
        assertTrue(checker.sessions.isEmpty());
    }

    @Test
    public void noAnswerIn10sTimesOutOnceAndALaterAnswerIsIgnored() {
        TimeoutResponseHandler handler = pendingSession();
        // Idling 9 999 ms and then 1 ms pins the timeout to exactly 10 000 ms: nothing happens at
        // 9 999 ms, and one RETRY refusal arrives at 10 000 ms.
        looper.idleFor(Duration.ofMillis(9_999));
        assertTrue(outcomes.isEmpty());
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(List.of("dontAllow " + Policy.RETRY), outcomes);
        assertTrue(checker.sessions.isEmpty());

        // An answer that comes after the timeout must not reach the callback again, so outcomes
        // stays at one entry.
        handler.onLicenseResult(LicensingService.LICENSED, "late", "late");
        looper.idleFor(Duration.ofSeconds(30));
        assertEquals(1, outcomes.size());
    }

    @Test
    public void aLicensedCodeWhoseSignatureDoesNotVerifyIsRefused() {
        // Verification of this signature fails, either by a false check or by an exception caught
        // in verifies, so the LICENSED code is turned into NOT_LICENSED.
        pendingSession().onLicenseResult(LicensingService.LICENSED, "0|1|jp.dalvelia.utawarelf|179", "c2lnbmF0dXJl");
        looper.idle();
        assertEquals(List.of("dontAllow " + Policy.NOT_LICENSED), outcomes);
        assertTrue(checker.sessions.isEmpty());
    }
}
