package app.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import app.settings.SettingsPrefs;

/**
 * Shows or hides side menu items as the side menu settings say, one item per call; calls chain by
 * returning the next item to handle.
 */
public final class MenuItemHelper {

	/**
	 * Sets item, whose id is itemId, visible when the side menu setting for it is on, and returns
	 * the item of menu with id nextId.
	 */
	public static MenuItem setMenuItemEnabledAndVisible(Context context, int itemId, MenuItem item, Menu menu, int nextId) {
		// A hidden item stays in the menu, so findItem still finds it by id.
		item.setVisible(SettingsPrefs.isSideMenuItemEnabled(context, itemId));
		// findItem returns null when nextId is not in menu, and the next chained call then throws.
		return menu.findItem(nextId);
	}
}
