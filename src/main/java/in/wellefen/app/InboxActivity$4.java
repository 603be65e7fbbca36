package in.wellefen.app;

import android.text.Editable;
import android.text.TextWatcher;

class InboxActivity$4 implements TextWatcher {
   final InboxActivity this$0;

   public InboxActivity$4(InboxActivity inboxActivity) {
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
      // Debounces the search: each keystroke cancels the pending refresh, so the list refreshes
      // once, 250 ms after typing stops.
      this.this$0.handler.removeCallbacks(this.this$0.searchRefresh);
      this.this$0.handler.postDelayed(this.this$0.searchRefresh, 250L);
   }
}
