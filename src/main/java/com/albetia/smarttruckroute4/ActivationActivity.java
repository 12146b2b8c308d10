/*
 * Handles activation and reactivation deep links by hosting an AccountFragment and handing it the
 * order id and email taken from the link's two path segments. When the fragment can show a dialog
 * right away it is prompted directly; otherwise the values are stored on the fragment. A launch
 * with no data, or with a link that matches neither form, sends the user up to the parent
 * activity. navigateUp rebuilds the parent chain as a new task when the system says the task must
 * be recreated. A saved-state flag stops a recreated activity from handling the link again or
 * leaving.
 */
package com.albetia.smarttruckroute4;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.albetia.smartbusroute4.R;

import app.billing.ScrollingActivity;
import app.ui.AccountFragment;
import app.route.map.MapUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivationActivity extends ScrollingActivity {
    // Navigates to the parent activity, rebuilding the back stack when the task must be recreated.
    public final void navigateUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent != null) {
            // When a new task is needed, the ancestors are gathered by walking each activity's
            // declared parent metadata, and the up intent is appended after them.
            if (shouldUpRecreateTask(upIntent)) {
                ArrayList<Intent> parentIntents = new ArrayList<>();
                ComponentName currentActivity = upIntent.getComponent();
                if (currentActivity == null) {
                    currentActivity = upIntent.resolveActivity(getPackageManager());
                }
                if (currentActivity != null) {
                    int insertAt = parentIntents.size();
                    try {
                        Intent parent = NavUtils.getParentActivityIntent(this, currentActivity);
                        while (parent != null) {
                            // insertAt is fixed before the loop, so each further ancestor goes in
                            // front of the one before it. For an up target U with parent P and
                            // grandparent G, the list becomes G, P, and then G, P, U once the up
                            // intent is added.
                            parentIntents.add(insertAt, parent);
                            parent = NavUtils.getParentActivityIntent(this, parent.getComponent());
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // A bad component name in the parent metadata is logged and rethrown as an
                        // unchecked exception, so up navigation fails rather than starting a
                        // partial stack.
                        Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
                        throw new IllegalArgumentException(e);
                    }
                }
                parentIntents.add(upIntent);
                if (!parentIntents.isEmpty()) {
                    Intent[] intents = (Intent[]) parentIntents.toArray(new Intent[parentIntents.size()]);
                    // Only the first intent, the root of the rebuilt stack, is copied and given
                    // the extra launch flags. startActivities then launches the array in order,
                    // with the last intent on top.
                    intents[0] = new Intent(intents[0]).addFlags(268484608);
                    startActivities(intents, null);
                    return;
                }
                throw new IllegalStateException("No intents added to TaskStackBuilder; cannot startActivities");
            }
            // When the current task can be reused, the platform navigates up within it.
            navigateUpTo(upIntent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back runs the default handling first and then also navigates up to the parent.
        navigateUp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.template_fragment);
        // The fragment is created only on a first launch. After recreation the restored instance
        // is reused.
        if (f == null) {
            f = AccountFragment.newInstance(null);
            FragmentTransaction backStackRecord = fm.beginTransaction();
            backStackRecord.add(R.id.template_fragment, f);
            backStackRecord.commit();
        }
        // A recreated activity returns here, so it neither handles the link again nor navigates
        // away. The flag is written in onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.getBoolean("SAVED_DO_NOT_FINISH", false)) {
            return;
        }
        Uri data = getIntent().getData();
        if (data != null) {
            if ("smarttruckroute.activation".equals(data.getScheme()) && "activate".equals(data.getHost())) {
                List<String> path = data.getPathSegments();
                // Only links with exactly two path segments are used, the first as the order id
                // and the second as the email. For example, segments 42 and box give order id 42
                // and email box.
                if (path.size() == 2) {
                    String orderId = path.get(0);
                    String email = path.get(1);
                    if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(email)) {
                        // Pending transactions are run so the fragment added above is attached
                        // before it is cast and asked for its activity and dialog state.
                        fm.executePendingTransactions();
                        AccountFragment accountFragment = (AccountFragment) f;
                        // If the activity is finished or another dialog is open, the values are
                        // stored in the fragment's fields instead of prompting now.
                        if (!MapUtils.isActivityFinished(accountFragment.getActivity()) && accountFragment.activeDialog == null) {
                            accountFragment.promptActivation(email, orderId);
                        } else {
                            accountFragment.activateEmail = email;
                            accountFragment.activateOrderId = orderId;
                        }
                    }
                }
                // Clearing the data keeps the same link from being handled again if this intent is
                // read later. The method then returns without navigating up.
                getIntent().setData(null);
                return;
            }
            if ("smarttruckroute.reactivation".equals(data.getScheme()) && "reactivate".equals(data.getHost())) {
                List<String> path2 = data.getPathSegments();
                if (path2.size() == 2) {
                    String orderId2 = path2.get(0);
                    String email2 = path2.get(1);
                    if (!TextUtils.isEmpty(orderId2) && !TextUtils.isEmpty(email2)) {
                        fm.executePendingTransactions();
                        AccountFragment accountFragment = (AccountFragment) f;
                        // Unlike activation, the reactivation values are stored on the fragment
                        // every time, and the dialog is shown only when nothing blocks it.
                        accountFragment.restoreEmail = email2;
                        accountFragment.restoreOrderId = orderId2;
                        if (!MapUtils.isActivityFinished(accountFragment.getActivity()) && accountFragment.activeDialog == null) {
                            accountFragment.showRestoreEmailDialog();
                        }
                    }
                }
                getIntent().setData(null);
                return;
            }
        }
        // A launch without a matching link leaves at once for the parent activity.
        navigateUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Marks that state was saved, which onCreate reads to skip link handling and up navigation
        // after recreation.
        bundle.putBoolean("SAVED_DO_NOT_FINISH", true);
    }
}
