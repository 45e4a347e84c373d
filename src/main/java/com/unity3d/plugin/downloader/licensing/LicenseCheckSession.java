/*
 * Turns one licence-service answer into a Policy response and reports the policy's verdict to one
 * callback. processResponse yields LICENSED only when the service code is LICENSED and the
 * response data verifies against its Base64 signature under the stored key. Any other answer
 * becomes NOT_LICENSED. LicenseChecker also calls decide directly with RETRY on a timeout, and
 * decide always records the response in the policy before asking allowAccess.
 */
package com.unity3d.plugin.downloader.licensing;

import android.util.Base64;
import android.util.Log;

import com.android.vending.licensing.LicensingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * One licence check waiting for its answer. Only a licensed answer whose data verifies against its
 * signature with the app's public key allows access.
 */
final class LicenseCheckSession {
    private final LicenseCheckerCallback callback;
    private final String encodedPublicKey;

    LicenseCheckSession(LicenseCheckerCallback callback, String encodedPublicKey) {
        this.callback = callback;
        this.encodedPublicKey = encodedPublicKey;
    }

    void processResponse(Policy policy, int responseCode, String responseData, String signature) {
        // The && short-circuits, so a code other than LICENSED never reaches signature
        // verification.
        boolean licensed = responseCode == LicensingService.LICENSED && verifies(responseData, signature);
        decide(policy, licensed ? Policy.LICENSED : Policy.NOT_LICENSED);
    }

    /** Records the response in the policy and tells the callback what the policy allows. */
    void decide(Policy policy, int response) {
        policy.processServerResponse(response);
        if (policy.allowAccess()) {
            callback.allow(response);
        } else {
            callback.dontAllow(response);
        }
    }

    private boolean verifies(String responseData, String signature) {
        // Missing data or a missing signature counts as not verified instead of being passed to
        // the decoder. The service's refusal arrives with both null.
        if (responseData == null || signature == null) {
            return false;
        }
        try {
            // The key is decoded and parsed again on every check. A malformed key throws here and
            // lands in the catch below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(encodedPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(responseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w("LicenseChecker", "Signature verification failed.", e);
            return false;
        }
    }
}
