package com.prisavan.kaspachat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.getcapacitor.CapacitorWebView;

/** A WebView whose keyboard is told, every time it opens, not to learn
 * (IME_FLAG_NO_PERSONALIZED_LEARNING). */
public class PrivateWebView extends CapacitorWebView {
    public PrivateWebView(Context c, AttributeSet a) { super(c, a); }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        InputConnection ic = super.onCreateInputConnection(info);
        // The flag is added after super has filled in info. The flag is set again for every new
        // input connection.
        info.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        return ic;
    }
}
