/*
 * Exposes a static getOrCreate that delegates to the window info tracker's companion, so Java
 * callers can get the tracker for a context.
 */
package app.window;

import android.content.Context;

import androidx.window.layout.WindowInfoTracker;

import kotlin.jvm.JvmName;
import kotlin.jvm.JvmStatic;

import org.jetbrains.annotations.NotNull;

public final class WindowTrackerKt {
  @JvmStatic
  @NotNull
  @JvmName(
      name = "getOrCreate"
  )
  public static WindowInfoTracker getOrCreate(@NotNull Context context) {
    return WindowInfoTracker.Companion.getOrCreate(context);
  }
}
