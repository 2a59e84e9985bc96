/*
 * Makes a single-line TextView that scrolls overflowing text as a marquee even while it lacks
 * input focus, by reporting focus only to the marquee's own calls.
 */
package game.syronor.billing;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class Marquee extends AppCompatTextView {

    public Marquee(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Marquee(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Marquee(Context context) {
        super(context);
    }

    /**
     * Runs only after inflation from XML, so a Marquee built in code with the one-argument
     * constructor does not get single-line or marquee settings here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    // Reports focus to the marquee animation so it keeps scrolling without real focus
    @Override
    public boolean isFocused() {
        StackTraceElement[] stac = Thread.currentThread().getStackTrace();
        // Only when that frame's method is named startMarquee or tick does it answer true; every
        // other caller sees the real focus state.
        if (stac[3].getMethodName().equals("startMarquee") ||
                stac[3].getMethodName().equals("tick")) {
            return true;
        } else {
            return super.isFocused();
        }
    }
}
