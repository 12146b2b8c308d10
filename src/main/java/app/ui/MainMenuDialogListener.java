/*
 * Turns the tapped position of a feedback list into an action through AboutFragment with the
 * activity.
 */
package app.ui;

import android.content.DialogInterface;

import app.settings.AboutFragment;

import com.albetia.smarttruckroute4.MainActivity;

import java.util.Objects;

public final class MainMenuDialogListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;


  @Override
  public final void onClick(DialogInterface dialogInterface,
      int position) {
    MainActivity activity = this.activity;
    Objects.requireNonNull(activity);
    // Position 0 sends feedback by SMS, 1 by email and 2 opens the feedback dialog. Any other
    // position does nothing, so the list's item order must match these cases.
    switch (position) {
      case 0:
        AboutFragment.sendFeedbackSms(activity);
        break;
      case 1:
        AboutFragment.sendFeedbackEmail(activity);
        break;
      case 2:
        AboutFragment.showFeedbackDialog(activity);
        break;
    }
  }

  public MainMenuDialogListener(MainActivity activity) {
    this.activity = activity;
  }
}
