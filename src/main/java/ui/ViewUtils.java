/*
 * Sets a view's opacity, from 0 transparent to 1 opaque.
 */
package ui;

import android.view.View;

public class ViewUtils {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
