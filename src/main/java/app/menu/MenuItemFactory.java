/*
 * Static helpers that give package code framework menu objects for support ones. The item wrapper
 * is constructed directly, the submenu wrapper by reflection.
 */
package app.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

/**
 * Wraps support menu items and submenus as framework ones, through appcompat's wrappers.
 */
final class MenuItemFactory {

    private MenuItemFactory() {
    }

    /**
     * Each call returns a new wrapper, so wrapping the same item twice gives two distinct objects.
     */
    static MenuItem createMenuItem(Context context, SupportMenuItem item) {
        return new MenuItemWrapperICS(context, item);
    }

    static SubMenu createSubMenu(Context context, SupportSubMenu subMenu) {
        // appcompat keeps its submenu wrapper's constructor package-private
        try {
            java.lang.reflect.Constructor<?> constructor = Class.forName("androidx.appcompat.view.menu.SubMenuWrapperICS")
                    .getDeclaredConstructor(Context.class, SupportSubMenu.class);
            // Needed because the constructor is not public.
            constructor.setAccessible(true);
            return (SubMenu) constructor.newInstance(context, subMenu);
        } catch (ReflectiveOperationException e) {
            // A missing class or constructor, or an exception thrown inside the constructor,
            // surfaces as an unchecked exception carrying the cause.
            throw new IllegalStateException(e);
        }
    }
}
