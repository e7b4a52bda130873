/*
 * Checks the numeric pad as a popup, as an inline view and as a dialog. The test class is itself
 * each listener and counts callbacks in its fields; JUnit makes a new instance for each test, so
 * the counters and attr start fresh and attr.maxLength is 4 every time.
 */
package com.galtaria.lib_safakeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class NumberPadTest implements PopupPwdInputWindow.reachMaxLengthListener, PopupPwdInputWindow.closeBtnListener,
        PwdDialog.reachMaxLengthListener, PwdDialog.editPwdClickListener {
    private Activity activity;
    private int full;
    private int closed;
    private int edit;
    private final KbGuradAttr attr = new KbGuradAttr();

    @Override
    public void reachMaxLength() {
        full++;
    }

    @Override
    public void onCloseBtnClick() {
        closed++;
    }

    @Override
    public void editPwdClick() {
        edit++;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        attr.maxLength = 4;
    }

    private static String md5(String text) throws Exception {
        // Lower-case hex padded to 32 digits, the form that getChecksum(CHECKTYPE_MD5) is compared
        // with.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    private static String tap(View root, int id) {
        View key = root.findViewById(id);
        // Labels are read before clicks, since the label is what the key enters.
        String label = key instanceof TextView ? ((TextView) key).getText().toString() : "";
        key.performClick();
        return label;
    }

    @Test
    public void popupPadTakesDigitsUpToMaxLengthAndReportsFull() throws Exception {
        PopupPwdInputWindow pad = new PopupPwdInputWindow(activity, null);
        pad.setReachMaxLengthListener(this);
        pad.setOnCloseBtnClick(this);
        pad.initialize(attr);
        pad.showWindow();
        assertTrue(pad.isWindowShowing());
        View root = SafeFullKeyboardTest.popup();
        String typed = tap(root, R.id.key_1) + tap(root, R.id.key_2);
        tap(root, R.id.key_del);
        // Delete removed the 2, so typed keeps only its first digit before 3 and 4 are added.
        typed = typed.substring(0, 1) + tap(root, R.id.key_3) + tap(root, R.id.key_4);
        assertEquals(0, full);
        typed += tap(root, R.id.key_5);
        // The fourth digit fills the pad and fires reachMaxLength once.
        assertEquals(1, full);
        tap(root, R.id.key_6);
        assertEquals(4, pad.getPwdlength());
        // The fifth digit is dropped, with no second callback.
        assertEquals(1, full);
        assertEquals(md5(typed), pad.getChecksum(KbGuradAttr.CHECKTYPE_MD5));
        tap(root, R.id.img_close);
        assertFalse(pad.isWindowShowing());
        // The close image hides the popup and calls onCloseBtnClick.
        assertEquals(1, closed);
        pad.clear();
        assertEquals(0, pad.getPwdlength());
    }

    @Test
    public void inlinePadTypesInPlaceAndHidesOnClose() {
        // show_keyboard_by_pop set to false makes the pad lay out its keys inside the view itself
        // rather than in a popup.
        PopupPwdInputWindow pad = new PopupPwdInputWindow(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.show_keyboard_by_pop, "false").build());
        activity.setContentView(pad);
        pad.initialize(attr);
        tap(pad, R.id.key_7);
        tap(pad, R.id.key_8);
        tap(pad, R.id.key_del);
        assertEquals(1, pad.getPwdlength());
        // For the inline pad, showing means the view is visible.
        assertTrue(pad.isWindowShowing());
        tap(pad, R.id.img_close);
        assertEquals(View.GONE, pad.getVisibility());
        // Closing a pad that is already hidden returns false.
        assertFalse(pad.closeWindow());
        pad.showWindow();
        assertEquals(View.VISIBLE, pad.getVisibility());
    }

    @Test
    public void dialogPadTakesDigitsAndCloses() throws Exception {
        PwdDialog dialog = new PwdDialog(activity);
        dialog.setReachMaxLengthListener(this);
        dialog.setEditPwdClickListener(this);
        dialog.initialize(attr);
        dialog.show();
        View root = dialog.getWindow().getDecorView();
        String typed = tap(root, R.id.key_1) + tap(root, R.id.key_9) + tap(root, R.id.key_0) + tap(root, R.id.key_5) + tap(root, R.id.key_3);
        // Of five digits only the first four are held, and the fourth fired the full callback.
        assertEquals(md5(typed.substring(0, 4)), dialog.getChecksum(KbGuradAttr.CHECKTYPE_MD5));
        assertEquals(1, full);
        // The edit-password text calls editPwdClick.
        tap(root, R.id.tv_edit_pwd);
        assertEquals(1, edit);
        tap(root, R.id.img_close);
        assertFalse(dialog.isShowing());
    }
}
