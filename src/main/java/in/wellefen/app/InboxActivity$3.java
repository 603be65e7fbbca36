package in.wellefen.app;

import android.view.View;
import android.widget.AdapterView;

class InboxActivity$3 implements AdapterView.OnItemSelectedListener {
   final InboxActivity this$0;

   public InboxActivity$3(InboxActivity inboxActivity) {
      this.this$0 = inboxActivity;
   }

   @Override
   public final void onItemSelected(AdapterView<?> adapterView, View view, int n, long l) {
      // The choice is stored even while locked or before the list exists, so the next render uses
      // it.
      this.this$0.person = this.this$0.people.getSelectedItem().toString();
      // Rendering waits until a list is loaded and the screen is unlocked.
      if (this.this$0.list != null && !this.this$0.locked) {
         this.this$0.render();
      }

   }

   @Override
   public final void onNothingSelected(AdapterView<?> adapterView) {
   }
}
