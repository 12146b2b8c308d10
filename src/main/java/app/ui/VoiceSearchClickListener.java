/*
 * Dialog button handler that starts the platform speech recognizer with the free-form language
 * model. The recognised text comes back to the search activity's onActivityResult under request
 * code 4097, which identifies this request.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.fragment.app.FragmentActivity;

import com.albetia.smarttruckroute4.SearchActivity;

import java.util.Objects;

public final class VoiceSearchClickListener implements DialogInterface.OnClickListener {

	public final SearchActivity activity;

	public VoiceSearchClickListener(SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FragmentActivity activity = this.activity;
		Objects.requireNonNull(activity);
		activity.startActivityForResult(
			new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
				.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
			4097
		);
	}
}
