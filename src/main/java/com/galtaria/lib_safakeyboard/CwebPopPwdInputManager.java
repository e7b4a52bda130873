/*
 * Creates the numeric pads a WebView page asks for, each either a PwdDialog or a
 * PopupPwdInputWindow, and keeps them under the caller's token until they are removed or
 * destroyed. Every pad is tied to the WebView and gets a fresh PageListener, which forwards its
 * callbacks to the page as javascript: URLs.
 */
package com.galtaria.lib_safakeyboard;

import android.content.Context;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the numeric pads that a WebView page uses, popups and dialogs, one for each token. The
 * pads' callbacks reach the page as reachMaxLength(), editPwdClick() and onCloseBtnClick().
 */
class CwebPopPwdInputManager {
    private final Context context;
    private final WebView webView;
    /**
     * Values are PwdDialog or PopupPwdInputWindow, so callers of get() must check the type.
     */
    private final Map<String, Object> keyboards = new HashMap<String, Object>();

    CwebPopPwdInputManager(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Flag and listeners are set before initialize; a second create with the same token replaces
     * the stored pad.
     */
    void create(String token, KbGuradAttr attr, boolean dialog, int flag) {
        PageListener listener = new PageListener();
        if (dialog) {
            PwdDialog pad = new PwdDialog(context);
            pad.setWebView(webView);
            pad.setFlag(flag);
            pad.setReachMaxLengthListener(listener);
            pad.setEditPwdClickListener(listener);
            pad.initialize(attr);
            keyboards.put(token, pad);
        } else {
            PopupPwdInputWindow pad = new PopupPwdInputWindow(context);
            // This pad comes from the one-argument constructor and gets its window from
            // initWindow(null) before anything else is set.
            pad.initWindow(null);
            pad.setWebv(webView);
            pad.setFlag(flag);
            pad.setReachMaxLengthListener(listener);
            pad.setEditPwdClickListener(listener);
            pad.setOnCloseBtnClick(listener);
            pad.initialize(attr);
            keyboards.put(token, pad);
        }
    }

    // 把键盘的回调转给页面中同名的函数
    private class PageListener implements PwdDialog.reachMaxLengthListener, PwdDialog.editPwdClickListener,
            PopupPwdInputWindow.reachMaxLengthListener, PopupPwdInputWindow.editPwdClickListener,
            PopupPwdInputWindow.closeBtnListener {
        /**
         * The page function is called with no arguments, so the call itself does not tell the page
         * which pad fired.
         */
        @Override
        public void reachMaxLength() {
            webView.loadUrl("javascript:reachMaxLength()");
        }

        @Override
        public void editPwdClick() {
            webView.loadUrl("javascript:editPwdClick()");
        }

        @Override
        public void onCloseBtnClick() {
            webView.loadUrl("javascript:onCloseBtnClick()");
        }
    }

    Object get(String token) {
        return keyboards.get(token);
    }

    void remove(String token) {
        keyboards.remove(token);
    }

    void destroyAll() {
        for (Object pad : keyboards.values()) {
            // Only the two pad types are stored, so anything that is not a dialog is a popup pad.
            if (pad instanceof PwdDialog) {
                ((PwdDialog) pad).onDestroy();
            } else {
                ((PopupPwdInputWindow) pad).onDestroy();
            }
        }
        // Clearing the map makes get() return null for every old token.
        keyboards.clear();
    }
}
