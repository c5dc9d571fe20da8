// Stand-in for com.google.android.gms.games.Games (play-services-games, not served). No Play Games
// service can be had: a client never connects here (GameHelper's sign-in fails), and each call that
// needs one refuses an unconnected client, as the real one does.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    private static final String TAG = "Games";

    private Games() {
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        // Ignores both arguments and makes a new client each call; the real one binds to the given
        // account.
        return new GamesClient();
    }

    private static void requireConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    public static final class Achievements {
        private Achievements() {
        }

        public static void unlock(GoogleApiClient client, String achievementId) {
            requireConnected(client);
            // Only logs, where the real call unlocks the achievement.
            Log.i(TAG, "unlock " + achievementId + ": no Play Games service here");
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            requireConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }

    public static final class Leaderboards {
        private Leaderboards() {
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            requireConnected(client);
            // Likewise only logs.
            Log.i(TAG, "submit " + score + " to " + leaderboardId + ": no Play Games service here");
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            requireConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                    .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        }
    }
}
