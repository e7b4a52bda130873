/*
 * Drives ExampleActivity under Robolectric through each keyboard it holds, clicking keys by
 * resource id and printing what each one reports rather than asserting. The single test builds the
 * Activity, makes an RSA public key and one KbGuradAttr, then works through the full-keyboard
 * field, the popup pad, the dialog pad and a token-addressed WebView keyboard, in that order. The
 * same attr object is reused and changed between sections, so maxLength 6 holds for both pads. The
 * helpers read the newest popup, tap a key and flush the main looper, so each key's effect lands
 * before the next.
 */
package com.galtaria.example;

import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galtaria.lib_safakeyboard.KbGuradAttr;
import com.galtaria.lib_safakeyboard.PopupPwdInputWindow;
import com.galtaria.lib_safakeyboard.PwdDialog;
import com.galtaria.lib_safakeyboard.PwdInputEditText;
import com.galtaria.lib_safakeyboard.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPairGenerator;
import java.util.concurrent.TimeUnit;

/**
 * Runs ExampleActivity under Robolectric and types on each keyboard through its own click
 * handlers, as a person would: mvn -q test -Dtest=ExampleMain -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    @Test
    public void run() throws Exception {
        // setup() runs onCreate, so the Activity's keyboard fields exist before they are read
        // below.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // The encoded public key, Base64 without line breaks, is the form setpublicKeyDER takes;
        // each section's encResult is made under it together with that section's nonce.
        String publicKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        KbGuradAttr attr = new KbGuradAttr();
        attr.kbdRandom = false;

        System.out.println("== full keyboard on a PwdInputEditText");
        PwdInputEditText field = activity.passwordField;
        field.initialize(attr);
        field.setpublicKeyDER(publicKey);
        field.setNonce("nonce-0001");
        // A touch release on the field opens its keyboard popup, and latestPopup() must be read
        // right after it, before any other popup opens.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        View keyboard = latestPopup();
        String typed = tap(keyboard, R.id.key_q);
        // Following the shift rule in touchUp, q stays lower case, w comes out upper case, and
        // later letters are lower case again.
        touchUp(keyboard.findViewById(R.id.key_upper)); // one upper-case letter
        typed += " " + tap(keyboard, R.id.key_w);
        // The page switch enters nothing, so its label is not added to typed.
        tap(keyboard, R.id.key_abc123);                  // digits and symbols
        typed += " " + tap(keyboard, R.id.key_chr_11);
        typed += " " + tap(keyboard, R.id.key_chr_21);
        // typed keeps each entered label, separated by spaces; the field's text shows one mask per
        // character, not the labels.
        System.out.println("typed " + typed + " : length " + field.getPwdlength() + ", shown " + field.getText());
        System.out.println("shorter than minLength " + attr.minLength + ": verify " + field.verify()
                + ", error " + field.getLastErrorCode());
        // Delete on the symbol page removes the last character, the second symbol, and abc123 then
        // returns to the letters.
        tap(keyboard, R.id.key_symbol_del);
        tap(keyboard, R.id.key_abc123);
        // Cutting at the last space drops that same label, so typed still matches what the field
        // holds.
        typed = typed.substring(0, typed.lastIndexOf(' '));
        for (int id : new int[]{R.id.key_e, R.id.key_r, R.id.key_t, R.id.key_y}) {
            typed += " " + tap(keyboard, id);
        }
        System.out.println("deleted the last, typed " + typed);
        print(field.getPwdlength(), field.getText(), field.verify(), field.getChecksum(KbGuradAttr.CHECKTYPE_SHA256),
                field.getEncResult());

        System.out.println("== numeric pad in a popup, six digits at most");
        // Set before pad.initialize, so the pad takes six digits at most.
        attr.maxLength = 6;
        PopupPwdInputWindow pad = activity.numberPad;
        pad.setReachMaxLengthListener(() -> System.out.println("pad is full"));
        pad.setOnCloseBtnClick(() -> System.out.println("pad closed"));
        pad.initialize(attr);
        pad.setpublicKeyDER(publicKey);
        pad.setNonce("nonce-0002");
        pad.showWindow();
        View padView = latestPopup();
        // Traced: 1, 2 and 3 give three digits and delete leaves 1 2; 4 to 7 make six, the
        // listener prints that the pad is full, and 8 is dropped, leaving length 6.
        for (int id : new int[]{R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_del, R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8}) {
            tap(padView, id);
        }
        // The pad has no text of its own, so an empty text keeps print from adding the shown part.
        print(pad.getPwdlength(), "", pad.verify(), pad.getChecksum(KbGuradAttr.CHECKTYPE_MD5), pad.getEncResult());
        pad.closeWindow();

        System.out.println("== numeric pad as a dialog");
        PwdDialog dialog = activity.numberDialog;
        dialog.setReachMaxLengthListener(() -> System.out.println("dialog is full"));
        dialog.initialize(attr);
        dialog.setpublicKeyDER(publicKey);
        dialog.setNonce("nonce-0003");
        dialog.show();
        for (int id : new int[]{R.id.key_9, R.id.key_8, R.id.key_7, R.id.key_6, R.id.key_5, R.id.key_4}) {
            // The dialog's keys live in its window's decor view, not in a popup; six digits fill
            // the six-digit limit.
            tap(dialog.getWindow().getDecorView(), id);
        }
        print(dialog.getPwdlength(), "", dialog.verify(), dialog.getChecksum(KbGuradAttr.CHECKTYPE_SHA1), dialog.getEncResult());
        dialog.dismiss();

        System.out.println("== full keyboard for a WebView page");
        // initialize returns a token naming the new keyboard; org.json accepts the unquoted keys
        // and single-quoted strings.
        Object token = activity.webTools.exec(new JSONObject("{keyboard: 'full', function: 'initialize'}"),
                new JSONObject("{kbdRandom: false, minLength: 4, maxLength: 8}"));
        JSONObject show = new JSONObject().put("keyboard", "full").put("token", token).put("function", "showWindow");
        activity.webTools.exec(show, null);
        // The WebView keyboard also opens as a popup, so the newest popup holds its keys.
        View webKeyboard = latestPopup();
        for (int id : new int[]{R.id.key_a, R.id.key_s, R.id.key_d, R.id.key_f}) {
            tap(webKeyboard, id);
        }
        // Each key sends the page a javascript: URL, and only the last one loaded is printed.
        System.out.println("the page heard " + Shadows.shadowOf(activity.webView).getLastLoadedUrl());
        JSONObject length = new JSONObject().put("keyboard", "full").put("token", token).put("function", "getPwdlength");
        System.out.println("exec getPwdlength: " + activity.webTools.exec(length, null));
        // After this call the tokens no longer reach a keyboard, and exec returns null for them.
        activity.webTools.destroyAllKb();
    }

    /**
     * Robolectric records each popup the app opens; this takes the content view of the last one.
     */
    private static View latestPopup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    // Taps a key and returns the label it showed.
    private static String tap(View root, int id) {
        View key = root.findViewById(id);
        // The label is read before the click because a click can change labels, as shift does
        // after one letter.
        String label = key instanceof TextView ? ((TextView) key).getText().toString() : "";
        key.performClick();
        // Runs what the click posted on the main looper, such as a page callback, before
        // returning.
        ShadowLooper.idleMainLooper();
        return label;
    }

    // The shift key acts on release; a single tap takes effect after 300 ms.
    private static void touchUp(View key) {
        // Advancing the clock 300 ms lets a single shift tap take effect; two releases close
        // together give caps lock instead.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static void print(int length, CharSequence shown, int verify, String checksum, String encResult) {
        // The shown part is printed only when it is non-empty.
        System.out.println("length " + length + (shown.length() > 0 ? ", shown " + shown : "") + ", verify " + verify);
        System.out.println("checksum " + checksum);
        System.out.println("encResult " + encResult);
    }
}
