package com.galtaria.lib_safakeyboard;

import android.content.Context;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the full keyboards that a WebView page uses, one for each token. Each one tells the page
 * of its input through setInput(), deleteInput() and clearInput().
 */
class CWebManager {
    private final Context context;
    private final WebView webView;
    private final Map<String, PwdInputEditText> keyboards = new HashMap<String, PwdInputEditText>();

    CWebManager(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    void create(String token, KbGuradAttr attr) {
        PwdInputEditText keyboard = new PwdInputEditText(context);
        keyboard.setCreateInWeb(true);
        keyboard.setWebv(webView);
        keyboard.initialize(attr);
        keyboards.put(token, keyboard);
    }

    PwdInputEditText get(String token) {
        return keyboards.get(token);
    }

    void remove(String token) {
        keyboards.remove(token);
    }

    void destroyAll() {
        for (PwdInputEditText keyboard : keyboards.values()) {
            keyboard.onDestroy();
        }
        keyboards.clear();
    }
}
