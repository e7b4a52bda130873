/*
 * The same numeric password pad, shown as a Dialog anchored to the bottom of the screen. The
 * constructor builds the views at once. A key press pushes the real digit into a KbGuardJNILib
 * guard while the edit text shows one "." per digit. Each change calls a JavaScript function on
 * the WebView when one is set. initialize must run before any method that reaches the guard, and
 * onDestroy frees both the guard and the sound pool. The digit labels are static, so a shuffle in
 * one PwdDialog reorders them for all.
 */
package com.galtaria.lib_safakeyboard;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.InputFilter;
import android.text.InputType;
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
import android.widget.TextView;

import com.galtaria.secsuite.keyboardguard.KbGuardJNILib;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PwdDialog extends Dialog implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * keyIds[i] is labelled keyLabels[i], so the two arrays must stay paired.
     */
    private static final Integer[] keyIds = { R.id.key_1, R.id.key_2, R.id.key_3,
            R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8,
            R.id.key_9, R.id.key_0 };

    private static String[] keyLabels = { "1", "2", "3", "4", "5", "6",
            "7", "8", "9", "0" };

    private PwdEidtTextCoustonView pwdEditText;

    private LayoutInflater inflater;

    private View rootView;

    private ImageView closeImage;

    private TextView editPwdView;


    private LinearLayout pwdLayout;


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

    public PwdDialog(Context context) {
        super(context);
        // context is stored before initWindow runs, because initWindow reads the field.
        this.context = context;
        initWindow();
    }

    public PwdDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.DONUT)
    public void initWindow() {

        // FLAG_SECURE keeps the dialog's content out of screenshots, and on an emulator the
        // process ends right after.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        if (SystemUtils.isRunningInEmualtor()) {
            Process.killProcess(Process.myPid());
        }
        // Up to 10 streams play on the system stream. The default dtmf sound loads asynchronously.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundId = soundPool.load(context, R.raw.dtmf, 1);

        inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.poppwdinput, null);


        this.setContentView(rootView);

        // Read after setContentView: a view inflated with a null root has no LayoutParams until
        // the window adds it. The width is then set to the screen width in pixels.
        ViewGroup.LayoutParams lp = rootView.getLayoutParams();

        lp.width = context.getResources().getDisplayMetrics().widthPixels;
        rootView.setLayoutParams(lp);
        // Anchors the dialog to the bottom of the screen with its own window animation.
        this.getWindow().setGravity(Gravity.BOTTOM);
        this.getWindow().setWindowAnimations(R.style.sec_BottomDialog_Animation);
        pwdLayout = rootView.findViewById(R.id.ll_popw);
        closeImage = rootView.findViewById(R.id.img_close);
        // Clicks on the close image go through onClick, which dismisses the dialog.
        closeImage.setOnClickListener(this);
        // Labels the keys and registers their listeners now in the current order; initialize does
        // it again with its own shuffle setting.
        setupKeyboard(rootView);

        editPwdView = rootView.findViewById(R.id.tv_edit_pwd);
        editPwdView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // editPwdListener must be set before this text can be tapped.
                editPwdListener.editPwdClick();
            }
        });
        pwdEditText = rootView.findViewById(R.id.imePasswordEdit);
        pwdEditText.setEidtPwdTag(0);
        pwdEditText.setOnFocusChangeListener(this);
        // TYPE_NULL together with the focus listener keeps the system keyboard away.
        pwdEditText.setInputType(InputType.TYPE_NULL);
        // The default length of 6 reaches only the edit text, because the guard is not made yet.
        setMaxLength(maxLength);
        pwdEditText.setClickable(false);
        pwdEditText.setOnEidtTextChangeListener(new PwdEidtTextCoustonView.OnEidtTextLengthFullListener() {
            @SuppressWarnings("unused")
            @JavascriptInterface
            @Override
            public void onEidtTextLengthFull() {
                // reachMaxLengthListener must be set before the edit text fills.
                reachMaxLengthListener.reachMaxLength();
            }
        });
    }

    protected void setFlag(int flag) {
        this.flag = flag;
    }

    protected void setWebView(WebView webView) {

        this.webView = webView;

    }

    // 网页中的键盘把每次输入变化通知页面
    private void notifyPage(String function) {
        if (webView != null) {
            // Example: setInput becomes javascript:setInput(), so the page needs global setInput,
            // deleteInput and clearInput functions.
            webView.loadUrl("javascript:" + function + "()");
        }
    }

    /**
     * Randomize the order of the button labels.Note: The order of the key_*
     * labels in the IDs array will have to be matched.
     */
    private void setupKeyboard(View rootView) {
        // asList is backed by the static array, so shuffle reorders keyLabels for every PwdDialog,
        // and toArray writes back into that same array.
        if (shuffleKeys) {
            List<String> list = Arrays.asList(keyLabels);
            Collections.shuffle(list);
            keyLabels = list.toArray(keyLabels);
        }
        for (int i = 0; i < keyIds.length; i++) {
            Button key = rootView.findViewById(keyIds[i]);
            key.setText(keyLabels[i]);
            key.setOnClickListener(this);
        }
        rootView.findViewById(R.id.key_del).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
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
                // The dot before the cursor leaves the edit text and the guard pops its last
                // character; both only need to track the count.
                int selectionStart = pwdEditText.getSelectionStart();
                if (selectionStart > 0) {
                    pwdEditText.getText().delete(selectionStart - 1,
                            selectionStart);
                    removeLastChar();
                }
            }
        } else if (id == R.id.tv_edit_pwd) {
        } else if (id == R.id.img_close) {
            // Dismissing the dialog keeps the guard until onDestroy.
            dismiss();
        } else {
            // Example with maxLength 4: the fourth press is pushed and its dot fits. A fifth press
            // is skipped by appendChar, and its dot is rejected by the LengthFilter.
            int selectionStart = pwdEditText.getSelectionStart();
            for (int i = 0; i < keyIds.length; i++) {
                if (id == keyIds[i]) {
                    appendChar(keyLabels[i]);
                }
            }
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


    @Override
    public void dismiss() {
        super.dismiss();
    }

    protected void setNumKeyBg(int bg) {
        // A value of 0 leaves the keys unchanged, and only the digit keys are touched, not the
        // delete key.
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
                // Resolves the color resource id through the dialog's stored context.
                key.setTextColor(context.getResources().getColor(txtcolor));
            }
        }

    }

    private void setMaxLength(int maxlength) {
        maxLength = maxlength;
        pwdEditText.setPasswordLength(maxlength);
        // Caps the dots at the same length that appendChar checks against the guard.
        pwdEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlength)});
        // initWindow sets the default before initialize has made the guard.
        if (guardLib != null) {
            guardLib.setMaxLength(maxlength);
        }
    }

    public int getPwdlength() {

        return guardLib.getLength();

    }

    public void clear() {

        // Guard, dots and page are cleared together to keep them in step.
        guardLib.setPwdEidtextClear();
        pwdEditText.setText("");
        notifyPage("clearInput");

    }

    public boolean initialize(KbGuradAttr attr) {
        // Re-initializing disposes the old guard first.
        if (guardLib != null) {
            guardLib.dispose();
        }
        // The guard is assigned before setMaxLength, so the length reaches it as well.
        guardLib = new KbGuardJNILib(getContext(), attr.name);
        guardLib.setRegex(attr.accepts);
        guardLib.setMinLength(attr.minLength);
        setMaxLength(attr.maxLength);
        pwdEditText.setText("");
        // The flag is stored before setupKeyboard so that it decides whether the labels are
        // shuffled.
        shuffleKeys = attr.kbdRandom;
        setupKeyboard(rootView);
        return true;
    }

    public void onDestroy() {
        // The sound pool is released here, and it is only ever created in initWindow, so
        // initialize does not bring it back.
        dismiss();
        guardLib.dispose();
        soundPool.release();
    }

    public void setDictionaryFilter(String dicName) {

        // This method and the pass-through methods after it go straight to the guard, so each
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


    private void appendChar(String pwdChar) {
        // Past maxLength the guard takes no more characters.
        if (guardLib.getLength() < maxLength) {
            guardLib.pushPwdChar(pwdChar);
            // Only a character the guard accepted notifies the page.
            notifyPage("setInput");
        }
    }

    private void removeLastChar() {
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

        // Loads asynchronously, so the new sound may not be ready for the very next click.
        soundId = soundPool.load(context, id, 1);
    }

    /**
     * 设置键盘按键按下状态
     *
     * @param mode 状态改变值0默认值 1（按下按键时文字颜色改变）
     */
    public void setKeyboardBtDownProp(int mode) {

        // Every call sets the selector background; mode 1 also turns the digit text black.
        setNumKeyBg(R.drawable.key_bg_color_selector);

        if (mode == 1) {
            this.setNumKeyBg(R.drawable.key_bg_color_selector);
            this.setNumKeyTextColor(R.color.black);
        }


    }
}
