package com.albetia.smarttruckroute4;

import android.os.CountDownTimer;

/**
 * Ten-second countdown of a voice report recording, started by the main receiver; a tick every
 * 500 ms. Its callbacks reach the activity through the receiver.
 */
public abstract class MainActivityReceiverTask extends CountDownTimer {

    public final MainActivity.MainActivityReceiver receiver;

    public MainActivityReceiverTask(MainActivity.MainActivityReceiver receiver) {
        super(10000L, 500L);
        this.receiver = receiver;
    }
}
