// Stand-in for Play Core's own OnSuccessListener (the Play Store is not on this machine).
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
