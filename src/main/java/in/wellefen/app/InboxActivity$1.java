package in.wellefen.app;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Debounces content changes: each change cancels any pending syncAgain, so a burst of changes
 * leads to one sync 700 ms after the last.
 */
class InboxActivity$1 extends ContentObserver {
   final InboxActivity this$0;

   public InboxActivity$1(InboxActivity inboxActivity, Handler handler) {
      super(handler);
      this.this$0 = inboxActivity;
   }

   @Override
   public final void onChange(boolean selfChange) {
      this.this$0.handler.removeCallbacks(this.this$0.syncAgain);
      this.this$0.handler.postDelayed(this.this$0.syncAgain, 700L);
   }
}
