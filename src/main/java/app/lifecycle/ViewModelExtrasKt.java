/*
 * Supplies view-model creation extras. The owner argument is ignored, and the shared empty extras
 * instance is always returned.
 */
package app.lifecycle;

import androidx.annotation.NonNull;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.viewmodel.CreationExtras;

public final class ViewModelExtrasKt {
  public static @NonNull CreationExtras defaultCreationExtras(HasDefaultViewModelProviderFactory modelOwner) {
    return CreationExtras.Empty.INSTANCE;
  }
}
