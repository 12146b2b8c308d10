/*
 * Empties the text field of the via-note dialog when Clear is pressed. The dialog stays open, so
 * the user can still save the empty note or cancel.
 */
package app.ui;

import android.view.View;

public class ClearNoteClickListener implements View.OnClickListener {

	public final ViaNoteDialogShowListener showListener;

	public ClearNoteClickListener(ViaNoteDialogShowListener showListener) {
		this.showListener = showListener;
	}

	@Override
	public void onClick(View view) {
		showListener.helper.keyEditText.setText(null);
	}
}
