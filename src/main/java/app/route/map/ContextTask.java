package app.route.map;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class ContextTask extends AsyncTask<String, Void, Boolean> {
    /**
     * The context is not stored, so subclasses keep no reference to it.
     */
    public ContextTask(Context context_in) {
        // the weak reference is created but not kept
        new WeakReference<>(context_in);
    }
}
