/*
 * Shows the user's account status and drives three flows: buying a plan through Google Play
 * Billing, restoring an account by phone or by email and order id, and activating a pending order.
 * Work runs in AccountJobIntentService, and its results come back as local broadcasts to
 * accountReceiver, which branches on the extra each intent carries. An account result fills the
 * status views and connects billing. The purchase chain runs showPlans, then onSkuDetailsResponse,
 * then onPurchasesResponse or onSuccess, then enqueueSubscribe, and finally a subscribe result
 * that consumes the purchase. progressDialog, activeDialog and the pending restore and activation
 * strings are shared by every path and survive recreation through onSaveInstanceState and
 * onActivityCreated.
 */
package app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.IntentFactory;
import app.billing.BillingSetupHandler;
import app.billing.BillingWrapper;
import app.billing.SkuDetailsHandler;
import app.billing.WebPageFragment;
import app.lookup.DoubleEditTextDialogHelper;
import app.lookup.IndeterminateProgressDialog;
import app.teltavex.AccountInfo;
import app.teltavex.RouteRepository;
import app.teltavex.RouteSummary;
import app.road.ref.ColumnChecker;
import app.route.map.MapUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Acts as listener for three sources: the embedded WebPageFragment, the purchase and restore
 * buttons, and the billing wrapper. The receiver assigns itself to billingHelper.listener, so
 * billing callbacks land here.
 */
