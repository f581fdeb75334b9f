/*
 * Reports backspace presses from the soft keyboard to an optional listener. The view supplies its
 * own input connection that wraps the default one: every key-down event with the delete code is
 * passed to the listener and then forwarded unchanged. A keyboard that deletes one character
 * before the cursor through deleteSurroundingText(1, 0) instead of a key event is turned into a
 * delete key down and up, so the listener sees it too.
 */
package com.beltenex.baby.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.beltenex.core.KeyEventForDeleteListener;

/**
 * Notifies a listener when the keyboard backspace is pressed
 */

public class CustomEditText extends EditText {
    /**
     * May be null; key events are forwarded to the editor either way.
     */
    private KeyEventForDeleteListener mListener;

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context) {
        super(context);
    }

    public void setKeyEventForDeleteListener(KeyEventForDeleteListener mListener) {
        this.mListener = mListener;
    }

    private class CustomInputConnection extends InputConnectionWrapper {

        public CustomInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only key-down events are reported, so one press produces one callback even though
            // key-up follows.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (mListener != null) {
                        mListener.sendKeyEvent(event);
                    }
                }
            }

            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // deleteSurroundingText(1, 0) is treated as a backspace key press
            if (beforeLength == 1 && afterLength == 0) {
                // Sent through this wrapper's own sendKeyEvent so the listener is notified; &&
                // stops at the key-down if the connection rejects it, and the result is true only
                // if both events are accepted.
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Wraps the default connection, so normal text input still reaches the editor.
        return new CustomInputConnection(super.onCreateInputConnection(outAttrs), true);
    }
}
