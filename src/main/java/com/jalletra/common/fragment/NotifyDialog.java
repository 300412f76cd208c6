/*
 * Full-screen, frameless dialog that shows one message and an okay button. Callers set the text
 * with setMessage before showing it, because onCreateView reads the field only once when the view
 * is built. The message is written to the saved state under "message" and read back in onCreate,
 * so a recreated dialog shows the same text.
 */
package com.jalletra.common.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import meituobang.com.common.R;

public class NotifyDialog extends DialogFragment {
    private String message;

    private View.OnClickListener okayButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // dismissAllowingStateLoss closes the dialog even if the activity has already saved
            // its state, where a plain dismiss would throw.
            dismissAllowingStateLoss();
        }
    };

    public void setMessage(String msg) {
        message = msg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_FRAME with a fullscreen no-title theme lets the dialog_notify layout fill the
        // screen without the default dialog frame.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // A dialog recreated after a configuration change gets its message back from the saved
        // state.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("message");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_notify, container, false);

        TextView messageTextView = (TextView) view.findViewById(R.id.message_text_view);

        // A null message shows as empty text.
        messageTextView.setText(message);

        View okayButton = view.findViewById(R.id.okay_button);
        okayButton.setOnClickListener(okayButtonListener);

        return view;
    }
}
