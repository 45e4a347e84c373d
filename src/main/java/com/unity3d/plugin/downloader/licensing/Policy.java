package com.unity3d.plugin.downloader.licensing;

/**
 * Records the last answer of a licence check and says whether it allows access.
 */
public class Policy {
    public static final int LICENSED = 0;
    public static final int NOT_LICENSED = 1;
    /** No answer came: the check may be tried again later. */
    public static final int RETRY = 2;

    private int lastResponse = RETRY;

    public void processServerResponse(int response) {
        lastResponse = response;
    }

    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}
