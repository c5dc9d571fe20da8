// Stand-in for com.google.android.gms.games.GamesActivityResultCodes (play-services-games, not served).
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    /** The games screen asks for the client to reconnect (MainLoaderActivity tests the same 10001). */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {
    }
}
