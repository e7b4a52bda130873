/*
 * Checks JsandAndroidTools through exec() calls shaped the way a page makes them, on a WebView set
 * as an Activity's content. Keyboards are created by initialize with a null token, which returns
 * the token that later calls must carry, and each test then watches the javascript: URLs the
 * WebView loads.
 */
package com.galtaria.lib_safakeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JsandAndroidToolsTest {
    private WebView webView;
    private JsandAndroidTools tools;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        tools = new JsandAndroidTools(activity, webView);
    }

    private Object exec(String keyboard, Object token, String function, String params) throws Exception {
        JSONObject call = new JSONObject().put("keyboard", keyboard).put("token", token).put("function", function);
        // A null params string passes null, as the page does for functions without arguments.
        return tools.exec(call, params == null ? null : new JSONObject(params));
    }

    private String tapAndHear(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        String heard = Shadows.shadowOf(webView).getLastLoadedUrl();
        // Loading a blank page after reading resets the last URL, so the next read shows only what
        // the next tap sent.
        webView.loadUrl("about:blank");
        return heard;
    }

    @Test
    public void fullKeyboardTellsThePageOfEveryKey() throws Exception {
        // The keyboard holds two characters and accepts only lower-case letters.
        Object token = exec("full", null, "initialize", "{maxLength: 2, minLength: 1, accepts: '[:lower:]+'}");
        exec("full", token, "showWindow", null);
        View keyboard = SafeFullKeyboardTest.popup();
        assertEquals("javascript:setInput()", tapAndHear(keyboard, R.id.key_a));
        // Two letters fill the two-character limit.
        tapAndHear(keyboard, R.id.key_b);
        // past maxLength the key is dropped, but the page still hears it
        assertEquals("javascript:setInput()", tapAndHear(keyboard, R.id.key_c));
        assertEquals(2, exec("full", token, "getPwdlength", null));
        // Zero means the two lower-case letters meet maxLength, minLength and the accepts pattern.
        assertEquals(0, exec("full", token, "verify", null));
        for (int i = 0; i < 2; i++) {
            tapAndHear(keyboard, R.id.key_abc_del);
        }
        // at zero the guard is left alone, but the page still hears the delete
        assertEquals("javascript:deleteInput()", tapAndHear(keyboard, R.id.key_abc_del));
        assertEquals(0, exec("full", token, "getPwdlength", null));
        tapAndHear(keyboard, R.id.key_a);
        // clear comes from the page, yet the keyboard still tells the page through clearInput().
        exec("full", token, "clear", null);
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:clearInput()", Shadows.shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, exec("full", token, "getPwdlength", null));
        // setLicense answers false whatever string it gets.
        assertEquals(false, exec("full", token, "setLicense", "{args: ['any-licence']}"));
    }

    @Test
    public void padsAreMadeByTokenAndAllDestroyed() throws Exception {
        // The popup pad and the dialog pad get separate tokens from the same initialize call with
        // different keyboard names.
        Object popup = exec("popup", null, "initialize", "{maxLength: 1, kbdRandom: false}");
        Object dialog = exec("dialog", null, "initialize", "{maxLength: 3}");
        exec("popup", popup, "showWindow", null);
        // With maxLength 1 the first digit fills the pad, so the page hears reachMaxLength.
        assertEquals("javascript:reachMaxLength()", tapAndHear(SafeFullKeyboardTest.popup(), R.id.key_2));
        assertEquals(1, exec("popup", popup, "getPwdlength", null));
        exec("dialog", dialog, "show", null);
        // The dialog is shown but nothing is typed, so its length stays 0.
        assertEquals(0, exec("dialog", dialog, "getPwdlength", null));
        tools.destroyAllKb();
        // After destroyAllKb both tokens are unknown, and exec returns null for them.
        assertNull(exec("popup", popup, "getPwdlength", null));
        assertNull(exec("dialog", dialog, "getPwdlength", null));
    }
}
