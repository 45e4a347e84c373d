package com.unity3d.plugin.downloader.licensing;

/**
 * The outcome of one licence check. reason is the Policy response that decided it.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);
}
