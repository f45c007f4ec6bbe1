/*
 * Abstract AlertDialog base: subclasses must implement bindView to populate a given layout, and
 * only subclasses can construct it.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;

abstract public class GuideDialog extends AlertDialog {
    public abstract void bindView(View layout);
    protected GuideDialog(Context context) {
        super(context);
    }
}
