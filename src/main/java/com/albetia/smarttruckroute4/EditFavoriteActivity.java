/*
 * Edits one favorite place in an EditFavoriteFragment and tracks whether there are unsaved
 * changes. The fragment reports changes through setDirty, which tints the save icon. It reports a
 * finished save through onTeltaVexUpdated, which returns the saved id, TeltaVex and Favorite to
 * the caller as the activity result and then closes. Back and up both go through onBackPressed,
 * which asks whether to save, discard or stay when there are changes. Delete asks for confirmation
 * and removes the favorite through GeoPlacesJobIntentService, wrapped in sync down and up calls
 * when favorite sync is on.
 */
package com.albetia.smarttruckroute4;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import app.billing.ScrollingActivity;
import app.ui.EditFavoriteFragment;
import app.route.map.Favorite;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;

public class EditFavoriteActivity extends ScrollingActivity implements EditFavoriteFragment.OnEditFavoriteListener {
    /**
     * Null until onCreateOptionsMenu runs; setDirty checks for this before tinting.
     */
    public MenuItem saveMenuItem;
    public EditFavoriteFragment favoritesFragment;
    /**
     * True while the fragment holds unsaved edits; in this code only setDirty changes it, and the
     * back and save handling read it.
     */
    public boolean modified = false;

    @Override
    public void onTeltaVexUpdated(long teltaVexId, TeltaVex savedTeltaVex, Favorite savedFavorite) {
        // The three extras use the same keys onCreate reads, so the caller gets the result in the
        // same form it used to launch the editor.
        setResult(RESULT_OK, new Intent().putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex_id", teltaVexId).putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex", savedTeltaVex).putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite", savedFavorite));
        finish();
    }

    @Override
    public void setDirty(boolean dirty) {
        // Nothing happens when the state is unchanged. Otherwise the icon gets the accent color
        // when dirty and no tint (a null color) when clean.
        if (dirty != this.modified) {
            // Before the menu exists the icon is skipped, but modified is still updated, and
            // onCreateOptionsMenu applies the tint from it later.
            if (this.saveMenuItem != null) {
                Integer color = dirty ? Integer.valueOf(ContextCompat.getColor(this, R.color.colorAccent)) : null;
                Drawable icon = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_save, color);
                if (icon != null) {
                    this.saveMenuItem.setIcon(icon);
                }
            }
            this.modified = dirty;
        }
    }

    @Override
    public void onBackPressed() {
        if (this.modified) {
            // With unsaved changes the dialog offers save, a negative button and leave without
            // saving. The negative button has no listener, so it only closes the dialog and the
            // editor stays open.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.edit_favorites_exit_with_modified);
            builder.setPositiveButton(R.string.edit_favorites_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saving does not finish here; the activity closes through onTeltaVexUpdated
                    // once the save completes.
                    EditFavoriteActivity.this.favoritesFragment.saveFavorite();
                }
            });
            builder.setNegativeButton(17039360, (DialogInterface.OnClickListener) null);
            builder.setNeutralButton(R.string.edit_favorites_exit_without_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditFavoriteActivity.this.finish();
                }
            });
            builder.show();
            // Returning here keeps the default back handling from closing the activity while the
            // dialog is shown.
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        Intent intent = getIntent();
        // -1 marks a missing id. The fragment gets arguments only when the id and both parcelables
        // are present, so with any one missing it gets none.
        long interactiveTeltaVexId = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex_id", -1L);
        TeltaVex interactiveTeltaVex = (TeltaVex) intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex");
        Favorite interactiveFavorite = (Favorite) intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragmentEmpty = fm.findFragmentById(R.id.template_fragment);
        // A restored EditFavoriteFragment is reused and only linked to the field, not replaced.
        if (fragmentEmpty instanceof EditFavoriteFragment) {
            this.favoritesFragment = (EditFavoriteFragment) fragmentEmpty;
            return;
        }
        Bundle bundle = null;
        if (interactiveTeltaVexId != -1 && interactiveTeltaVex != null && interactiveFavorite != null) {
            Bundle bundle2 = new Bundle();
            bundle2.putLong("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex_id", interactiveTeltaVexId);
            bundle2.putParcelable("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex", interactiveTeltaVex);
            bundle2.putParcelable("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite", interactiveFavorite);
            bundle = bundle2;
        }
        EditFavoriteFragment m = new EditFavoriteFragment();
        if (bundle != null) {
            m.setArguments(bundle);
        }
        this.favoritesFragment = m;
        // An empty container gets the new editor added; any other fragment found there is replaced
        // by it.
        if (fragmentEmpty == null) {
            FragmentTransaction backStackRecord = fm.beginTransaction();
            backStackRecord.add(R.id.template_fragment, this.favoritesFragment);
            backStackRecord.commit();
            return;
        }
        FragmentTransaction backStackRecord2 = fm.beginTransaction();
        backStackRecord2.replace(R.id.template_fragment, this.favoritesFragment, null);
        backStackRecord2.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_favorite, menu);
        this.saveMenuItem = menu.findItem(R.id.action_save);
        // The tint is worked out again from modified here, because setDirty may have run before
        // the menu existed.
        Integer color = this.modified ? Integer.valueOf(ContextCompat.getColor(this, R.color.colorAccent)) : null;
        Drawable iconDrawable = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_save, color);
        if (iconDrawable != null) {
            this.saveMenuItem.setIcon(iconDrawable);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up item goes through onBackPressed, so it gets the same unsaved-changes prompt as
        // back.
        if (id == 16908332) {
            onBackPressed();
        } else if (id == R.id.action_remove_favorite) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.edit_favorites_delete_ask);
            builder.setPositiveButton(R.string.edit_favorites_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditFavoriteFragment fragment = EditFavoriteActivity.this.favoritesFragment;
                    boolean deleted;
                    // With an id of -1 there is nothing to delete, so deleted stays false and the
                    // activity stays open.
                    if (fragment.teltaVexId == -1L) {
                        deleted = false;
                    } else {
                        Context context = fragment.getContext();
                        // With sync on, a sync down runs before the update and a sync up after it.
                        // The update is passed null as the favorite. Without a context the service
                        // calls are skipped, but deleted is still set to true and the activity
                        // closes.
                        if (context != null) {
                            boolean batch = SettingsPrefs.isSyncFavoritesEnabled(context);
                            if (batch) {
                                GeoPlacesJobIntentService.syncDown(context, 2);
                            }
                            GeoPlacesJobIntentService.updateFavorite(context, fragment.teltaVexId, null);
                            if (batch) {
                                GeoPlacesJobIntentService.syncUp(context);
                            }
                        }
                        deleted = true;
                    }
                    if (deleted) {
                        EditFavoriteActivity.this.finish();
                    }
                }
            });
            builder.setNegativeButton(17039369, (DialogInterface.OnClickListener) null);
            builder.show();
        } else if (id == R.id.action_save) {
            // Saving runs only when something changed, and the activity then closes later through
            // onTeltaVexUpdated. Otherwise a toast warns that nothing was modified.
            if (this.modified) {
                this.favoritesFragment.saveFavorite();
            } else {
                Toast.makeText(this, R.string.warning_save_not_modified, 0).show();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Every item handled here returns true, including those that only open a dialog whose
        // choice is acted on later.
        return true;
    }
}
