/*
 * Static helpers that set a menu item's content description or tooltip text through the support
 * interface, and return the item the setter returns.
 */
package app.menu;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.internal.view.SupportMenuItem;

public final class MenuItemTooltipKt {
  @NonNull
  public static MenuItem setContentDescriptionOn(SupportMenuItem menuItem, CharSequence contentDescription) {
    return menuItem.setContentDescription(contentDescription);
  }

  @NonNull
  public static MenuItem setTooltipTextOn(SupportMenuItem menuItem, CharSequence tooltipText) {
    return menuItem.setTooltipText(tooltipText);
  }
}
