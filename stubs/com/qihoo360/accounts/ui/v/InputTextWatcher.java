package com.qihoo360.accounts.ui.v;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

/**
 * Stand-in for the account SDK's InputTextWatcher (the account SDK is not available): shows the
 * field's clear button while the field has text.
 */
public class InputTextWatcher implements TextWatcher {

    private final Button button;

    public InputTextWatcher(Button button) {
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        button.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
