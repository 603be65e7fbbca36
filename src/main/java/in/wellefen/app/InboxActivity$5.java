package in.wellefen.app;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Only onTextChanged acts. Every edit calls armIdle, and the other two callbacks do nothing.
 */
class InboxActivity$5 implements TextWatcher {
   final InboxActivity this$0;

   public InboxActivity$5(InboxActivity inboxActivity) {
      this.this$0 = inboxActivity;
   }

   @Override
   public final void afterTextChanged(Editable editable) {
   }

   @Override
   public final void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
   }

   @Override
   public final void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
      this.this$0.armIdle();
   }
}
