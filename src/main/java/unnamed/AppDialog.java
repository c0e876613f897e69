/*
 * A Dialog whose content comes from its AlertController. Callers set alert.message and its buttons
 * after create and before the first show, because onCreate then installs them. DialogBuilder only
 * carries the context to the package-private constructor.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

/**
 * The app's alert dialog: a message and its buttons, held by its AlertController.
 */
public class AppDialog extends Dialog
{
    public final AlertController alert;

    AppDialog(Context context)
    {
        super(context);
        // The controller gets this dialog so it can set the content view and pass the dialog to
        // the button listeners.
        alert = new AlertController(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        alert.installContent();
    }

    public static class DialogBuilder
    {
        private final Context context;

        public DialogBuilder(Context context)
        {
            this.context = context;
        }

        public AppDialog create()
        {
            return new AppDialog(context);
        }
    }
}
