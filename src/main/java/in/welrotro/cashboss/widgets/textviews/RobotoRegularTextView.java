/*
 * Sets no typeface of its own, so it renders like a plain AppCompatTextView and keeps any font
 * attributes from its layout.
 */
package in.welrotro.cashboss.widgets.textviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view in Roboto Regular, the platform's default sans-serif.
 */
public class RobotoRegularTextView extends AppCompatTextView {

    public RobotoRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
