// Stand-in for com.google.android.gms.games.GamesClient (play-services-games, not served): where
// Play Games shows its popups.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    private View viewForPopups;

    GamesClient() {
    }

    public void setViewForPopups(View view) {
        viewForPopups = view;
    }
}
