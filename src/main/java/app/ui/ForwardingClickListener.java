/*
 * Dialog click handler that ignores which button or item was tapped and always opens the icon
 * chooser of the favorite edit fragment it holds.
 */
package app.ui;

import android.content.DialogInterface;

public class ForwardingClickListener implements DialogInterface.OnClickListener {

  public final EditFavoriteFragment callback;

  public ForwardingClickListener(EditFavoriteFragment callback) {
    this.callback = callback;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    callback.showIconChooser();
  }
}
