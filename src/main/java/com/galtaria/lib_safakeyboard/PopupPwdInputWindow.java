/*
 * A numeric password pad that shows either in a PopupWindow or inline inside this LinearLayout,
 * chosen by the show_keyboard_by_pop attribute. A key press hands the real digit to a
 * KbGuardJNILib guard and puts only a "." placeholder in the edit text. Each change then calls a
 * JavaScript function on the attached WebView. initWindow builds the views and initialize creates
 * the guard, so every method that reaches the guard needs initialize first. The digit labels live
 * in a static array, so their shuffled order is shared by all instances.
 */
package com.galtaria.lib_safakeyboard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Process;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galtaria.secsuite.keyboardguard.KbGuardJNILib;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PopupPwdInputWindow extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * keyIds[i] shows keyLabels[i], so the two arrays must keep the same length and pairing.
     */
    private static final Integer[] keyIds = { R.id.key_1, R.id.key_2, R.id.key_3,
            R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8,
            R.id.key_9, R.id.key_0 };

    private static String[] keyLabels = { "1", "2", "3", "4", "5", "6",
            "7", "8", "9", "0" };

    /**
     * Holds only placeholder dots; the real characters are kept in guardLib.
     */
    private PwdEidtTextCoustonView pwdEditText;

    private LayoutInflater inflater;

    private View rootView;

    private ImageView closeImage;

    private TextView editPwdView;


    // 输入框加密模式
    private int flag;

    // 输入密码最大长度
    private int maxLength = 6;

    private Context context;

    // 标志位
    private boolean flagUnused = false;

    /**
     * 是否乱序
     */
    private boolean shuffleKeys;

    private Activity activity;

    /**
     * It is called without a null check, so it must be set before the edit-password text can be
     * tapped.
     */
    private editPwdClickListener editPwdListener;

    /**
     * It is called without a null check, so it must be set before the edit text can fill up.
     */
    private reachMaxLengthListener reachMaxLengthListener;

    private WebView webView;

    private SoundPool soundPool;
    private int soundId;
    private boolean touchSoundEnabled;
    private PopupWindow popupWindow;
    /**
     * The popup's dismiss listener calls it without a null check.
     */
    private closeBtnListener closeBtnListener;
    /**
     * Stays null until initialize.
     */
    private KbGuardJNILib guardLib;

    public interface editPwdClickListener {
        public void editPwdClick();
    }

    @SuppressWarnings("unused")
    public void setEditPwdClickListener(editPwdClickListener listener) {
        this.editPwdListener = listener;
    }

    public interface reachMaxLengthListener {
        public void reachMaxLength();
    }

    @SuppressWarnings("unused")
    public void setReachMaxLengthListener(reachMaxLengthListener mListener) {
        this.reachMaxLengthListener = mListener;
    }

    public interface closeBtnListener{
        public void onCloseBtnClick();
    }

    @SuppressWarnings("unused")
    public void setOnCloseBtnClick(closeBtnListener cBtnListener){
        this.closeBtnListener = cBtnListener;
    }

    /**
     * initWindow runs only from the attribute constructor, so this form leaves every view and the
     * sound pool unset.
     */
    public PopupPwdInputWindow(Context context) {
        super(context);
    }

    public PopupPwdInputWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWindow(attrs);
    }

    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.DONUT)
    public void initWindow(AttributeSet attrs) {
        context = getContext();
        // The context must be an Activity. FLAG_SECURE keeps the window's content out of
        // screenshots.
        activity = (Activity) context;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // When SystemUtils reports an emulator, the whole process ends here.
        if (SystemUtils.isRunningInEmualtor()) {
            Process.killProcess(Process.myPid());
        }

        // Up to 10 streams can play at once on the system stream. SoundPool loads asynchronously,
        // so the default dtmf sound may not be ready for the first clicks.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundId = soundPool.load(context, R.raw.dtmf, 1);

        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.PopupPwdInputWindow);
        if (typedArray != null) {
            // Defaults to true, so a layout without the attribute gets the popup form.
            boolean showKeyboardByPop = typedArray
                    .getBoolean(
                            R.styleable.PopupPwdInputWindow_show_keyboard_by_pop,
                            true);
            if (showKeyboardByPop) {
                inflater = LayoutInflater.from(context);
                rootView = inflater.inflate(R.layout.poppwdinput, null);
                // Full width and content height. The inflated root belongs to the popup and is not
                // attached to this view.
                popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setAnimationStyle(R.style.sec_animation);
                popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                //设置该属性窗口会消失
                popupWindow.setOutsideTouchable(true);
                // Being focusable lets the popup take key events such as Back away from the
                // activity.
                popupWindow.setFocusable(true);
                popupWindow
                        .setOnDismissListener(new PopupWindow.OnDismissListener() {

                            @Override
                            public void onDismiss() {
                                // Every dismissal reaches closeBtnListener, whether it comes from
                                // the close image, an outside touch or closeWindow, so the
                                // listener must be set first.
                                closeBtnListener.onCloseBtnClick();
                            }
                        });
                // This branch has no setupKeyboard call: the popup's keys get labels and listeners
                // only when initialize runs setupKeyboard.
                closeImage = rootView.findViewById(R.id.img_close);
                closeImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });
            } else {
                // The inline form inflates into this view itself, so closing it means hiding this
                // view.
                rootView = ((LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.poppwdinput_two, this);

            setupKeyboard(rootView);
            closeImage = rootView.findViewById(R.id.img_close);
                closeImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing inline hides the view without calling closeBtnListener.
                        closeWindow();

                    }
                });
            }
        }

        editPwdView = rootView.findViewById(R.id.tv_edit_pwd);
        editPwdView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                editPwdListener.editPwdClick();
            }
        });
        pwdEditText = rootView.findViewById(R.id.imePasswordEdit);
        pwdEditText.setEidtPwdTag(0);
        pwdEditText.setOnFocusChangeListener(this);
        // TYPE_NULL together with the focus listener keeps the system keyboard from opening over
        // the pad.
        pwdEditText.setInputType(InputType.TYPE_NULL);
        // Applies the default length of 6 to the edit text only, because the guard does not exist
        // yet.
        setMaxLength(maxLength);
        pwdEditText.setClickable(false);
        pwdEditText.setOnEidtTextChangeListener(new PwdEidtTextCoustonView.OnEidtTextLengthFullListener() {
            @SuppressWarnings("unused")
            @JavascriptInterface
            @Override
            public void onEidtTextLengthFull() {
                // Fired once the edit text is full, so reachMaxLengthListener must be set by then.
                reachMaxLengthListener.reachMaxLength();
            }
        });

        typedArray.recycle();
    }

    protected void setFlag(int flag) {
        this.flag = flag;
    }

    protected void setWebv(WebView webv) {
        this.webView = webv;
    }

    // 网页中的键盘把每次输入变化通知页面
    private void notifyPage(String function) {
        if (webView != null) {
            // Example: notifyPage("setInput") loads javascript:setInput(). The page must therefore
            // define setInput, deleteInput and clearInput as global functions.
            webView.loadUrl("javascript:" + function + "()");
        }
    }

    /**
     * Randomize the order of the button labels.Note: The order of the key_*
     * labels in the IDs array will have to be matched.
     */
    private void setupKeyboard(View rootView) {
        // Arrays.asList is backed by keyLabels, so shuffle reorders that static array in place and
        // toArray copies it back into the same array. Each call with shuffling on reshuffles from
        // the current order.
        if (shuffleKeys) {
            List<String> list = Arrays.asList(keyLabels);
            Collections.shuffle(list);
            keyLabels = list.toArray(keyLabels);
        }
        for (int i = 0; i < keyIds.length; i++) {
            Button key = rootView.findViewById(keyIds[i]);
            key.setText(keyLabels[i]);
            // This view is the click listener for all ten digit keys and the delete key.
            key.setOnClickListener(this);
        }
        rootView.findViewById(R.id.key_del).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // touchSoundEnabled starts false, so clicks stay silent until setIsopenTuchSund(true) is
        // called.
        if (touchSoundEnabled) {
            soundPool.play(soundId, //
                    1.0F, // 左声道
                    1.0F, // 右声道
                    0, // 优先级，0为最低
                    0, // 循环次数，0是不循环
                    1.0F);// 回放速度 ，该值在0.5-2.0之间，1为正常速度
        }
        final int id = v.getId();
        if (id == R.id.key_del) {
            // 1. erase the character
            if (pwdEditText.getText().length() > 0) {
                // The edit text drops the dot before the cursor, while the guard pops its last
                // character. All dots look the same, so only the counts have to match.
                int selectionStart = pwdEditText.getSelectionStart();
                if (selectionStart > 0) {
                    pwdEditText.getText().delete(selectionStart - 1,
                            selectionStart);
                    removeLastChar();
                }
            }
        } else if (id != R.id.tv_edit_pwd && id != R.id.img_close) {
            // Example with maxLength 6: the sixth press is pushed to the guard and its dot fits.
            // On a seventh press the guard is full, so appendChar skips it and the LengthFilter
            // rejects the dot, leaving both at six.
            int selectionStart = pwdEditText.getSelectionStart();
            for (int i = 0; i < keyIds.length; i++) {
                if (id == keyIds[i]) {
                    appendChar(keyLabels[i]);
                }
            }
            // The dot goes in for every digit press, at the cursor position read before the guard
            // call.
            pwdEditText.getEditableText().insert(selectionStart,
                    ".");
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            SystemUtils.hideSystemKeyboard(v);
        }
    }

    public boolean closeWindow() {
        // In popup mode the popup is dismissed; inline, this view is hidden.
        if (popupWindow != null) {
            // Returns false when nothing was showing, so callers can tell whether a close actually
            // happened.
            if (!popupWindow.isShowing()) {
                return false;
            }
            popupWindow.dismiss();
        } else {
            if (getVisibility() != VISIBLE) {
                return false;
            }
            setVisibility(GONE);
        }
        return true;
    }

    protected void setNumKeyBg(int bg) {
        // A value of 0 leaves the keys unchanged. Only the ten digit keys change, not the delete
        // key.
        if (bg != 0) {
            for (int i = 0; i < keyIds.length; i++) {
                int id = keyIds[i];
                Button key = rootView
                        .findViewById(id);
                key.setBackgroundResource(bg);
            }
        }
    }

    protected void setNumKeyTextColor(int txtcolor) {
        if (txtcolor != 0) {
            for (int i = 0; i < keyIds.length; i++) {
                int id = keyIds[i];
                Button key = rootView
                        .findViewById(id);
                // txtcolor is a color resource id that is resolved here, not a color value.
                key.setTextColor(getResources().getColor(txtcolor));
            }
        }

    }

    private void setMaxLength(int maxlength) {
        maxLength = maxlength;
        pwdEditText.setPasswordLength(maxlength);
        // The LengthFilter caps the dots at maxlength, the same limit appendChar checks against
        // the guard.
        pwdEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlength)});
        // initWindow sets the default before initialize has made the guard.
        if (guardLib != null) {
            guardLib.setMaxLength(maxlength);
        }
    }

    public int getPwdlength() {

        // Counts the guard's characters rather than the dots, and needs initialize first.
        return guardLib.getLength();

    }

    public void clear() {

        // Guard, dots and page are cleared together so they stay the same length.
        guardLib.setPwdEidtextClear();
        pwdEditText.setText("");
        notifyPage("clearInput");

    }

    public void showWindow() {
        if (popupWindow != null) {
            if (!popupWindow.isShowing()) {
                // Shows the popup at the bottom of the activity's decor view, and only when it is
                // not already showing.
                popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            }
        } else {
            setVisibility(VISIBLE);
        }
    }

    public Boolean isWindowShowing() {

        // In the inline form, isShown also needs the view attached and every ancestor visible.
        return popupWindow != null ? popupWindow.isShowing() : isShown();

    }

    public boolean initialize(KbGuradAttr attr) {
        // Calling initialize again disposes the old guard first, along with whatever it held.
        if (guardLib != null) {
            guardLib.dispose();
        }
        // The guard is assigned before setMaxLength runs, so this time the length reaches the
        // guard too.
        guardLib = new KbGuardJNILib(getContext(), attr.name);
        guardLib.setRegex(attr.accepts);
        guardLib.setMinLength(attr.minLength);
        setMaxLength(attr.maxLength);
        // Clears any dots left from the old guard.
        pwdEditText.setText("");
        setDisorderKeyBoard(attr.kbdRandom);
        return true;
    }

    /**
     * 是否是乱序
     *
     * @param falg
     */
    private void setDisorderKeyBoard(boolean falg) {


        shuffleKeys = falg;
        // Relabels the keys and registers their listeners again; with falg true, the static labels
        // are reshuffled.
        setupKeyboard(rootView);
    }

    public void onDestroy() {
        // In the popup form, closing first fires closeBtnListener, and only then is the guard
        // disposed.
        closeWindow();
        guardLib.dispose();
    }

    public void setDictionaryFilter(String dicName) {

        // This method and the pass-through methods after it all go straight to the guard, so each
        // needs initialize first.
        guardLib.setDictFilter(dicName);

    }

    public int verify() {
        return guardLib.verify();
    }

    public String getEncResult() throws UnsupportedEncodingException {
        return guardLib.getEncResult();
    }

    public void setRegex(String regex) {

        guardLib.setRegex(regex);

    }

    public boolean setpublicKeyDER(String base64PubKey) {
        return guardLib.setpublicKeyDER(base64PubKey);
    }

    public boolean setLicense(String par1) {

        return guardLib.setLicense(par1);

    }

    public void setAlgorithmMode(int mode) {

        guardLib.setAlgorithmMode(mode);

    }

    @Override
    protected void onDetachedFromWindow() {
        // The popup is a separate window, and dismissing it here also fires closeBtnListener. The
        // inline form needs nothing here because it goes away with this view.
        if (popupWindow != null) {
            closeWindow();
        }
        super.onDetachedFromWindow();
    }


    private void appendChar(String pwdChar) {
        // Past maxLength the guard takes no more characters.
        if (guardLib.getLength() < maxLength) {
            guardLib.pushPwdChar(pwdChar);
            // Only a character the guard accepted notifies the page.
            notifyPage("setInput");
        }
    }

    private void removeLastChar() {
        // Pops the guard's last character, whatever the cursor position.
        guardLib.popPwdChar();
        notifyPage("deleteInput");
    }

    public long getVersion() {
        return guardLib.getVersion();
    }

    public String getChecksum(int checkType) {
        return guardLib.getChecksum(checkType);
    }

    public void setNonce(String nonce) {
        guardLib.setNonce(nonce);
    }

    public String getLastErrorCode() {
        return guardLib.getLastErrorCode();
    }

    public String getKbProtocol() {
        return guardLib.getKbProtocol();
    }

    public boolean syncKBProtocol(String protocol) {
        return guardLib.syncKBProtocol(protocol);
    }

    /**
     * 开关触摸音
     *
     * @param isopenTuchSund true 开启触摸音，false 关闭触摸音（默认）
     */
    public void setIsopenTuchSund(boolean isopenTuchSund) {
        this.touchSoundEnabled = isopenTuchSund;
    }

    /**
     * 设置触摸音
     *
     * @param id Resource 触摸音的Id值
     */
    public void setTouchMusic(int id) {

        // SoundPool loads asynchronously, so the new sound may not be ready for the very next
        // click.
        soundId = soundPool.load(getContext(), id, 1);
    }

    /**
     * 设置键盘按键按下状态
     *
     * @param mode 状态改变值0默认值（按键颜色不改变） 1（按下按键时颜色改变）
     */
    public void setKeyboardBtDownProp(int mode) {

        // Any other mode changes nothing. Mode 1 gives the digit keys a selector background and
        // black text.
        if (mode == 1) {
            this.setNumKeyBg(R.drawable.key_bg_color_selector);
            this.setNumKeyTextColor(R.color.black);
        }

    }
}
