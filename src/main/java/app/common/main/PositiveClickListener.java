/*
 * Dialog button handler that keeps the MainActivity it was built with and, on click, launches the
 * platform speech recognizer from that activity in free-form mode, with its prompt text taken from
 * the activity's string resources.
 */
package app.common.main;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;

/**
 * OK on the voice search notice: starts speech recognition, whose result comes back under request
 * code 243.
 */
public final class PositiveClickListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;

	public PositiveClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Without an app that handles the recognize-speech intent, the exception is only logged,
		// so no recognizer and no result follow.
		try {
			activity.startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
					.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
					.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.warning_find_address_speak_instructions)),
					243);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
