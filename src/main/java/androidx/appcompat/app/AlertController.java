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
 * The project's own alert controller for AppDialog: the message (A_7), its view (A_6) and the buttons.
 */
public class AlertController
{
    public CharSequence A_7;
    public TextView A_6;

    private final Dialog dialog;
    private final Map<Integer, CharSequence> buttonTexts = new LinkedHashMap<>();
    private final Map<Integer, DialogInterface.OnClickListener> listeners = new LinkedHashMap<>();

    public AlertController(Dialog dialog)
    {
        this.dialog = dialog;
    }

    public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener, Message message, Drawable icon)
    {
        buttonTexts.put(which, text);
        listeners.put(which, listener);
    }

    /**
     * Installs the dialog's content: the message and a button for each setButton.
     */
    public void installContent()
    {
        dialog.setContentView(R.layout.dialog_app);
        A_6 = dialog.findViewById(R.id.dialog_message);
        A_6.setText(A_7);
        LinearLayout bar = dialog.findViewById(R.id.dialog_buttons);
        for (Map.Entry<Integer, CharSequence> entry : buttonTexts.entrySet())
        {
            int which = entry.getKey();
            Button button = new Button(dialog.getContext());
            button.setText(entry.getValue());
            button.setOnClickListener(view ->
            {
                DialogInterface.OnClickListener listener = listeners.get(which);
                if (listener != null)
                {
                    listener.onClick(dialog, which);
                }
            });
            bar.addView(button);
        }
    }
}
