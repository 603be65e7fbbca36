package in.wellefen.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter whose entries are styled from the activity theme. The localize flag decides
 * whether entries other than "Me" and "Household" pass through Words.t.
 */
class InboxActivity$6 extends ArrayAdapter<String> {
   final InboxActivity this$0;
   final boolean val$localize;

   public InboxActivity$6(InboxActivity inboxActivity, Context context, int n, String[] strings, boolean bl) {
      super(context, n, strings);
      this.this$0 = inboxActivity;
      this.val$localize = bl;
   }

   /**
    * Rows get at least 48 dp of height. Only dropdown rows (bl true) get the surface background;
    * the closed spinner keeps its default background.
    */
   private View style(View view, boolean bl) {
      TextView textView = (TextView)view;
      textView.setTextColor(this.this$0.theme.ink);
      textView.setTypeface(this.this$0.theme.regular);
      textView.setTextSize(14.0F);
      textView.setMinHeight(this.this$0.dp(48));
      if (bl) {
         textView.setBackgroundColor(this.this$0.theme.surface);
      }

      return view;
   }

   @Override
   public final View getDropDownView(int position, View convertView, ViewGroup parent) {
      View view = super.getDropDownView(position, convertView, parent);
      this.style(view, true);
      // "Me" and "Household" are always translated, other entries only when localizing
      ((TextView)view).setText(!this.val$localize && !"Me".equals(this.getItem(position)) && !"Household".equals(this.getItem(position)) ? (CharSequence)this.getItem(position) : Words.t(this.this$0, (CharSequence)this.getItem(position)));
      return view;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      // The closed view uses the same text rule as the dropdown, so the selected entry reads the
      // same as in the list.
      View view = super.getView(position, convertView, parent);
      this.style(view, false);
      ((TextView)view).setText(!this.val$localize && !"Me".equals(this.getItem(position)) && !"Household".equals(this.getItem(position)) ? (CharSequence)this.getItem(position) : Words.t(this.this$0, (CharSequence)this.getItem(position)));
      return view;
   }
}
