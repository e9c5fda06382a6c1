/*
 * Bridges the TextWatcher interface to a caller-supplied Runnable, so a text field needs only this
 * one object to redraw on edits.
 */
package com.quavarix.mikong;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-renders on every text change; scenes is held but not read.
 */
class RenderWatcher implements TextWatcher {
        final SmartScenes scenes; final Runnable render;
        RenderWatcher(SmartScenes scenes, Runnable render) { this.scenes = scenes; this.render = render; }
        public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
        /**
         * The text passed here already holds the edit.
         */
        public void onTextChanged(CharSequence text, int start, int before, int count) { render.run(); }
        public void afterTextChanged(Editable text) { }
    }
