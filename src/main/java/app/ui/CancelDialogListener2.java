/*
 * Stateless dialog click handler that cancels the dialog whatever was tapped. The one shared
 * INSTANCE can be reused by any dialog.
 */
package app.ui;

import android.content.DialogInterface;

public final class CancelDialogListener2 implements DialogInterface.OnClickListener {
  public static final CancelDialogListener2 INSTANCE = new CancelDialogListener2();

  @Override
  public final void onClick(DialogInterface dialogInterface,
      int position) {
    dialogInterface.cancel();
  }
}
