package app.content;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentViewBehavior;
import androidx.core.view.ViewCompat;

public final class ContentReceiveBehavior implements OnReceiveContentViewBehavior {
  /**
   * A single shared instance. The class holds no state.
   */
  public static final ContentReceiveBehavior instance = new ContentReceiveBehavior();

  @Override
  public final ContentInfoCompat onReceiveContent(ContentInfoCompat payload) {
    ViewCompat._lambda$static$0(payload);
    // Returns the whole payload, so none of it is reported as consumed.
    return payload;
  }
}
