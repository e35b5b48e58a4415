/*
 * Static entry points that take a menu provider and a menu but do nothing with either.
 */
package app.content;

import android.view.Menu;

import androidx.core.view.MenuProvider;

public final class MenuProviderBridgeKt {
  public static void createMenuFor(MenuProvider provider, Menu menu) {
  }

  public static void prepareMenuFor(MenuProvider provider, Menu menu) {
  }
}
