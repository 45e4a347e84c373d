// Stand-in for the store's licensing service (Google Play's), which can't be had here. It always
// refuses: every check is answered at once with the not-licensed code and no signature.
package com.android.vending.licensing;

import com.unity3d.plugin.downloader.service.LicenseResultListener;

public final class LicensingService {
    public static final int LICENSED = 0;
    public static final int NOT_LICENSED = 1;

    public static void checkLicense(String packageName, LicenseResultListener listener) {
        listener.onLicenseResult(NOT_LICENSED, null, null);
    }
}
