/*
 * Wraps the platform text and focus listeners once, in the two-argument constructor that the
 * one-argument one also reaches, and reads the watcher fields only when an event fires. The
 * watchers can therefore be set, replaced or cleared with null at any time, and a null one drops
 * the event. Of the three text callbacks only the one after an edit is passed on, so a watcher
 * gets the finished Editable, not the change ranges.
 */
package com.briririo.smarthome.base.wiget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

/**
 * An edit field that reports text changes and focus changes, each with the field itself, to the
 * watchers the screens set.
 */
public class CustomEditext extends AppCompatEditText {

    /**
     * Null until setTextWatcher is called; it is read at each edit, so the latest watcher set is
     * the one told.
     */
    private TextChangeWatcher textWatcher;
    private FocusWatcher focusWatcher;

    public CustomEditext(Context context) {
        this(context, null);
    }

    public CustomEditext(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textWatcher != null) {
                    // Calls onTextChanged, whose default forwards to afterTextChanged, so a screen
                    // that overrides either method receives the edit.
                    textWatcher.onTextChanged(s, CustomEditext.this);
                }
            }
        });
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (focusWatcher == null) {
                    return;
                }
                if (hasFocus) {
                    focusWatcher.onFocusGained(v);
                } else {
                    focusWatcher.onFocusLost(v);
                }
            }
        });
    }

    public void setTextWatcher(TextChangeWatcher watcher) {
        this.textWatcher = watcher;
    }

    public void setCustomFocusWatcher(FocusWatcher watcher) {
        this.focusWatcher = watcher;
    }

    /**
     * Hides the typed characters, as for a password.
     */
    public void setPasswordStyle() {
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Puts the cursor after the last character, since length() is that index; in an empty
        // field it is 0.
        setSelection(length());
    }

    /**
     * Screens implement the change under either name.
     */
    public interface TextChangeWatcher {
        default void onTextChanged(Editable s, View view) {
            afterTextChanged(s, view);
        }

        default void afterTextChanged(Editable s, View view) {
            onTextChanged(s, view);
        }
    }

    public interface FocusWatcher {
        void onFocusGained(View view);

        void onFocusLost(View view);
    }
}
