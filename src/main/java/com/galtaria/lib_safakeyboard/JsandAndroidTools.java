package com.galtaria.lib_safakeyboard;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.bangcle.andJni.JniLib1575339859;

import org.json.JSONObject;

/**
 * Gives a WebView page access to both password keyboards. The constructor strips the WebView's
 * built-in script bridges before either keyboard manager is created on the same WebView.
 */
public class JsandAndroidTools {

	private CWebManager webManager;
	CwebPopPwdInputManager popPwdInputManager;

	public JsandAndroidTools(Context context, WebView mWebView) {
		disableJsBridges(mWebView);
		webManager = new CWebManager(context, mWebView);
		popPwdInputManager = new CwebPopPwdInputManager(context, mWebView);
	}

	/**
	 * removeJavascriptInterface exists only from API 11, hence the check. Any exception is printed
	 * and the constructor still goes on to build both managers.
	 */
	private void disableJsBridges(WebView mWebView) {
		try {
			if (Build.VERSION.SDK_INT >= 11) {
				mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
				mWebView.removeJavascriptInterface("accessibility");
				mWebView.removeJavascriptInterface("accessibilityTraversal");
			}
			mWebView.getSettings().setSavePassword(false);
			if (Build.VERSION.SDK_INT >= 16) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	public Object exec(JSONObject jsonFunction, JSONObject jsonParams) {
		return JniLib1575339859.cL(this, jsonFunction, jsonParams, 1);
	}

	@SuppressWarnings("unused")
	public void destroyAllKb() {

		JniLib1575339859.cV(this, 0);

	}

	private String getKeyboardToken() {

		return (String) JniLib1575339859.cL(this, 2);

	}

}
