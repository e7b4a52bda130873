/*
 * Checks the full keyboard behind a PwdInputEditText: opening by touch, typing, shift and caps
 * lock, page switches, the length limit, the finish key, key previews, styles, keyboard types and
 * hardware keys. Keys are clicked in the newest popup, and what they enter is judged only through
 * the guard's SHA-256 checksum, the length and the masked text, because the labels can be
 * shuffled. open() must run after every change of attributes, since it reopens the popup and
 * reassigns keyboard.
 */
package com.galtaria.lib_safakeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SafeFullKeyboardTest {
    /**
     * Replaced in the locale case; open() acts on whatever field holds at the time.
     */
    private PwdInputEditText field;
    /**
     * Content view of the newest popup, set by open().
     */
    private View keyboard;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new PwdInputEditText(activity);
        activity.setContentView(field);
        open(new KbGuradAttr());
    }

    private void open(KbGuradAttr attr) {
        // Closing first ensures the popup opened below is the newest one, so popup() finds it.
        field.closeWindow();
        field.initialize(attr);
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        keyboard = popup();
    }

    static View popup() {
        // Shared with the other test classes, which read their keyboards the same way.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        // Zero-padded to 64 lower-case hex digits, the form that getChecksum(CHECKTYPE_SHA256)
        // returns.
        return String.format("%064x", new BigInteger(1, digest));
    }

    // Taps a key and returns the label it showed, which is what it must enter.
    private String tap(int id) {
        View key = keyboard.findViewById(id);
        String label = key instanceof TextView ? ((TextView) key).getText().toString() : "";
        key.performClick();
        return label;
    }

    private String label(int id) {
        return ((TextView) keyboard.findViewById(id)).getText().toString();
    }

    private void shift(long waitMs) {
        keyboard.findViewById(R.id.key_upper).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // waitMs is how far the clock moves after the release: 300 lets a single tap take effect,
        // while 0 leaves room for a second release to make a double tap.
        ShadowLooper.idleMainLooper(waitMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Five characters go in, q, w, e, one symbol and a space, and each is masked as one asterisk.
     */
    @Test
    public void touchOpensTheKeyboardAndTypedKeysReachTheGuardAsMasks() throws Exception {
        assertTrue(field.isWindowShowing());
        String typed = tap(R.id.key_q) + tap(R.id.key_w);
        // another shuffled keyboard leaves this one's keys entering their own labels
        new PwdInputEditText(field.getContext()).initialize(new KbGuradAttr());
        typed += tap(R.id.key_e);
        tap(R.id.key_abc123);
        typed += tap(R.id.key_chr_11);
        // The space key's label is not its character, so the space is added by hand.
        tap(R.id.key_space);
        typed += " ";
        assertEquals(5, field.getPwdlength());
        assertEquals("*****", field.getText().toString());
        assertEquals(sha256(typed), field.getChecksum(KbGuradAttr.CHECKTYPE_SHA256));
    }

    @Test
    public void shiftTapsGiveOneUpperLetterOrCapsLock() throws Exception {
        // A single tap turns the letter labels upper case for one letter.
        shift(300);
        String first = label(R.id.key_a);
        assertEquals(first.toUpperCase(), first);
        String typed = tap(R.id.key_a) + tap(R.id.key_s);
        // after one upper-case letter the keys are lower case again
        assertEquals(typed.substring(1).toLowerCase(), typed.substring(1));
        // Two releases close together, at 0 ms and then 300 ms, lock caps, so d and f both come
        // out upper case.
        shift(0);
        shift(300);
        typed += tap(R.id.key_d) + tap(R.id.key_f);
        assertEquals(typed.substring(2, 4).toUpperCase(), typed.substring(2, 4));
        // One more release ends caps lock, and g is lower case.
        shift(0);
        typed += tap(R.id.key_g);
        assertEquals(typed.substring(4).toLowerCase(), typed.substring(4));
        // The checksum covers all five letters in the case their labels showed, for example AsDFg
        // if the keys read a, s, d, f and g.
        assertEquals(sha256(typed), field.getChecksum(KbGuradAttr.CHECKTYPE_SHA256));

        // upper case is the plain one whatever the default locale
        Locale locale = Locale.getDefault();
        // In the Turkish locale, upper-casing i by the default locale gives dotted capital İ, so
        // this checks that the keyboard gives plain I.
        Locale.setDefault(new Locale("tr"));
        try {
            KbGuradAttr attr = new KbGuradAttr();
            attr.kbdRandom = false;
            field = new PwdInputEditText(field.getContext());
            open(attr);
            shift(300);
            // The first i comes out upper case from a single shift and the second under caps lock,
            // giving II.
            tap(R.id.key_i);
            shift(0);
            shift(300);
            assertEquals("I", tap(R.id.key_i));
            assertEquals(sha256("II"), field.getChecksum(KbGuradAttr.CHECKTYPE_SHA256));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void symbolKeyTurnsThePageAndAbcGoesBack() throws Exception {
        tap(R.id.key_abc123);
        assertEquals(View.VISIBLE, keyboard.findViewById(R.id.kb_symbol).getVisibility());
        // key_chr_12 is read on each symbol page in turn.
        String typed = tap(R.id.key_chr_12);
        // key_symbol_2 swaps between the two symbol pages, and its label alternates between 123
        // and #+=.
        tap(R.id.key_symbol_2);
        assertEquals("123", label(R.id.key_symbol_2));
        typed += tap(R.id.key_chr_12);
        tap(R.id.key_symbol_2);
        assertEquals("#+=", label(R.id.key_symbol_2));
        typed += tap(R.id.key_chr_12);
        tap(R.id.key_abc123);
        assertEquals(View.VISIBLE, keyboard.findViewById(R.id.kb_abc).getVisibility());
        typed += tap(R.id.key_z);
        assertEquals(sha256(typed), field.getChecksum(KbGuradAttr.CHECKTYPE_SHA256));
    }

    @Test
    public void maxLengthDropsKeysAndDeleteStopsAtZero() {
        // With a limit of 2, the third letter is dropped.
        field.setMaxLength(2);
        tap(R.id.key_q);
        tap(R.id.key_w);
        tap(R.id.key_e);
        assertEquals(2, field.getPwdlength());
        assertEquals("**", field.getText().toString());
        // Three deletes on two characters: the third is ignored at zero, and typing still works
        // afterwards.
        for (int i = 0; i < 3; i++) {
            tap(R.id.key_abc_del);
        }
        assertEquals(0, field.getPwdlength());
        assertEquals("", field.getText().toString());
        tap(R.id.key_q);
        assertEquals(1, field.getPwdlength());
    }

    @Test
    public void finishButtonClosesOrCallsTheListener() {
        final int[] calls = {0};
        field.setOnFinishButtonEvent(new PwdInputEditText.OnFinishButtonEvent() {
            @Override
            public void onFinishButtonClick() {
                calls[0]++;
            }
        });
        // NOT_CLOSE with the label Go keeps the keyboard open and calls the listener.
        field.setFinishButton(KbGuradAttr.SOFT_KBD_FINISH_MODE_NOT_CLOSE, "Go");
        assertEquals("Go", tap(R.id.key_enter));
        assertEquals(1, calls[0]);
        assertTrue(field.isWindowShowing());
        // CLOSE with a null label closes the keyboard without calling the listener.
        field.setFinishButton(KbGuradAttr.SOFT_KBD_FINISH_MODE_CLOSE, null);
        tap(R.id.key_enter);
        assertEquals(1, calls[0]);
        assertFalse(field.isWindowShowing());
    }

    @Test
    public void keyPreviewShowsOnlyInTheChangingTouchMode() {
        View key = keyboard.findViewById(R.id.key_k);
        View preview = keyboard.findViewById(R.id.txt_preview);
        // In the default mode a key press shows a preview with the key's label, and the release
        // hides it.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(label(R.id.key_k), ((TextView) preview).getText().toString());
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.GONE, preview.getVisibility());

        KbGuradAttr attr = new KbGuradAttr();
        // KDOWN_NOCHANGE turns the preview off.
        attr.softkbdMode = KbGuradAttr.SOFT_KBD_MODE_KDOWN_NOCHANGE;
        open(attr);
        keyboard.findViewById(R.id.key_k).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.GONE, keyboard.findViewById(R.id.txt_preview).getVisibility());
    }

    @Test
    public void hostStylesHoldWhenTheKeyboardShows() {
        field.closeWindow();
        // This style is set before initialize and the next two settings after it; all three must
        // survive the keyboard opening.
        field.setKeyboardStyle(8, R.drawable.white_round_bg_selector);
        field.initialize(new KbGuradAttr());
        field.setKeyboardBtDownProp(KbGuradAttr.SOFT_KBD_MODE_KDOWN_NOCHANGE);
        field.setKeyboardStyle(3, android.R.color.holo_red_dark);
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        keyboard = popup();
        // lower case keeps its icon: the upper-case style waits for caps lock
        assertNotNull(((ImageView) keyboard.findViewById(R.id.key_upper)).getDrawable());
        // The colour resource given with style 3 becomes the text colour of key_5.
        assertEquals(field.getResources().getColor(android.R.color.holo_red_dark),
                ((Button) keyboard.findViewById(R.id.key_5)).getCurrentTextColor());
        keyboard.findViewById(R.id.key_k).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The touch mode set after initialize still holds, so no preview shows.
        assertEquals(View.GONE, keyboard.findViewById(R.id.txt_preview).getVisibility());
    }

    @Test
    public void keyboardTypeSelectsThePage() throws Exception {
        KbGuradAttr attr = new KbGuradAttr();
        // SOFT_KBD_NUMBER opens on the digit page instead of the letters.
        attr.softkbdType = KbGuradAttr.SOFT_KBD_NUMBER;
        open(attr);
        assertEquals(View.VISIBLE, keyboard.findViewById(R.id.kb_num).getVisibility());
        assertEquals(View.GONE, keyboard.findViewById(R.id.kb_abc).getVisibility());
        String typed = tap(R.id.key_5) + tap(R.id.key_0);
        // 5 and 0 followed by delete leave only the first digit.
        tap(R.id.key_del);
        assertEquals(sha256(typed.substring(0, 1)), field.getChecksum(KbGuradAttr.CHECKTYPE_SHA256));

        attr.softkbdType = KbGuradAttr.SOFT_KBD_QWERTY_SYMBOL_2;
        open(attr);
        // SYMBOL_2 opens on the second symbol page, whose switch key reads 123.
        assertEquals("123", label(R.id.key_symbol_2));
        attr.softkbdType = KbGuradAttr.SOFT_KBD_QWERTY_ALPHA_UPPER;
        open(attr);
        // ALPHA_UPPER opens with upper-case letter labels.
        assertEquals(label(R.id.key_m).toUpperCase(), label(R.id.key_m));
    }

    @Test
    public void hardwareKeysGoThroughTheGuard() throws Exception {
        // Hardware key events reach the guard too: x, 7 and then delete leave x.
        field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_X));
        field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_7));
        field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DEL));
        assertEquals(sha256("x"), field.getChecksum(KbGuradAttr.CHECKTYPE_SHA256));
        // BACK is consumed and closes the keyboard.
        assertTrue(field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)));
        assertFalse(field.isWindowShowing());
    }
}
