/*
 * Connects a WebView page to the password keyboards. The constructor first removes some JavaScript
 * interfaces from the WebView. It then builds one manager for full keyboards and one for popup or
 * dialog keyboards. exec creates a keyboard under a fresh UUID token, and later calls look that
 * keyboard up by the token and call its public methods by name through reflection. JSON numbers
 * are turned into the primitive types the target field or parameter needs. destroyAllKb tears down
 * both managers.
 */
package com.galtaria.lib_safakeyboard;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;

public class JsandAndroidTools {

	private CWebManager webManager;
	CwebPopPwdInputManager popPwdInputManager;

	public JsandAndroidTools(Context context, WebView mWebView) {
		disableJsBridges(mWebView);
		webManager = new CWebManager(context, mWebView);
		popPwdInputManager = new CwebPopPwdInputManager(context, mWebView);
	}

	/**
	 * removeJavascriptInterface exists only from API 11, hence the version check. Any exception is
	 * printed and the constructor carries on building the managers.
	 */
	private void disableJsBridges(WebView mWebView) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
				mWebView.removeJavascriptInterface("accessibility");
				mWebView.removeJavascriptInterface("accessibilityTraversal");
			}
			mWebView.getSettings().setSavePassword(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * jsonFunction names the keyboard and the function: {"keyboard": "full" | "popup" | "dialog",
	 * "token": the token that "initialize" returned, "function": a public method of the keyboard}.
	 * "initialize" makes a keyboard from the KbGuradAttr fields in jsonParams and returns its
	 * token; "onDestroy" also forgets the token. Any other function gets jsonParams' "args" array
	 * as its parameters, and exec returns its result.
	 */
	@SuppressWarnings("unused")
	public Object exec(JSONObject jsonFunction, JSONObject jsonParams) {
		try {
			String keyboard = jsonFunction.getString("keyboard");
			String function = jsonFunction.getString("function");
			boolean full = "full".equals(keyboard);
			if (jsonParams == null) {
				jsonParams = new JSONObject();
			}
			if ("initialize".equals(function)) {
				String token = getKeyboardToken();
				KbGuradAttr attr = new KbGuradAttr();
				// getFields lists only public fields, and static ones are skipped so JSON cannot
				// overwrite the constants. Example: {"maxLength": 8} arrives as an Integer, and
				// toType turns it into the Short the field needs.
				for (Field field : KbGuradAttr.class.getFields()) {
					if (!Modifier.isStatic(field.getModifiers()) && jsonParams.has(field.getName())) {
						field.set(attr, toType(jsonParams.get(field.getName()), field.getType()));
					}
				}
				if (full) {
					webManager.create(token, attr);
				} else {
					popPwdInputManager.create(token, attr, "dialog".equals(keyboard), jsonParams.optInt("flag"));
				}
				return token;
			}
			// Every call except initialize needs the token, and an unknown token makes exec return
			// null.
			String token = jsonFunction.getString("token");
			Object kb = full ? webManager.get(token) : popPwdInputManager.get(token);
			if (kb == null) {
				return null;
			}
			// There is no return here, so after the token is forgotten the keyboard's own
			// onDestroy is still found and invoked below.
			if ("onDestroy".equals(function)) {
				if (full) {
					webManager.remove(token);
				} else {
					popPwdInputManager.remove(token);
				}
			}
			JSONArray args = jsonParams.optJSONArray("args");
			int count = args == null ? 0 : args.length();
			// getMethods includes inherited public methods. The first method with the right name
			// and argument count is invoked, so overloads with the same arity are not told apart.
			// When nothing matches, or anything throws, exec returns null.
			for (Method method : kb.getClass().getMethods()) {
				Class<?>[] types = method.getParameterTypes();
				if (method.getName().equals(function) && types.length == count) {
					Object[] values = new Object[count];
					for (int i = 0; i < count; i++) {
						values[i] = toType(args.get(i), types[i]);
					}
					return method.invoke(kb, values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// JSON 数值按参数类型转换
	private static Object toType(Object value, Class<?> type) throws JSONException {
		if (value instanceof Number) {
			Number number = (Number) value;
			if (type == short.class) {
				return number.shortValue();
			} else if (type == long.class) {
				return number.longValue();
			} else if (type == int.class) {
				return number.intValue();
			}
		}
		return value;
	}

	@SuppressWarnings("unused")
	public void destroyAllKb() {

		webManager.destroyAll();
		popPwdInputManager.destroyAll();

	}

	/**
	 * Each call gives a new random UUID string, which then names one keyboard in its manager.
	 */
	private String getKeyboardToken() {

		return UUID.randomUUID().toString();

	}

}
