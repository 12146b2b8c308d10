package app.ui;

import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;

import androidx.annotation.NonNull;

import app.route.map.MapUtils;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

/**
 * No answer to the weigh station survey: reports it once, then clears the pending survey state.
 */
public final class WeighStationNoListener implements DialogInterface.OnClickListener {
    public final MainActivity.WeighStationSurvey task;

    public WeighStationNoListener(@NonNull MainActivity.WeighStationSurvey task) {
        this.task = task;
    }

    /***
     * this method is invoked when the user presses a button on a dialog
     * @param dialog dialog invoking this listener
     * @param which which button on the dialog was pressed, e.g. DialogInterface.BUTTON_POSITIVE
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (!MapUtils.isActivityFinished(task.mainActivity)) {
            if (task.place != null) {
                ReportJobIntentService.enqueueReport(task.mainActivity, task.place.position, "OpenWeighStation", "No|" + task.place.name, System.currentTimeMillis());
                // Clearing the place keeps a second press from sending a duplicate report.
                task.place = null;
            }
            task.surveyDialog = null;
            // Removes the pending survey callback so it does not run after the answer.
            task.mainActivity.handler2.removeCallbacks(task);
            TextToSpeechService.speak(task.mainActivity, "Thank you for your response.", TextToSpeech.QUEUE_ADD);
        }
    }
}