public class AccountFragment extends Fragment implements WebPageFragment.Listener,
        View.OnClickListener, BillingWrapper.BillingListener {

    public static final int defaultResultCode = Activity.RESULT_CANCELED;

    /**
     * Set at the start of promptActivation so a second call returns early instead of stacking
     * another activation dialog.
     */
    public boolean activating;
    public TextView emailText;
    public TextView expireText;
    /**
     * Set by both restore dialogs, and restoringPhone by the phone dialog only. Each dialog
     * returns early while its flag is set. Both flags are saved in onSaveInstanceState so
     * onActivityCreated can tell which dialog was open.
     */
    public boolean restoring;
    public boolean restoringPhone;
    public TextView orderText;
    public Button purchaseButton;
    /**
     * Updated on every keystroke by the TextWatchers in the restore dialogs. After an account
     * result, a non-null value makes the receiver reopen the matching restore dialog.
     */
    public String restoreEmail, restoreOrderId, restorePhone;
    /**
     * A pending activation. The receiver reopens the activation prompt only when both values are
     * non-empty.
     */
    public String activateEmail, activateOrderId;
    /**
     * The dialog shown most recently on any path. onDestroy dismisses it so it does not outlive
     * the fragment's window.
     */
    public DialogInterface activeDialog;
    /**
     * The one progress dialog shared by every flow. Each path that shows a new one first dismisses
     * the old one, and each path that ends a wait dismisses it and sets the field back to null.
     */
    public IndeterminateProgressDialog progressDialog;
    /**
     * The SKU waiting for the result of request code 4098. onActivityResult reads it and then
     * clears it, whatever the result code.
     */
    public BillingWrapper.SkuDetailsData skuDetails;
    /**
     * The SKU list returned by the service, held while billing is not ready. showPlans stores it,
     * onSaveInstanceState persists it, and onSuccess or onActivityCreated replays it once billing
     * is ready.
     */
    public RouteSummary productSkus;
    public ScrollView scrollView;
    public TextView serialText;
    /**
     * Filled from MapUtils.getFormattedCode in onCreateView and shown in bold by setAccountInfo.
     */
    public String serialNumber;
    public TextView statusText;

    /**
     * One wrapper per fragment instance. The receiver builds its billingClient lazily, and
     * onDestroy ends the connection and nulls the client.
     */
    public final BillingWrapper billingHelper;
    /**
     * Starts with both restore guards and the activation guard cleared. The broadcast receiver is
     * built here, so it can reach fields through AccountFragment.this.
     */
    public AccountFragment() {
        activating = false;
        restoring = false;
        restoringPhone = false;
        billingHelper = new BillingWrapper();
        accountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every branch builds dialogs or toasts, so broadcasts that arrive after the
                // activity is finishing are dropped.
                final FragmentActivity activity = getActivity();
                if (MapUtils.isActivityFinished(activity)) {
                    return;
                }
                if ("com.albetia.smartbusroute4.services.broadcast.account_intent_service".equals(intent.getAction())) {
                    // Paths that start service work lock orientation, and any result from the
                    // service ends that wait, so orientation is unlocked here first.
                    MapUtils.setOrientationLocked(activity, false);
                    // A product SKU result keeps the progress dialog, because showPlans reuses it
                    // for the SKU details query by changing its message. Every other result ends
                    // the wait and dismisses it.
                    if (!intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_product_skus_result") && (progressDialog != null)) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_account_result")) {
                        // The account result is also the point where billing is connected, so the
                        // purchase button can only be enabled after the account has loaded.
                        AccountFragment.this.setAccountInfo((AccountInfo) intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_account_result"));
                        // connect to the billing service, or report the state of an existing connection
                        final BillingWrapper helper = billingHelper;
                        helper.listener = AccountFragment.this;
                        final BillingClient client = helper.billingClient;
                        // With no client yet, a new one is built with pending purchases enabled
                        // and the wrapper as purchase listener. startConnection then reports the
                        // setup outcome to BillingSetupHandler.
                        if (client == null) {
                            if (context == null) {
                                throw new IllegalArgumentException("Please provide a valid Context.");
                            }
                            final BillingClient clientImpl = BillingClient.newBuilder(context).enablePendingPurchases().setListener(helper).build();
                            helper.billingClient = clientImpl;
                            final BillingSetupHandler setupListener = new BillingSetupHandler(helper);
                            clientImpl.startConnection(setupListener);
                        } else if (client.isReady()) {
                            helper.listener.onSuccess();
                        } else {
                            // A client that exists but is not ready is still connecting. Code -4
                            // is one that onFailure ignores, so this shows no toast.
                            helper.listener.onFailure(new BillingWrapper.BillingException("CONNECT PENDING", -4));
                        }
                        // Pending dialogs reopen in a fixed order: activation first, then phone
                        // restore, then email restore. For example, if the screen rotated while an
                        // empty phone dialog was open, onActivityCreated set restorePhone to "",
                        // which is non-null, so the phone dialog comes back.
                        if (!TextUtils.isEmpty(activateEmail) && !TextUtils.isEmpty(activateOrderId)) {
                            promptActivation(activateEmail, activateOrderId);
                        } else if (restorePhone != null) {
                            showRestorePhoneDialog();
                        } else if ((restoreEmail != null) || (restoreOrderId != null)) {
                            showRestoreEmailDialog();
                        }
                    } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_activate_result")) {
                        // A missing extra reads as -1 and lands in the default branch, the failure
                        // dialog with a contact button.
                        final int err = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_activate_result", -1);
                        final FragmentActivity parent = getActivity();
                        if (MapUtils.isActivityFinished(parent)) {
                            return;
                        }
                        // 0 is success, and it re-queues a get-account request so the status views
                        // refresh with the activated account. 2 and 4 share the error message.
                        // Every other code shows the failure message with a contact button.
                        switch (err) {
                            case 0:
                                AccountJobIntentService.enqueueGetAccount(parent);
                                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(parent);
                                alertBuilder.setMessage(R.string.pref_account_activate_success);
                                alertBuilder.setNegativeButton(android.R.string.ok, ActivateSuccessOkListener.INSTANCE);
                                alertBuilder.setOnCancelListener(new ClearOnCancelListener(AccountFragment.this));
                                final AlertDialog alertDialog = alertBuilder.create();
                                alertDialog.show();
                                activeDialog = alertDialog;
                                break;
                            case 2:
                            case 4:
                                final AlertDialog.Builder alertBuilder2 = IntentFactory.createAlertBuilder(parent, R.string.warning_subscribe_error);
                                alertBuilder2.setNegativeButton(android.R.string.ok, CancelDialogListener2.INSTANCE);
                                alertBuilder2.setOnCancelListener(new ClearPendingDialogListener(AccountFragment.this));
                                final AlertDialog alertDialog2 = alertBuilder2.create();
                                alertDialog2.show();
                                activeDialog = alertDialog2;
                                break;
                            default:
                                final AlertDialog.Builder alertBuilder3 = IntentFactory.createAlertBuilder(parent, R.string.warning_subscribe_failed);
                                alertBuilder3.setPositiveButton(R.string.pref_contact_title, new ShowSupportDialogListener(AccountFragment.this));
                                alertBuilder3.setNegativeButton(android.R.string.cancel, DismissDialogOnClickListener.instance);
                                alertBuilder3.setOnCancelListener(new ClearDialogCancelListener(AccountFragment.this));
                                final AlertDialog alertDialog3 = alertBuilder3.create();
                                alertDialog3.show();
                                activeDialog = alertDialog3;
                                break;
                        }
                    } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_restore_result")) {
                        // A missing result reads as -1, which falls to the generic error message
                        // with a help button.
                        final int result = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_restore_result", -1);
                        final boolean wasFromPhone = intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_was_from_phone", false);
                        final FragmentActivity parent = getActivity();
                        boolean success = false, includeHelp = false;
                        int messageId;
                        if (MapUtils.isActivityFinished(parent)) {
                            return;
                        }
                        // Maps the restore result to a message. includeHelp adds a help button
                        // that opens the website. Only 0 counts as success; every other code gets
                        // a retry button instead of OK.
                        switch (result) {
                            case 0:
                                messageId = R.string.pref_account_restore_result_success;
                                success = true;
                                break;
                            case -3:
                                messageId = R.string.pref_account_restore_result_not_found;
                                includeHelp = true;
                                break;
                            case -4:
                                messageId = R.string.pref_account_restore_result_expired;
                                includeHelp = true;
                                break;
                            case -5:
                                messageId = R.string.pref_account_restore_result_same;
                                break;
                            case -6:
                                messageId = R.string.pref_account_restore_result_already_active;
                                break;
                            case -7:
                                includeHelp = true;
                                messageId = R.string.pref_account_restore_result_multiple_account;
                                break;
                            case 2:
                            case 4:
                                messageId = R.string.pref_account_restore_result_server_error;
                                includeHelp = true;
                                break;
                            default:
                                messageId = R.string.pref_account_restore_result_error;
                                includeHelp = true;
                                break;
                        }
                        // The dialog can neither be cancelled nor closed by an outside touch, so
                        // the user must pick one of its buttons. The retry listener is given
                        // wasFromPhone so it knows which restore path produced this result.
                        final AlertDialog.Builder alertBuilder = IntentFactory.createAlertBuilderWithTitle(parent, messageId);
                        alertBuilder.setCancelable(false);
                        alertBuilder.setNegativeButton(android.R.string.cancel, null);
                        if (success) {
                            alertBuilder.setPositiveButton(android.R.string.ok, new AccountSyncClickListener(AccountFragment.this));
                        } else {
                            alertBuilder.setPositiveButton(R.string.action_retry, new ConfirmClickListener(AccountFragment.this, wasFromPhone));
                        }
                        if (includeHelp) {
                            alertBuilder.setNeutralButton(R.string.action_help, new WebsiteLinkClickListener(AccountFragment.this));
                        }
                        final AlertDialog alertDialog = alertBuilder.create();
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                        activeDialog = alertDialog;
                    } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_product_skus_result")) {
                        // showPlans takes over the progress dialog that the code above kept open
                        // for this case.
                        AccountFragment.this.showPlans((RouteSummary) intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_product_skus_result"));
                    } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_subscribe_result")) {
                        // A missing result reads as 1, which goes to the default failure dialog.
                        final int result = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_subscribe_result", 1);
                        final BillingWrapper.PurchaseData purchaseData =
                                (BillingWrapper.PurchaseData) intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_subscribe_purchase_data");
                        final FragmentActivity parent = getActivity();
                        if (MapUtils.isActivityFinished(parent)) {
                            return;
                        }
                        // Case 0 shows the success dialog and then deliberately falls into case
                        // -6, so both codes consume the purchase token. For -6 the consume happens
                        // with no dialog.
                        switch (result) {
                            case 0:
                                final AlertDialog.Builder alertBuilder = IntentFactory.createAlertBuilder(parent,
                                        R.string.pref_account_activate_success);
                                alertBuilder.setNegativeButton(android.R.string.ok, SubscribeSuccessOkListener.INSTANCE);
                                alertBuilder.setOnCancelListener(new AccountCancelListener(AccountFragment.this));
                                final AlertDialog alertDialog = alertBuilder.create();
                                alertDialog.show();
                                activeDialog = alertDialog;
                                // falls through to consume the purchase
                            case -6:
                                // The consume is skipped when there is no purchase data or billing
                                // is not connected. A null token throws here, because
                                // ConsumeParams needs one.
                                if (purchaseData != null) {
                                    final BillingWrapper helper = billingHelper;
                                    final String token = purchaseData.purchaseToken;
                                    if (helper.isReady()) {
                                        final BillingClient client = helper.billingClient;
                                        if (token == null) {
                                            throw new IllegalArgumentException("Purchase token must be set");
                                        }
                                        final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
                                        // The wrapper is passed as the consume listener, so the
                                        // consume outcome goes to it.
                                        client.consumeAsync(consumeParams, helper);
                                    }
                                }
                                break;
                            // 2 and 4 share the error message, as in the activation switch.
                            case 2:
                            case 4:
                                final AlertDialog.Builder alertBuilder3 = IntentFactory.createAlertBuilder(parent, R.string.warning_subscribe_error);
                                alertBuilder3.setNegativeButton(android.R.string.ok, SubscribeErrorOkListener.INSTANCE);
                                alertBuilder3.setOnCancelListener(new SubscribeErrorCancelListener(AccountFragment.this));
                                final AlertDialog alertDialog3 = alertBuilder3.create();
                                alertDialog3.show();
                                activeDialog = alertDialog3;
                                break;
                            default:
                                final AlertDialog.Builder alertBuilder2 = IntentFactory.createAlertBuilder(parent, R.string.warning_subscribe_failed);
                                alertBuilder2.setPositiveButton(R.string.pref_contact_title, new SupportDialogListener(AccountFragment.this));
                                alertBuilder2.setNegativeButton(android.R.string.cancel, CancelDialogClickListener.INSTANCE);
                                alertBuilder2.setOnCancelListener(new ResetCancelListener2(AccountFragment.this));
                                final AlertDialog alertDialog2 = alertBuilder2.create();
                                alertDialog2.show();
                                activeDialog = alertDialog2;
                                break;
                        }
                    }
                }
            }
        };
    }

    public final BroadcastReceiver accountReceiver;

    /**
     * Turns a billing exception into text by its response code. Codes -4 and -1 return the
     * exception's own message; for example, showPlans builds BillingException(-1) when billing is
     * not ready and shows its message. Codes 0 to 8 map to string resources, and any other code
     * gives an empty string. onSkuDetailsResponse skips an empty message, but the other callers
     * show it as is.
     */
    public static String billingErrorMessage(final Context context, final BillingWrapper.BillingException e) {
        switch (e.responseCode) {
            default:
                return "";
            case -4:
            case -1:
                return e.getMessage();
            case 0:
                return context.getString(R.string.error_in_app_billing_0);
            case 1:
                return context.getString(R.string.error_in_app_billing_1);
            case 2:
                return context.getString(R.string.error_in_app_billing_2);
            case 3:
                return context.getString(R.string.error_in_app_billing_3);
            case 4:
                return context.getString(R.string.error_in_app_billing_4);
            case 5:
                return context.getString(R.string.error_in_app_billing_5);
            case 6:
                return context.getString(R.string.error_in_app_billing_6);
            case 7:
                return context.getString(R.string.error_in_app_billing_7);
            case 8:
                return context.getString(R.string.error_in_app_billing_8);
        }
    }

    /**
     * Arguments are optional. onSuccess reads a boolean show_plans key from them to open the plan
     * list automatically once billing connects.
     */
    @NonNull
    public static AccountFragment newInstance(@Nullable final Bundle args) {
        final AccountFragment fragment = new AccountFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onFailure(final BillingWrapper.BillingException e) {
        if (-4 != e.responseCode) {
            final FragmentActivity activity = getActivity();
            if (MapUtils.isActivityFinished(activity)) {
                return;
            }
            Toast.makeText(activity, billingErrorMessage(activity, e), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDisconnected() {
        if (purchaseButton != null) {
            purchaseButton.setEnabled(false);
        }
    }

    @Override
    public void onPurchasesResponse(final int responseCode, final List<BillingWrapper.PurchaseData> purchases) {
        final FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }
        if ((0 == responseCode) && (purchases != null) && (purchases.size() > 0)) {
            final ArrayList<BillingWrapper.PurchaseData> toAcknowledge = new ArrayList<>();
            for (final Iterator<BillingWrapper.PurchaseData> purchaseIt = purchases.iterator(); purchaseIt.hasNext(); ) {
                final BillingWrapper.PurchaseData purchase = purchaseIt.next();
                if (1 == purchase.purchaseState) {
                    if (!purchase.acknowledged) {
                        billingHelper.consumePurchase(purchase.purchaseToken);
                    }
                    toAcknowledge.add(purchase);
                }
            }
            // Nothing is sent when no purchase is in state 1. Otherwise orientation stays locked
            // and the progress dialog stays up until the subscribe result broadcast arrives.
            if (toAcknowledge.size() > 0) {
                MapUtils.setOrientationLocked(activity, true);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = IndeterminateProgressDialog.show(activity, null,
                        getString(R.string.pref_account_activating), true, new ProgressCancelListener(this));
                AccountJobIntentService.enqueueSubscribe(activity, toAcknowledge);
            }
        } else if (1 == responseCode) {
            Toast.makeText(activity, "Purchase was canceled", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, String.format(Locale.US, "There was an error (%d)", responseCode), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onErrorCode(final int responseCode) {
        final FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }
        if ((0 != responseCode) && (1 != responseCode)) {
            Toast.makeText(activity, String.format(Locale.US, "There was an error (%d) acknowledging the purchase.", responseCode),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSkuDetailsResponse(@Nullable final List<BillingWrapper.SkuDetailsData> result, final BillingWrapper.BillingException e) {
        MapUtils.setOrientationLocked(getActivity(), false);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        final FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }
        if (result != null) {
            if (result.size() > 0) {
                final SkuAdapter arrayAdapter =
                        new SkuAdapter(activity, R.layout.adapter_sku_result, result);
                final AlertDialog.Builder builder = IntentFactory.createAlertBuilderWithTitle(activity, R.string.warning_choose_sku);
                // The click listener gets the adapter so it can look up the SKU at the chosen
                // position.
                builder.setAdapter(arrayAdapter, new AccountPickerClickListener(AccountFragment.this, arrayAdapter));
                builder.setNegativeButton(android.R.string.cancel, CancelDialogClickListenerDefault.INSTANCE);
                builder.setOnCancelListener(new FragmentCancelListener(AccountFragment.this));
                final AlertDialog alertDialog = builder.create();
                // Setting the divider to null removes the dividers between rows. The list view
                // exists once create() has run, so this is done before show().
                alertDialog.getListView().setDivider(null);
                alertDialog.show();
                activeDialog = alertDialog;
            } else {
                final AlertDialog.Builder alertBuilder =
                        IntentFactory.createAlertBuilder(activity, R.string.warning_no_sku);
                alertBuilder.setNegativeButton(android.R.string.ok, CancelDialogClickListenerAlt.INSTANCE);
                alertBuilder.setOnCancelListener(new NoSkuDismissListener(AccountFragment.this));
                final AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
                activeDialog = alertDialog;
            }
        } else if (e != null) {
            final String msg = billingErrorMessage(activity, e);
            if (!TextUtils.isEmpty(msg)) {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSuccess() {
        final FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }
        if (purchaseButton != null) {
            purchaseButton.setEnabled(true);
            final Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey("com.albetia.smartbusroute4.accountfragment.extra.show_plans")) {
                    if (args.getBoolean("com.albetia.smartbusroute4.accountfragment.extra.show_plans", false)) {
                        // The flag is turned off before the click so the arguments, which persist
                        // with the fragment, do not reopen the plans after the fragment is
                        // recreated.
                        args.putBoolean("com.albetia.smartbusroute4.accountfragment.extra.show_plans", false);
                        purchaseButton.performClick();
                    }
                }
            }
        }
        if (billingHelper.isReady()) {
            if (productSkus != null) {
                // The field is cleared before the call, and showPlans stores the list again when
                // it goes ahead with the query, so a rotation during the query can still replay
                // it.
                final RouteSummary p = productSkus;
                productSkus = null;
                showPlans(p);
            } else {
                try {
                    // The same state-1 filtering as onPurchasesResponse, applied to the purchases
                    // billing already knows about. A BillingException from queryPurchases is
                    // caught below and shown as a toast.
                    final List<BillingWrapper.PurchaseData> purchases = billingHelper.queryPurchases("inapp");
                    final ArrayList<BillingWrapper.PurchaseData> toAcknowledge = new ArrayList<>();
                    for (final Iterator<BillingWrapper.PurchaseData> purchaseIt = purchases.iterator(); purchaseIt.hasNext(); ) {
                        final BillingWrapper.PurchaseData purchase = purchaseIt.next();
                        if (1 == purchase.purchaseState) {
                            if (!purchase.acknowledged) {
                                billingHelper.consumePurchase(purchase.purchaseToken);
                            }
                            toAcknowledge.add(purchase);
                        }
                    }
                    if (toAcknowledge.size() > 0) {
                        MapUtils.setOrientationLocked(activity, true);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        progressDialog = IndeterminateProgressDialog.show(activity, null,
                                getString(R.string.pref_account_activating), true, new DismissCancelListener(this));
                        AccountJobIntentService.enqueueSubscribe(activity, toAcknowledge);
                    }
                } catch (final BillingWrapper.BillingException e) {
                    Toast.makeText(activity, billingErrorMessage(activity, e), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onConsumeResponse(final int responseCode, final String purchaseToken) {
        final FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }
        if ((0 != responseCode) && (1 != responseCode)) {
            Toast.makeText(activity, String.format(Locale.US, "There was an error (%d) consuming the purchase.", responseCode),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The email and order id are kept in fields before the dialog is shown, so onSaveInstanceState
     * can persist them and the receiver can reopen this prompt after the account reloads.
     */
    public final void promptActivation(final String email, final String orderId) {
        if (activating) {
            return;
        }
        activating = true;
        final FragmentActivity parent = getActivity();
        // The guard is already set at this point, so a finishing activity leaves activating true.
        if (MapUtils.isActivityFinished(parent)) {
            return;
        }
        activateEmail = email;
        activateOrderId = orderId;
        final AlertDialog.Builder alertBuilder = IntentFactory.createAlertBuilderWithTitle(parent, R.string.pref_account_activate_title);
        // Both values are formatted into the message resource, so the user sees exactly which
        // email and order will be activated.
        final String message = parent.getString(R.string.pref_account_activate_message, email, orderId);
        alertBuilder.setMessage(message);
        alertBuilder.setNegativeButton(android.R.string.cancel, DismissDialogListener2.INSTANCE);
        alertBuilder.setPositiveButton(R.string.pref_account_activate_positive_button, new ActivateAccountListener(AccountFragment.this));
        alertBuilder.setOnCancelListener(new ResetOnCancelListener(AccountFragment.this));
        final AlertDialog dialog = alertBuilder.create();
        // Only the buttons or the back key close the dialog. Back runs ResetOnCancelListener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        activeDialog = dialog;
    }

    /**
     * Only a summary whose routeId is 200 goes on to a billing query. Any other summary has its
     * label shown as a toast. Its tags are the SKU ids to query. An empty tag list shows the
     * message for billing code 4, and a wrapper that is not ready shows the BillingException(-1)
     * message. Every path that does not start a query dismisses the progress dialog.
     */
    public final void showPlans(final RouteSummary productSkus) {
        final Activity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }
        if (200 == productSkus.routeId) {
            // Stored so that onSaveInstanceState can persist the list while the query is in
            // flight.
            this.productSkus = productSkus;
            final List<String> skus = Collections.unmodifiableList(Arrays.asList(productSkus.tags));
            if (skus.size() > 0) {
                // The progress dialog from the purchase click is usually still showing, and only
                // its message changes. When it is gone, a new one is shown and orientation is
                // locked.
                if (progressDialog == null) {
                    MapUtils.setOrientationLocked(getActivity(), true);
                    progressDialog = IndeterminateProgressDialog.show(activity, null, getString(R.string.pref_account_retrieving_plans), true,
                            new PlansCancelListener(this));
                } else {
                    progressDialog.setMessage(getString(R.string.pref_account_retrieving_plans));
                }
                // query the in-app product details for the listed SKUs
                boolean queried = true;
                final BillingWrapper helper = billingHelper;
                if (!helper.isReady()) {
                    queried = false;
                } else {
                    final ArrayList<String> skuList = new ArrayList<>(skus);
                    final BillingClient client = helper.billingClient;
                    final SkuDetailsHandler handler = new SkuDetailsHandler(helper);
                    // The query asks for the "inapp" type and gets its answer through
                    // SkuDetailsHandler, which wraps the helper.
                    client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType("inapp").build(), handler);
                }
                // The query could not start, so the spinner must not stay up waiting for an answer
                // that will never come.
                if (!queried) {
                    final String msg = billingErrorMessage(activity, new BillingWrapper.BillingException(-1));
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.error_in_app_billing_4), Toast.LENGTH_SHORT).show();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } else {
            Toast.makeText(activity, productSkus.label, Toast.LENGTH_SHORT).show();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Shows two fields, email and order id, pre-filled from the saved values. The positive button
     * gets no click listener here. DialogShowListener receives the field helper when the dialog
     * shows, so it can handle that button while the dialog stays open. The restoring guard makes a
     * second call return early while this dialog is up.
     */
    public final void showRestoreEmailDialog() {
        if (restoring) {
            return;
        }
        final FragmentActivity parent = getActivity();
        if (MapUtils.isActivityFinished(parent)) {
            return;
        }
        restoring = true;
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(parent);
        alertBuilder.setTitle(R.string.pref_account_restore_title);
        alertBuilder.setNegativeButton(android.R.string.cancel, CancelDialogListener.INSTANCE);
        alertBuilder.setPositiveButton(R.string.pref_account_restore_positive_button, null);
        alertBuilder.setNeutralButton(R.string.pref_account_restore_neutral_button, new ForgotPasswordClickListener(AccountFragment.this));
        alertBuilder.setOnCancelListener(new ClearRouteOnCancelListener(AccountFragment.this));
        final AlertDialog dialog = alertBuilder.create();
        final DoubleEditTextDialogHelper helper = new DoubleEditTextDialogHelper(dialog);
        dialog.setOnShowListener(new DialogShowListener(AccountFragment.this, helper));
        EditText editText = helper.keyEditText;
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.setHint(R.string.pref_account_restore_email_hint);
        // The field is cleared and then appended to, so the cursor ends up after the restored
        // text.
        editText.setText(null);
        if (restoreEmail != null) {
            editText.append(restoreEmail);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // The field is mirrored on every change, so onSaveInstanceState always captures
                // what the user has typed so far.
                AccountFragment.this.restoreEmail = s.toString();
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
        editText = helper.valueEditText;
        // A visible-password variation keeps suggestions and autocorrect from altering the order
        // id while leaving it readable.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editText.setHint(R.string.pref_account_restore_order_id_hint);
        editText.setText(null);
        if (restoreOrderId != null) {
            editText.append(restoreOrderId);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                AccountFragment.this.restoreOrderId = s.toString();
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
        helper.dialog.setCanceledOnTouchOutside(false);
        helper.dialog.show();
        activeDialog = helper.dialog;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (savedInstanceState != null) {
            skuDetails = savedInstanceState.getParcelable("SAVED_SKUDETAILS");
            productSkus = savedInstanceState.getParcelable("SAVED_PRODUCTSKUS");
            if ((productSkus != null) && billingHelper.isReady()) {
                final RouteSummary p = productSkus;
                productSkus = null;
                showPlans(p);
            }
            activateEmail = savedInstanceState.getString("SAVED_ACTIVATE_EMAIL");
            activateOrderId = savedInstanceState.getString("SAVED_ACTIVATE_ORDERID");
            restoreEmail = savedInstanceState.getString("SAVED_RESTORE_EMAIL");
            restoreOrderId = savedInstanceState.getString("SAVED_RESTORE_ORDERID");
            restorePhone = savedInstanceState.getString("SAVED_RESTORE_PHONE");
            if (savedInstanceState.getBoolean("SAVED_RESTORING", false)) {
                if (savedInstanceState.getBoolean("SAVED_RESTORING_PHONE", false)) {
                    if (restorePhone == null) {
                        restorePhone = "";
                    }
                } else if ((restoreEmail == null) && (restoreOrderId == null)) {
                    restoreEmail = "";
                    restoreOrderId = "";
                }
            }
        }
        // Orientation stays locked until the account result broadcast unlocks it in the receiver.
        MapUtils.setOrientationLocked(activity, true);
        AccountJobIntentService.enqueueGetAccount(activity);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        switch (requestCode) {
            case 4098:
                if (resultCode == Activity.RESULT_OK) {
                    final FragmentActivity activity = getActivity();
                    if (!MapUtils.isActivityFinished(activity) && skuDetails != null) {
                        try {
                            final String email = data.getStringExtra("authAccount");
                            if (TextUtils.isEmpty(email)) {
                                throw new IllegalArgumentException(getString(R.string.warning_empty_account));
                            }
                            final String obfuscatedAccountId = ColumnChecker.md5Hex(email);
                            MapUtils.getAppPreferences(activity).edit().putString(obfuscatedAccountId, email).apply();
                            final String obfuscatedProfileId = RouteRepository.getInstance2().getHashedSerial("ttt");
                            billingHelper.launchBillingFlow(activity, skuDetails, obfuscatedAccountId, obfuscatedProfileId);
                        } catch (final BillingWrapper.BillingException e) {
                            Toast.makeText(activity, billingErrorMessage(activity, e), Toast.LENGTH_SHORT).show();
                        } catch (final IllegalArgumentException e) {
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                skuDetails = null;
                break;
        }
    }

    /**
     * The purchase button starts a product SKU request with a progress dialog, and its answer
     * returns to the receiver as a product SKU result. The restore button always opens the phone
     * restore dialog; the email dialog is reached only through pending state.
     */
    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        if (R.id.account_purchase == id) {
            final FragmentActivity activity = getActivity();
            if (MapUtils.isActivityFinished(activity)) {
                return;
            }
            MapUtils.setOrientationLocked(activity, true);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = IndeterminateProgressDialog.show(activity, null,
                    getString(R.string.pref_account_retrieving_plans), true, new PurchaseProgressCancelListener(this));
            // Work is queued with the application context, which outlives this activity, so the
            // request is not tied to the screen that made it.
            final Context applicationContext = activity.getApplicationContext();
            JobIntentService.enqueueWork(applicationContext, AccountJobIntentService.class, 2147477647,
                    IntentFactory.createIntent(applicationContext, AccountJobIntentService.class,
                            "com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.get_product_skus"));
        } else if (R.id.account_restore == id) {
            showRestorePhoneDialog();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_account, container, false);
        final Context context = getContext();
        if (context == null) {
            return rootView;
        }
        serialNumber = MapUtils.getFormattedCode();
        scrollView = (ScrollView) rootView.findViewById(R.id.account_scrollView);
        final FragmentManager fragmentManager = getChildFragmentManager();
        // The child fragment manager restores the web page fragment after recreation, so a new one
        // is added only when none is present.
        if (fragmentManager.findFragmentById(R.id.account_webView) == null) {
            final Bundle args = new Bundle();
            args.putString("PARAMS_URL", getString(R.string.app_website_account));
            final WebPageFragment fragment = new WebPageFragment();
            fragment.setArguments(args);
            fragment.listener = this;
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.account_webView, fragment, null);
            transaction.commit();
        }
        // listen for account results
        final IntentFilter filter = IntentFactory.createFilter("com.albetia.smartbusroute4.services.broadcast.account_intent_service");
        LocalBroadcastManager.getInstance(context).registerReceiver(accountReceiver, filter);
        serialText = (TextView) rootView.findViewById(R.id.account_serial);
        serialText.setText(null);
        statusText = (TextView) rootView.findViewById(R.id.account_status);
        statusText.setText(null);
        emailText = (TextView) rootView.findViewById(R.id.account_email);
        emailText.setText(null);
        orderText = (TextView) rootView.findViewById(R.id.account_order);
        orderText.setText(null);
        expireText = (TextView) rootView.findViewById(R.id.account_expire);
        expireText.setText(null);
        purchaseButton = (Button) rootView.findViewById(R.id.account_purchase);
        purchaseButton.setOnClickListener(this);
        // The button is enabled here only when billing is already connected. Otherwise onSuccess
        // enables it later.
        if (billingHelper.isReady()) {
            purchaseButton.setEnabled(true);
        }
        final Button restoreButton = (Button) rootView.findViewById(R.id.account_restore);
        restoreButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingHelper.isReady()) {
            // end the billing connection
            final BillingWrapper helper = billingHelper;
            final BillingClient client = helper.billingClient;
            if (client != null) {
                helper.listener = helper.noOpListener;
                client.endConnection();
                helper.billingClient = null;
            }
        }
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        final Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(accountReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (productSkus != null) {
            outState.putParcelable("SAVED_PRODUCTSKUS", productSkus);
        }
        if (skuDetails != null) {
            outState.putParcelable("SAVED_SKUDETAILS", skuDetails);
        }
        if (!TextUtils.isEmpty(activateEmail)) {
            outState.putString("SAVED_ACTIVATE_EMAIL", activateEmail);
        }
        if (!TextUtils.isEmpty(activateOrderId)) {
            outState.putString("SAVED_ACTIVATE_ORDERID", activateOrderId);
        }
        outState.putBoolean("SAVED_RESTORING", restoring);
        outState.putBoolean("SAVED_RESTORING_PHONE", restoringPhone);
        if (!TextUtils.isEmpty(restoreEmail)) {
            outState.putString("SAVED_RESTORE_EMAIL", restoreEmail);
        }
        if (!TextUtils.isEmpty(restoreOrderId)) {
            outState.putString("SAVED_RESTORE_ORDERID", restoreOrderId);
        }
        if (!TextUtils.isEmpty(restorePhone)) {
            outState.putString("SAVED_RESTORE_PHONE", restorePhone);
        }
    }

    /**
     * Shows a single phone-number field, with the dialog helper's second field hidden. Both
     * restoring flags are set, so neither restore dialog can open on top of it. As in the email
     * dialog, ConfirmDialogShowListener gets the helper when the dialog shows, because the
     * positive button has no listener of its own.
     */
    public final void showRestorePhoneDialog() {
        if (restoring || restoringPhone) {
            return;
        }
        final FragmentActivity parent = getActivity();
        if (MapUtils.isActivityFinished(parent)) {
            return;
        }
        restoring = true;
        restoringPhone = true;
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(parent);
        alertBuilder.setTitle(R.string.pref_account_restore_title);
        alertBuilder.setNegativeButton(android.R.string.cancel, RestorePhoneCancelClickListener.INSTANCE);
        alertBuilder.setPositiveButton(R.string.pref_account_restore_positive_button, null);
        alertBuilder.setNeutralButton(R.string.pref_account_restore_neutral_button2, new ResetDialogClickListener(AccountFragment.this));
        alertBuilder.setOnCancelListener(new ResetCancelListener(AccountFragment.this));
        final AlertDialog dialog = alertBuilder.create();
        final DoubleEditTextDialogHelper helper = new DoubleEditTextDialogHelper(dialog);
        dialog.setOnShowListener(new ConfirmDialogShowListener(AccountFragment.this, helper));
        EditText editText = helper.keyEditText;
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setHint(R.string.pref_account_restore_phone_hint);
        editText.setText(null);
        if (restorePhone != null) {
            editText.append(restorePhone);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                AccountFragment.this.restorePhone = s.toString();
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
        editText = helper.valueEditText;
        // The second field is cleared and hidden rather than removed, so the shared two-field
        // helper can be reused for this one-value dialog.
        editText.setText(null);
        editText.setVisibility(View.GONE);
        helper.dialog.setCanceledOnTouchOutside(false);
        helper.dialog.show();
        activeDialog = helper.dialog;
    }

    /**
     * Fills the status views from the service result, and a null result changes nothing. Status 0
     * is none, 3 is trial, 1 is active, 2 is expired and 4 is an expired trial. Status -1 puts the
     * error code and message into the email and order views and leaves the purchase button label
     * unchanged. Any other status updates only the serial line. Only status 1 labels the button as
     * extend.
     */
    private void setAccountInfo(@Nullable final AccountInfo result) {
        if (result == null) {
            return;
        }
        final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        serialText.setText(MapUtils.highlightText(getString(R.string.pref_account_serial, serialNumber), serialNumber, boldSpan));
        switch (result.status) {
            case 0:
                statusText.setText(MapUtils.highlightText(getString(R.string.pref_account_status,
                        getString(R.string.pref_account_status_none)), getString(R.string.pref_account_status_none), boldSpan));
                emailText.setText(null);
                emailText.setVisibility(View.GONE);
                orderText.setText(null);
                orderText.setVisibility(View.GONE);
                expireText.setText(null);
                expireText.setVisibility(View.GONE);
                purchaseButton.setText(R.string.pref_account_purchase);
                break;
            case -1:
                statusText.setText(R.string.pref_account_error);
                emailText.setText(getString(R.string.pref_account_error_code, result.errorCode));
                emailText.setVisibility(View.VISIBLE);
                orderText.setText(getString(R.string.pref_account_error_msg, result.errorMessage));
                orderText.setVisibility(View.VISIBLE);
                expireText.setText(null);
                expireText.setVisibility(View.GONE);
                break;
            case 3:
                statusText.setText(MapUtils.highlightText(getString(R.string.pref_account_status,
                        "Trial"), "Trial", boldSpan));
                emailText.setText(null);
                emailText.setVisibility(View.GONE);
                orderText.setText(null);
                orderText.setVisibility(View.GONE);
                final String expirationDate = MapUtils.formatDate(result.expiration);
                final String expirationTime = MapUtils.formatTime(result.expiration);
                try {
                    // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form and throws
                    // IllegalArgumentException otherwise. The catch below then falls back to the
                    // plain "expires on" text.
                    final Timestamp ts = Timestamp.valueOf(result.expiration);
                    final long expire = ts.getTime() - System.currentTimeMillis();
                    if (expire > 0) {
                        // Whole days are truncated. For example, 36 hours left gives 1 day, which
                        // uses the plural form, and 20 hours gives 0, which uses the "expires
                        // today" text. A time already past, or exactly now, shows "expires on".
                        final int days = Long.valueOf(expire / DateUtils.DAY_IN_MILLIS).intValue();
                        if (days == 0) {
                            expireText.setText(MapUtils.highlightAllText(getString(R.string.pref_account_expires_today,
                                    expirationTime, expirationDate), new String[]{expirationTime, expirationDate}, boldSpan));
                        } else {
                            expireText.setText(MapUtils.highlightAllText(getResources().getQuantityString(R.plurals.pref_account_expires_in,
                                    days, days, expirationTime, expirationDate), new String[]{expirationTime, expirationDate}, boldSpan));
                        }
                    } else {
                        expireText.setText(MapUtils.highlightAllText(getString(R.string.pref_account_expires_on,
                                expirationTime, expirationDate), new String[]{expirationTime, expirationDate}, boldSpan));
                    }
                } catch (final IllegalArgumentException e) {
                    expireText.setText(MapUtils.highlightAllText(getString(R.string.pref_account_expires_on,
                            expirationTime, expirationDate), new String[]{expirationTime, expirationDate}, boldSpan));
                }
                expireText.setVisibility(View.VISIBLE);
                purchaseButton.setText(R.string.pref_account_purchase);
                break;
            case 1:
                statusText.setText(MapUtils.highlightText(getString(R.string.pref_account_status,
                        getString(R.string.pref_account_status_active)), getString(R.string.pref_account_status_active), boldSpan,
                        new ForegroundColorSpan(0xff009f00)));
                emailText.setText(MapUtils.highlightText(getString(R.string.pref_account_email, result.email),
                        result.email, boldSpan));
                emailText.setVisibility(View.VISIBLE);
                orderText.setText(MapUtils.highlightText(getString(R.string.pref_account_order, result.orderId),
                        result.orderId, boldSpan));
                orderText.setVisibility(View.VISIBLE);
                final String exprDate = MapUtils.formatDate(result.expiration);
                final String exprTime = MapUtils.formatTime(result.expiration);
                try {
                    final Timestamp ts = Timestamp.valueOf(result.expiration);
                    final long expire = ts.getTime() - System.currentTimeMillis();
                    if (expire > 0) {
                        // Same truncation as the trial case: under 24 hours remaining counts as
                        // today.
                        final int days = Long.valueOf(expire / DateUtils.DAY_IN_MILLIS).intValue();
                        if (days == 0) {
                            expireText.setText(MapUtils.highlightAllText(getString(R.string.pref_account_expires_today,
                                    exprTime, exprDate), new String[]{exprTime, exprDate}, boldSpan));
                        } else {
                            expireText.setText(MapUtils.highlightAllText(getResources().getQuantityString(R.plurals.pref_account_expires_in,
                                    days, days, exprTime, exprDate), new String[]{exprTime, exprDate}, boldSpan));
                        }
                    } else {
                        expireText.setText(MapUtils.highlightAllText(getString(R.string.pref_account_expires_on,
                                exprTime, exprDate), new String[]{exprTime, exprDate}, boldSpan));
                    }
                } catch (final IllegalArgumentException e) {
                    expireText.setText(MapUtils.highlightAllText(getString(R.string.pref_account_expires_on,
                            exprTime, exprDate), new String[]{exprTime, exprDate}, boldSpan));
                }
                expireText.setVisibility(View.VISIBLE);
                purchaseButton.setText(R.string.pref_account_extend);
                break;
            case 2:
                statusText.setText(MapUtils.highlightText(getString(R.string.pref_account_status,
                        getString(R.string.pref_account_status_expired)), getString(R.string.pref_account_status_expired), boldSpan,
                        new ForegroundColorSpan(0xff9f0000)));
                emailText.setText(MapUtils.highlightText(getString(R.string.pref_account_email, result.email),
                        result.email, boldSpan));
                emailText.setVisibility(View.VISIBLE);
                orderText.setText(MapUtils.highlightText(getString(R.string.pref_account_order, result.orderId),
                        result.orderId, boldSpan));
                orderText.setVisibility(View.VISIBLE);
                final String expirDate = MapUtils.formatDate(result.expiration);
                final String expirTime = MapUtils.formatTime(result.expiration);
                // Expired accounts show the time and date only, with no remaining-days
                // calculation, because expiry has already passed.
                expireText.setText(MapUtils.highlightAllText(getString(R.string.pref_account_expired_in,
                        expirTime, expirDate), new String[]{expirTime, expirDate}, boldSpan));
                expireText.setVisibility(View.VISIBLE);
                purchaseButton.setText(R.string.pref_account_purchase);
                break;
            case 4:
                statusText.setText(MapUtils.highlightText(getString(R.string.pref_account_status,
                        getString(R.string.pref_account_status_expired)), getString(R.string.pref_account_status_expired), boldSpan,
                        new ForegroundColorSpan(0xff9f0000)));
                emailText.setText(null);
                emailText.setVisibility(View.GONE);
                orderText.setText(null);
                orderText.setVisibility(View.GONE);
                final String trialExpiredDate = MapUtils.formatDate(result.expiration);
                final String trialExpiredTime = MapUtils.formatTime(result.expiration);
                expireText.setText(MapUtils.highlightAllText(getString(R.string.pref_account_trial_expired_in,
                        trialExpiredTime, trialExpiredDate), new String[]{trialExpiredTime, trialExpiredDate}, boldSpan));
                expireText.setVisibility(View.VISIBLE);
                purchaseButton.setText(R.string.pref_account_purchase);
                break;
        }
    }

    /**
     * Binds each SKU's title, description and price into the given row layout for the plan picker.
     */
    public static class SkuAdapter extends ArrayAdapter<BillingWrapper.SkuDetailsData> {

        public final int layoutResId;

        public SkuAdapter(final Context context, final int layoutResId, final List<BillingWrapper.SkuDetailsData> objects) {
            super(context, layoutResId, objects);
            this.layoutResId = layoutResId;
        }

        @SuppressWarnings("ConstantConditions")
        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull final ViewGroup parent) {
            // A recycled row is reused, and a new row is inflated only when there is none to
            // reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(layoutResId, parent, false);
            }
            final BillingWrapper.SkuDetailsData sku = getItem(position);
            // A null item leaves the row with whatever text it had before.
            if (sku != null) {
                final TextView title = (TextView) convertView.findViewById(R.id.sku_title);
                final TextView description = (TextView) convertView.findViewById(R.id.sku_description);
                final TextView price = (TextView) convertView.findViewById(R.id.sku_price);
                title.setText(sku.title);
                description.setText(sku.description);
                price.setText(sku.price);
            }
            return convertView;
        }
    }
}
