package com.galtaria.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.galtaria.lib_safakeyboard.JsandAndroidTools;
import com.galtaria.lib_safakeyboard.PopupPwdInputWindow;
import com.galtaria.lib_safakeyboard.PwdDialog;
import com.galtaria.lib_safakeyboard.PwdInputEditText;

/**
 * The host's part: one Activity with the full keyboard's field, the numeric pad, the pad as a
 * dialog and a WebView page bridged by JsandAndroidTools. ExampleMain runs it.
 */
public class ExampleActivity extends Activity {
    PwdInputEditText passwordField;
    PopupPwdInputWindow numberPad;
    PwdDialog numberDialog;
    WebView webView;
    JsandAndroidTools webTools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        passwordField = new PwdInputEditText(this);
        numberPad = new PopupPwdInputWindow(this, null);
        webView = new WebView(this);
        root.addView(passwordField);
        root.addView(numberPad);
        root.addView(webView);
        setContentView(root);
        numberDialog = new PwdDialog(this);
        webTools = new JsandAndroidTools(this, webView);
    }
}
