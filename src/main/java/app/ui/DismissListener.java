package app.ui;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

import app.settings.SettingsPrefs;

public final
class DismissListener
    implements DialogInterface.OnCancelListener
{
    @NonNull
    public final MainActivityReceiver owner;

    @NonNull
    public final String tag;

    public DismissListener(@NonNull MainActivityReceiver owner, @NonNull String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        SettingsPrefs.setAlertsExpiring(owner.activity, tag);
    }
}
