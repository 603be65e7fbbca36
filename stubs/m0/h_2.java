/*
 * Stand-in for the Google sign-in button (obfuscated m0.h_2): a plain button with a word on it.
 * b is its size and c its colour scheme (0 dark, 1 light, 2 as the theme); a(size, scheme) sets
 * both. e is its wrapped click listener.
 */
package m0;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public final class h_2 extends Button {
    public int b;
    public int c;
    public View.OnClickListener e;

    public h_2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setText("Continue with Google");
    }

    public void a(int size, int scheme) {
        b = size;
        c = scheme;
        if (scheme != 2) setTextColor(scheme == 0 ? Color.WHITE : Color.DKGRAY);
    }
}
