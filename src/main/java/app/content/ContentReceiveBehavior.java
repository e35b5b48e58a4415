/*
 * A single shared, stateless receiver that hands every incoming content payload back unchanged, so
 * it consumes none of it.
 */
package app.content;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentViewBehavior;

public final class ContentReceiveBehavior implements OnReceiveContentViewBehavior {
  public static final ContentReceiveBehavior instance = new ContentReceiveBehavior();

  @Override
  public final ContentInfoCompat onReceiveContent(ContentInfoCompat payload) {
    return payload;
  }
}
