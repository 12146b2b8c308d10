/*
 * Handles the feedback dialog's Send button. An empty field is refilled with the template and the
 * dialog stays open. Otherwise the text is sent as a Firebase Cloud Messaging upstream message to
 * the stored sender id, together with the serial and fixed package and target fields, and the
 * dialog is cancelled.
 */
package app.settings;

import android.text.TextUtils;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import app.teltavex.RouteRepository;

public class FeedbackSendClickListener implements View.OnClickListener {

    public final FeedbackDialogShowListener listener;

    public FeedbackSendClickListener(final FeedbackDialogShowListener l) {
        super();
        listener = l;
    }

    @Override
    public void onClick(final View view) {
        final String body = listener.helper.keyEditText.getText().toString();
        if (TextUtils.isEmpty(body)) {
            listener.helper.keyEditText.setText(listener.template);
        } else {
            final String serial = RouteRepository.getInstance2().getHashedSerial("ttt");

            // The message id is the hashed serial followed by the current time in milliseconds.
            // For example, serial "S" at 5000 ms gives "S5000", so repeated sends from one device
            // get distinct ids.
            final StringBuilder msgIdBuilder = new StringBuilder().append(serial).append(System.currentTimeMillis());
            final String messageId = msgIdBuilder.toString();

            final RemoteMessage msg = new RemoteMessage.Builder(listener.senderId)
                    .setMessageId(messageId)
                    .addData("message", body)
                    .addData("serial", serial)
                    .addData("package", "com.albetia.smartbusroute4")
                    .addData("to_serial", "AdminSerial")
                    .build();

            final FirebaseMessaging fcm = FirebaseMessaging.getInstance();
            fcm.send(msg);

            listener.helper.dialog.cancel();
        }
    }

}
