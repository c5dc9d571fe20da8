/*
 * Opens the shop tab and scrolls the market list to its last position, so the referral cell gets
 * created and bound. It then climbs from the referral-count view to the row that is a direct child
 * of the RecyclerView and clicks that row. The dialog's link must start with the loopback server's
 * referral invite path. The copy button must put the link on the clipboard's first item, and share
 * must start an ACTION_SEND whose text contains the link.
 */
package com.torromex.rupee;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.host.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The referral dialog, opened from the market's referral cell. One game start. */
@RunWith(RobolectricTestRunner.class)
public class ReferralDialogTest {

    /**
     * Casts to TextView, so passing any other view throws ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void theReferralCellOfTheMarketOpensTheInviteLinkToCopyAndShare() throws Exception {
        GameDriver game = Screens.start();
        game.click("layout_tabbar_shop");
        game.run(1);
        RecyclerView market = (RecyclerView) game.view("fragment_shop_recycler_view");
        // The list only creates views near the visible range, so it scrolls to the last item
        // first; the half-second run lets layout place the cell.
        market.scrollToPosition(market.getAdapter().getItemCount() - 1);
        game.run(0.5);
        View cell = game.view("shop_market_referal_count");
        while (cell.getParent() != market) cell = (View) cell.getParent();
        // The click goes to the whole row found by the walk above, not to the count label inside
        // it.
        cell.performClick();
        game.run(2);

        String link = text(game.view("refLinkView"));
        // The link is passed as the failure message, so a mismatch shows what the dialog actually
        // held.
        assertTrue(link, link.startsWith("http://127.0.0.1:" + GameDriver.SERVER_PORT + "/referal/invite/"));
        game.click("copyRefLink");
        ClipboardManager clipboard = (ClipboardManager) game.activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        game.view("shareRefLink").performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }
}
