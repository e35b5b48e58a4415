/*
 * A static helper that returns the lifecycle reported by the given registry owner.
 */
package app.lifecycle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistryOwner;

public final class LifecycleAccessKt {
  public static @NonNull Lifecycle lifecycleOf(LifecycleRegistryOwner owner) {
    return owner.getLifecycle();
  }
}
