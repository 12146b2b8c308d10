/*
 * When the weigh-station question dialog appears, speaks the question through TextToSpeechService,
 * queued after any speech already playing. It also posts the survey task on the activity's
 * handler2 to run after the task's delayMillis.
 */
package app.ui;

import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

public final class WeighStationPromptListener implements DialogInterface.OnShowListener {

	public final MainActivity.WeighStationSurvey task;

	public WeighStationPromptListener(MainActivity.WeighStationSurvey task) {
		this.task = task;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		MainActivity.WeighStationSurvey task = this.task;
		TextToSpeechService.speak(task.activity, "Is the Weigh Station open or closed?", TextToSpeech.QUEUE_ADD);
		task.activity.handler2.postDelayed(task, task.delayMillis);
	}
}
