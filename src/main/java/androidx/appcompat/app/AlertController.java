/*
 * Builds the dialog's content in two steps. Each setButton call creates one Button and files it
 * under its which value. installContent, which AppDialog runs from onCreate, then sets the layout,
 * writes message into its view and appends the buttons to the bar in insertion order. message and
 * the buttons must be set before installContent runs, because later changes never reach the
 * installed views.
 */
package androidx.appcompat.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerix.code.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The project's own alert controller for AppDialog: the message, its view and the buttons.
 */
public class AlertController
{
    public CharSequence message;
    public TextView messageView;

    private final Dialog dialog;
    /**
     * Keyed by which, with one button per value, and iterated in insertion order by
     * installContent.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();

    public AlertController(Dialog dialog)
    {
        this.dialog = dialog;
    }

    public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener, Message message, Drawable icon)
    {
        Button button = new Button(dialog.getContext());
        button.setText(text);
        if (listener != null)
        {
            // A click reports this dialog and the which value to the listener; without a listener
            // the button does nothing when pressed.
            button.setOnClickListener(view -> listener.onClick(dialog, which));
        }
        // A repeated which replaces the earlier button, and LinkedHashMap keeps the first
        // insertion position, so the new button takes the old one's place in the bar.
        buttons.put(which, button);
    }

    /**
     * Installs the dialog's content: the message and a button for each setButton.
     */
    public void installContent()
    {
        dialog.setContentView(R.layout.dialog_app);
        messageView = dialog.findViewById(R.id.dialog_message);
        messageView.setText(message);
        LinearLayout bar = dialog.findViewById(R.id.dialog_buttons);
        for (Button button : buttons.values())
        {
            bar.addView(button);
        }
    }
}
