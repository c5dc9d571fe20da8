/*
 * Shows queued game alerts for one FragmentActivity: full alerts as dialogs, one at a time, and
 * micro alerts as toasts with a sound. Delivery runs only while that activity is resumed.
 * onResumeActivity subscribes to the "alert_added_to_queue" broadcast and drains the queue, and
 * onPauseActivity stops both. Each broadcast, each closed dialog and each shown micro alert calls
 * showNextAlertIfPossible, which pulls from the Manager's alerts manager.
 */
package com.torromex.rupee.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.dialogs.GameAlertDialog;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.alerts.Alert;
import com.torromex.rupee.model.alerts.MicroAlert;
import com.torromex.rupee.view.toasts.MicroAlertToast;
import com.torromex.rupee.view.toasts.MicroAlertToastBuilder;
import com.torromex.sound.SoundPlayer;

public class ShowAlertController {

	/**
	 * The dialog currently on screen; while it is non-null, no further full alert is shown.
	 */
	private GameAlertDialog showingAlertDialog;
	private FragmentActivity activity;
	private boolean canShowAlerts;

	public ShowAlertController(FragmentActivity activity){
		this.activity = activity;
		canShowAlerts = false;
		// Preloads the two effects played for building-complete and achievement micro alerts.
		SoundPlayer.getPlayer().loadSounds(R.raw.effect_building, R.raw.effect_achievement);
	}

	public void onResumeActivity(FragmentActivity activity){
		// Calls for any other activity are ignored, so only the owning activity toggles delivery.
		if(this.activity == activity) {
			canShowAlerts = true;
			Common.subscribeToIntent("alert_added_to_queue", broadcastReceiver);

			showNextAlertIfPossible();
		}
	}

	public void onPauseActivity(FragmentActivity activity){
		if(this.activity == activity){
			canShowAlerts = false;
			Common.unsubcribeFromIntent(broadcastReceiver);
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			if(intent == null || intent.getAction() == null){
				return;
			}

			if("alert_added_to_queue".equals(intent.getAction())){
				showNextAlertIfPossible();
			}
		}
	};

	private void showNextAlertIfPossible(){
		if(!canShowAlerts){
			return;
		}

		// A full alert is tried only while no dialog is showing. Otherwise, or when none is
		// queued, a micro alert is shown instead, since toasts can appear over a dialog.
		if(showingAlertDialog == null) {
			Alert alert = Manager.getAlertsManager().nextAlert();
			if (alert != null) {
				showAlert(alert);
				return;
			}
		}

		MicroAlert microAlert = Manager.getAlertsManager().nextMicroAlert();
		if (microAlert != null) {
			showMicroAlert(microAlert);
		}
	}


	private void showAlert(Alert alert){
		if(alert == null){
			return;
		}

		GameAlertDialog dialog = new GameAlertDialog.Builder(activity, alert.getKind()).build();
		// If building or preparing the dialog fails, the method returns without setting
		// showingAlertDialog, so a later trigger can still show an alert.
		if (dialog == null) {
			return;
		}

		dialog.setAlert(alert);
		if (!dialog.prepareDialog()) {
			return;
		}

		dialog.setOnDismissListener(alertDismissListener);
		dialog.setOnCancelListener(alertCancelListener);

		showingAlertDialog = dialog;

		dialog.show();
	}

	/**
	 * The first callback from the showing dialog frees the dialog slot and pulls the next alert.
	 */
	private DialogInterface.OnDismissListener alertDismissListener = (di) -> onHideAlert(di);
	private DialogInterface.OnCancelListener alertCancelListener = (di) -> onHideAlert(di);

	private void onHideAlert(DialogInterface di){
		// Callbacks from a dialog other than the tracked one are ignored.
		if(di != showingAlertDialog){
			return;
		}
		showingAlertDialog = null;
		showNextAlertIfPossible();
	}


	private void showMicroAlert(MicroAlert microAlert){
		if(activity == null || microAlert == null){
			return;
		}

		MicroAlertToast microAlertToast = MicroAlertToastBuilder.instantiateMicroAlertToast(activity, microAlert.getKind());
		microAlertToast.setMicroAlert(microAlert);
		Toast toast = microAlertToast.generateMicroAlert();
		if (toast == null) {
			return;
		}
		if(microAlert.getKind() == MicroAlert.MICRO_ALERT_KIND_BUILDINGCOMPLETE)
			SoundPlayer.getPlayer().playSound(R.raw.effect_building);
		else if(microAlert.getKind() == MicroAlert.MICRO_ALERT_KIND_ACHIEVEMENT)
			SoundPlayer.getPlayer().playSound(R.raw.effect_achievement);
		toast.show();
		// Calling back in keeps taking micro alerts until none is returned or a full alert is
		// shown.
		showNextAlertIfPossible();
	}
}
