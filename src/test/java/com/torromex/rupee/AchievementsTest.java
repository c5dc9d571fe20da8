/*
 * Drives one started game through the achievements tab. It finds the total-people achievement and
 * checks that the list shows only active achievements with none done. It then adds that many
 * people and checks the toast. Reopening the tab must show one more row, the done one, with its
 * caption and an unlocked icon.
 */
package com.torromex.rupee;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.achievement.Achievement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The achievements tab of the stats panel, and the micro-alert toast of an achievement. One game start. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

    @Test
    public void theListShowsWhatIsLeftThenWhatIsDoneAndEachDoneOneIsToasted() throws Exception {
        GameDriver game = Screens.start();
        GameState state = Manager.getGameState();
        // Stays null if no active achievement has this internal caption; the getCaption call below
        // then throws and fails the test.
        Achievement capitalist = null;
        for (Achievement achievement : state.getActiveAchievements()) {
            if (achievement.getCaptionInternal().equals("ACHIEVEMENT_TOTAL_PEOPLE")) capitalist = achievement;
        }
        // Read before completion so the toast and the row are matched against the same text.
        String caption = capitalist.getCaption(game.activity());
        game.click("layout_city_info_panel_statistic_button");
        game.click("layout_tabbar_achievements");
        game.run(1);
        RecyclerView list = (RecyclerView) game.view("fragment_achievements_recycler_view");
        int rows = list.getAdapter().getItemCount();
        assertEquals(state.getActiveAchievements().size(), rows);
        assertTrue(state.getCompletedAchievements().isEmpty());

        // Adds exactly the needed count in one step; run(1.5) gives the game time to mark it done
        // and raise the toast before the checks.
        Manager.getGameManager().addPeople(new People(capitalist.getNeededCount()));
        game.run(1.5);
        assertTrue(state.getCompletedAchievements().containsKey(capitalist.getIdentifier()));
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(caption, ((TextView) toast.getView().findViewById(R.id.micro_alert_title)).getText().toString());

        // Switching away and back shows the list again, now with the completed achievement.
        game.click("layout_tabbar_tournament");
        game.click("layout_tabbar_achievements");
        game.run(1);
        list = (RecyclerView) game.view("fragment_achievements_recycler_view");
        assertEquals(rows + 1, list.getAdapter().getItemCount());
        // Scrolling and running the loop lets the row at index rows be laid out and bound; before
        // that its view holder may be null.
        list.scrollToPosition(rows);
        game.run(0.5);
        RecyclerView.ViewHolder done = list.findViewHolderForAdapterPosition(rows);
        assertEquals(caption, ((TextView) done.itemView.findViewById(R.id.achievement_item_name_text)).getText().toString());
        ImageView icon = done.itemView.findViewById(R.id.achievement_item_icon);
        assertNotEquals(R.drawable.achievement_locked, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
