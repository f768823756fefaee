/*
 * Caches the wrappers built around support menu items and submenus, so a given support object maps
 * to one wrapper until its entry is dropped. Both maps start null and are created on first use.
 * The remove and clear methods drop cache entries so those wrappers are rebuilt on the next
 * lookup. Objects that are not of the support types pass through unwrapped.
 */
package app.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.collection.ArrayMap;

import java.util.Iterator;
import java.util.Map;

import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

abstract class MenuWrapperCache<T> extends MenuWrapper<T> {

    final Context context;
    private Map<SupportMenuItem, MenuItem> menuItems;
    private Map<SupportSubMenu, SubMenu> subMenus;

    MenuWrapperCache(Context context, T menu) {
        super(menu);
        this.context = context;
    }

    /**
     * Returns the input itself when it is not a SupportMenuItem. Otherwise it returns the wrapper
     * cached for that item, making one through MenuItemFactory and storing it on a miss.
     */
    final MenuItem wrapMenuItem(MenuItem menuItem) {
        MenuItem item = menuItem;
        if (menuItem instanceof SupportMenuItem) {
            SupportMenuItem supportMenuItem = (SupportMenuItem) menuItem;
            if (menuItems == null) {
                menuItems = new ArrayMap<>();
            }
            item = menuItems.get(menuItem);
            if (item == null) {
                item = MenuItemFactory.createMenuItem(context, supportMenuItem);
                menuItems.put(supportMenuItem, item);
            }
        }
        return item;
    }

    final SubMenu wrapSubMenu(SubMenu subMenu) {
        if (!(subMenu instanceof SupportSubMenu)) {
            return subMenu;
        }

        SupportSubMenu supportSubMenu = (SupportSubMenu) subMenu;
        if (subMenus == null) {
            subMenus = new ArrayMap<>();
        }
        SubMenu wrappedMenu = subMenus.get(supportSubMenu);
        if (wrappedMenu == null) {
            wrappedMenu = MenuItemFactory.createSubMenu(context, supportSubMenu);
            subMenus.put(supportSubMenu, wrappedMenu);
        }
        return wrappedMenu;
    }

    final void clearMenus() {
        if (menuItems != null) menuItems.clear();
        if (subMenus != null) subMenus.clear();
    }

    /**
     * Every cached item whose group id matches is dropped, removing through the key iterator so
     * the map is not changed behind the loop.
     */
    final void removeGroup(int groupId) {
        if (menuItems == null) return;
        Iterator<SupportMenuItem> iterator = menuItems.keySet().iterator();
        while (iterator.hasNext()) {
            MenuItem item = iterator.next();
            if (groupId == item.getGroupId()) {
                iterator.remove();
            }
        }
    }

    /**
     * Unlike removeGroup, only the first cached item with a matching id is dropped, and the loop
     * stops there.
     */
    final void removeItem(int id) {
        if (menuItems == null) return;
        Iterator<SupportMenuItem> iterator = menuItems.keySet().iterator();
        while (iterator.hasNext()) {
            MenuItem item = iterator.next();
            if (id == item.getItemId()) {
                iterator.remove();
                break;
            }
        }
    }
}
