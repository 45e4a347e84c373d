package com.unity3d.plugin.downloader.service;

/**
 * The licensing service's callback: it answers one licence check through onLicenseResult.
 */
public abstract class LicenseResultListener {
    public abstract void onLicenseResult(int responseCode, String responseData, String signature);
}
