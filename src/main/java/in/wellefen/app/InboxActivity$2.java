package in.wellefen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

class InboxActivity$2 extends BroadcastReceiver {
   final InboxActivity this$0;

   public InboxActivity$2(InboxActivity inboxActivity) {
      this.this$0 = inboxActivity;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      // While locked, every broadcast is ignored. A progress message only updates the status text
      // and skips the full render.
      if (!this.this$0.locked) {
         if (intent.hasExtra("scan_progress")) {
            String msg = intent.getStringExtra("scan_progress");
            TextView status = this.this$0.status;
            if (status != null) {
               status.setText(msg);
            }

            return;
         }

         this.this$0.render();
      }

   }
}
