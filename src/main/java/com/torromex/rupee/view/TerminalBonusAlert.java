/*
 * Shows a full-screen dialog announcing the terminal hash bonus that the game manager's hash
 * processor reports as current. The subscription kind gets its own layout, and every other kind
 * gets the shared bonus layout with a description line. The switch then builds the value text for
 * each kind. The total kind shows bonusSize from the arguments as people plus the currency suffix.
 * The PPS kind shows the current rate times the bonus duration. The subscription kind shows the
 * power of bonus 6. The dialog dismisses itself when the fragment pauses.
 */
package com.torromex.rupee.view;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.hash.TerminalHashBonusKind;

import java.util.concurrent.TimeUnit;

public class TerminalBonusAlert extends DialogFragment {

    private TextView terminalBonusDescription;
    private double bonusSize;

    public TerminalBonusAlert() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogTheme);
        // Bundle.getDouble returns 0.0 when the key is missing, but getArguments itself must be
        // non-null.
        bonusSize = getArguments().getDouble("bonusSize");
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);

            // Setting the size and flags in onStart makes the dialog fill the screen with the
            // status and navigation bars hidden.
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TerminalHashBonusKind hashBonusKind = Manager.getGameManager().getTerminalHashProcessor()
                .getActualHashBonus().getKind();
        // value stays empty for any kind the switch does not handle, so the value view is then set
        // to empty text.
        String value = "";
        View view;
        TextView bonusValue;
        if (hashBonusKind == TerminalHashBonusKind.TerminalHashBonusKindSusbcription) {
            // The subscription layout has no description view, so terminalBonusDescription stays
            // unset in this branch, and the subscription case never touches it. The null parent
            // means no layout params come from a container.
            view = inflater.inflate(R.layout.layout_bonus_subscription, null);
            bonusValue = view.findViewById(R.id.power);
        } else {
            view = inflater.inflate(R.layout.bonus_alert, null);
            terminalBonusDescription = view.findViewById(R.id.bonus_alert_subs);
            bonusValue = view.findViewById(R.id.bonus_alert_value);
        }

        switch (hashBonusKind) {
            case TerminalHashBonusKindTotal:
                // The power of bonus 0 is scaled to a percentage and truncated, so 0.25 becomes 25
                // and 0.257 also becomes 25.
                String terminalBonusDescriptionString = getString(R.string.terminal_bonus_hash_from_total,
                        (int)(Manager.getEntityManager().getTerminalHashBonuses().get(0).getPower() * 100));
                String coolPeopleString = Common.coolPeopleStringWithFormat(new People(bonusSize),
                        Manager.getGameManager().lengthInChars(bonusSize));
                value = String.format("+%s%s", coolPeopleString, getContext().getString(R.string.bitcoin));
                view.setBackgroundResource(R.drawable.bonus_from_total_alert);
                // This is safe to call because the non-subscription branch above assigned
                // terminalBonusDescription.
                terminalBonusDescription.setText(terminalBonusDescriptionString);

                Log.i("TOTAL_", terminalBonusDescriptionString);
                break;
            case TerminalHashBonusKindPPS:
                Long pps_bonus_time = (long) Manager.getEntityManager().getTerminalHashBonuses().get(1).getPower();
                // The duration is whole minutes, truncated: a power of 330 s reads as 5 minutes.
                String pps_bonus_time_string = String.format("%s %s", Long.toString(TimeUnit.SECONDS.toMinutes(pps_bonus_time)),
                        getContext().getResources().getQuantityString(R.plurals.counted_minutes,
                                (int)TimeUnit.SECONDS.toMinutes(pps_bonus_time)));
                String ppsBonusDescriptionString = getString(R.string.terminal_bonus_hash_from_pps, pps_bonus_time_string);
                // The same product is computed twice, once to format and once to measure its
                // length for the format. It is doubled while the x2 bonus is active: 600 s,
                // multiplier 1 and x2 active give 1200 seconds of the current rate.
                String ppsBonusPeopleString = Common.coolPeopleStringWithFormat(
                        Manager.getGameState().getPeoplePerSecond().multiply(pps_bonus_time / Manager.getGameState().currentPpsBoostMultiplier())
                                .multiply(Manager.getGameState().isBonusX2Active() ? 2 : 1),
                        Manager.getGameManager().lengthInChars(
                        Manager.getGameState().getPeoplePerSecond().multiply(pps_bonus_time / Manager.getGameState().currentPpsBoostMultiplier())
                                .multiply(Manager.getGameState().isBonusX2Active() ? 2 : 1).getValue()));
                value = String.format("+%s%s", ppsBonusPeopleString, getContext().getString(R.string.bitcoin));
                view.setBackgroundResource(R.drawable.bonus_from_pps);
                terminalBonusDescription.setText(ppsBonusDescriptionString);

                Log.i("PPS_", ppsBonusDescriptionString);
                break;
            case TerminalHashBonusKindSusbcription:
                // The power of bonus 6 is truncated to int and shown with a plus sign but no
                // currency suffix.
                Integer subscription_add = (int) Manager.getEntityManager().getTerminalHashBonuses().get(6).getPower();
                value = String.format("+%s", subscription_add);
                break;
            default:break;
        }

        bonusValue.setText(value);

        Log.i("VALUE_", value);

        return view;
    }
}
