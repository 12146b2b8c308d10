/*
 * Forwards its launch intent's action and data to MainActivity in a fresh, cleared task, copying
 * the crash flag extra when present, then finishes so it never stays on the back stack.
 */
package com.albetia.smarttruckroute4;

import android.content.Intent;
import android.os.Bundle;

import app.billing.ScrollingActivity;

public class SplashActivity extends ScrollingActivity
{
    public SplashActivity()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Intent intent = new Intent(this, MainActivity.class)
                .setAction(getIntent().getAction())
                .setData(getIntent().getData())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final String CRASH_EXTRA = "com.albetia.smartbusroute4.StreetViewActivity.extra.crash";
        // The value is read as a boolean, defaulting to false, and is copied only when the extra
        // exists.
        if (getIntent().hasExtra(CRASH_EXTRA))
            intent.putExtra(CRASH_EXTRA, getIntent().getBooleanExtra(CRASH_EXTRA, false));

        startActivity(intent);
        finish();
    }
}
