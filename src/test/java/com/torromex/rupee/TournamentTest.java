package com.torromex.rupee;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.MetaState;
import com.torromex.rupee.view.TournamentGoldView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The tournament tab of the stats panel: the league table as other players overtake and fall back, the new-league
 * dialog, the league's stars reward and the place's coins reward, each once. One game start.
 */
@RunWith(RobolectricTestRunner.class)
public class TournamentTest {

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Pull-to-refresh, as a finger drags the table down from its top. The spinner refreshes when its animation ends,
     * which it learns from View.onAnimationEnd: Robolectric ends view animations without that call, so it is made here.
     */
    private static void pull(GameDriver game) throws Exception {
        ViewGroup layout = (ViewGroup) game.view("fragment_tournament_stats_refresh_layout");
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 40; y <= 1000; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1040, MotionEvent.ACTION_UP, 50, 1000, 0));
        game.run(0.5);
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) animationEnd.invoke(layout.getChildAt(i));
        }
        game.run(3);
    }

    @Test
    public void theTableFollowsTheLeagueAndItsRewardsAreTakenOnce() throws Exception {
        GameDriver game = Screens.start();
        GameState state = Manager.getGameState();
        MetaState meta = Manager.getMetaState();
        Manager.getGameManager().buyUpgradeForBuilding(state.getBuildings().get(0), 1, null);
        game.click("layout_city_info_panel_statistic_button");
        game.run(1);
        assertEquals(1, meta.getPlayerLeague());
        // the top league's card is the current one, with its stars
        assertEquals(0, ((ViewPager) game.view("league_view_pager")).getCurrentItem());
        assertTrue(meta.getLeagueCrystalsReward() > 0);

        // twenty players overtake: a league down, told by a toast, with no stars
        String[] rivals = new String[20];
        for (int i = 0; i < rivals.length; i++) {
            rivals[i] = Screens.otherPlayer();
            Screens.update(rivals[i], "nick=Rival" + i + "&score=5");
        }
        int stars = state.getStars();
        pull(game);
        assertEquals(2, meta.getPlayerLeague());
        assertEquals(stars, state.getStars());
        assertEquals(game.activity().getString(R.string.micro_alert_league_title),
                text(ShadowToast.getLatestToast().getView().findViewById(R.id.micro_alert_title)));
        assertEquals(game.activity().getString(R.string.stats_tournament_title, 2),
                text(game.view("tournament_stats_bonus_league_place_label_text_view")));

        // the tab opened again greets the new league
        game.click("layout_tabbar_achievements");
        // the table's rows went with their tab: their gold views hear no more broadcasts
        assertEquals(0, GameDriver.subscribed(TournamentGoldView.class));
        game.click("layout_tabbar_tournament");
        game.run(1);
        assertEquals(String.format(game.activity().getString(R.string.stats_tournament_new_league_subtitle), 2),
                text(game.view("league_title")));
        game.click("league_close_button");

        // the current league's card pays its stars once
        View card = game.view("league_stars_reward_is_ready");
        while (!(card.getParent() instanceof ViewPager)) card = (View) card.getParent();
        int reward = meta.getLeagueCrystalsReward();
        assertTrue(reward > 0);
        assertEquals(View.VISIBLE, game.view("league_stars_reward_is_ready").getVisibility());
        assertEquals(View.GONE, game.view("league_stars_reward_not_ready").getVisibility());
        card.performClick();
        card.performClick();
        assertEquals(stars + reward, state.getStars());

        // the own row's place reward: PPS x the place's multiplier, once
        double people = state.getPeopleTotal().getValue();
        double gold = state.getPeoplePerSecond().getValue() * Manager.getMetaManager().getGoldRewardMultiplierForPlace(1);
        assertTrue(gold > 0);
        game.click("tournament_gold_view");
        // the Back key closes it, and the stats screen's close button shows again
        View dialog = game.dialogRoot();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        game.run(0.1);
        assertEquals(View.VISIBLE, game.view("activity_main_stats_close_button").getVisibility());
        game.click("tournament_gold_view");
        game.click("league_place_take_button");
        assertEquals(people + gold, state.getPeopleTotal().getValue(), 2);
        game.click("tournament_gold_view");
        assertNull(game.activity().getFragmentManager().findFragmentByTag("League place reward"));

        // the players fall back: a league up, with its stars
        for (String rival : rivals) Screens.update(rival, "score=0");
        stars = state.getStars();
        pull(game);
        assertEquals(1, meta.getPlayerLeague());
        assertEquals(stars + Manager.getGameDefaults().getLeagueUpReward(), state.getStars());
    }
}
