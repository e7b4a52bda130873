package com.galtaria.lib_safakeyboard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.bangcle.andJni.JniLib1575339859;
import com.galtaria.secsuite.keyboardguard.KbGuardJNILib;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

// 多数方法的实现由 native 层完成，JniLib1575339859 调用的最后一个参数为方法编号
public class PwdInputEditText extends EditText {
    /**
     * Package-private so the push, delete and clear runnables can reach it.
     */
    KbGuardJNILib guard; // 安全键盘JNI对象

    private Context context;
    private boolean initialized = false;
    private String maskChar = "*";
    private PopupWindow popupWindow; //安全键盘窗口
    private SafeFullKeyboard keyboard;
    private Activity activity;

    private OnFinishButtonEvent finishButtonListener;

    private int maxKeyboardHeight = 100;

    // 记录屏幕数据
    public static int screenw = -1;
    public static int screenh = -1;
    public static int screenh_nonavbar = -1;
    public static int real_scontenth = -1; // 屏幕高度减去状态栏高度
    /**
     * Defaults match the 160 dpi baseline, where density is 1.
     */
    public static float density = 1;
    public static int densityDpi = 160;

    private View maskView;

    private Window window;
    private int keyboardTop;
    private int keyboardHeight;
    private int keyboardMargin;
    private View keyboardView;

    private boolean createInWeb;
    /**
     * maxLength and inputCount are package-private for the runnables. inputCount stays between 0
     * and maxLength as long as only they change it.
     */
    int maxLength;

    int inputCount;

    private Handler handler = new Handler();

    public void setOnFinishButtonEvent(OnFinishButtonEvent mFinishButtonEvent) {
        finishButtonListener = mFinishButtonEvent;
    }

    public interface OnFinishButtonEvent {
        void onFinishButtonClick();
    }

    protected void setWebv(WebView webv) {
        this.webView = webv;
    }

    WebView webView;

    public void onDestroy() {
        JniLib1575339859.cV(this, 89);
    }

    public PwdInputEditText(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    @SuppressLint("NewApi")
    public PwdInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    @TargetApi(4)
    private void initView() {
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        activity = (Activity) context;
        // The flag is added to the whole activity window, so it affects every view in it, not only
        // this field.
        activity.getWindow().addFlags(8192);
        // An emulator check ends the entire process during construction, not just this view.
        if (SystemUtils.isRunningInEmualtor())
            android.os.Process.killProcess(android.os.Process.myPid());
        initScreenMetrics(context);
        // Keeps this field's text out of saved instance state, so typed input is not restored
        // after recreation.
        this.setSaveEnabled(false);
        setSingleLine();
        // Caps the text at 20 characters, independent of maxLength.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        // setShowSoftInputOnFocus exists from API 21 on; below that the system keyboard is not
        // suppressed here.
        if (Build.VERSION.SDK_INT >= 21)
            setShowSoftInputOnFocus(false);

        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return JniLib1575339859.cZ(this, v, keyCode, event, 70);
            }
        });

        // The keyboard is linked back to this field before it is wrapped in a full-width popup
        // whose height follows its content.
        keyboard = new SafeFullKeyboard(getContext());
        keyboard.setPasswordInput(this);
        popupWindow = new PopupWindow(keyboard, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        keyboard.setOnFinishButtonEvent(new SafeFullKeyboard.OnFinishButtonListener() {
            @Override
            @JavascriptInterface
            public void onFinishButtonClick() {
                JniLib1575339859.cV(this, 71);
            }
        });

        // Replaces how the text is displayed; the native side decides what is shown.
        this.setTransformationMethod(new TransformationMethod() {
            public void onFocusChanged(View view, CharSequence text, boolean isFocus, int m, Rect r) {
                JniLib1575339859.cV(this, view, text, isFocus, m, r, 73);
            }

            @Override
            public CharSequence getTransformation(CharSequence source, View view) {
                return (CharSequence) JniLib1575339859.cL(this, source, view, 72);
            }
        });
    }

    public static int getStatusBarHeight(Context context) {
        return JniLib1575339859.cI(context, 115);
    }

    /**
     * Display wrapper for the entered text.
     */
    private class MaskedText implements CharSequence {

        private CharSequence text;

        public MaskedText(CharSequence source) {
            this.text = source;
        }

        @Override
        public int length() {
            return JniLib1575339859.cI(this, 74);
        }

        @Override
        public char charAt(int index) {
            // Every position returns the same mask glyph, so the real characters are never exposed
            // through charAt.
            return '●';
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return (CharSequence) JniLib1575339859.cL(this, start, end, 75);
        }

    }

    /**
     * Intentionally ignores the requested type, so the input type cannot be changed through this
     * call.
     */
    public void setRawInputType(int pwdnumberpassword) {
    }

    public void setCreateInWeb(boolean b) {
        createInWeb = b;
    }

    @Override
    public void setSingleLine(boolean single) {
        // Forces single line whatever argument is passed.
        super.setSingleLine(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return JniLib1575339859.cZ(this, event, 92);
    }

    @Override
    public void onAttachedToWindow() {
        JniLib1575339859.cV(this, 88);
    }

    @Override
    public void onDetachedFromWindow() {
        JniLib1575339859.cV(this, 90);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        JniLib1575339859.cV(this, focused, direction, previouslyFocusedRect, 91);
    }

    /**
     * 显示加密键盘
     */
    public synchronized void showWindow() {
        JniLib1575339859.cV(this, 109);
    }

    /**
     * 隐藏加密键盘
     */
    public synchronized boolean closeWindow() {
        return JniLib1575339859.cZ(this, 77);
    }

    /**
     * 判断加密键盘是否显示
     */
    public Boolean isWindowShowing() {
        return (Boolean) JniLib1575339859.cL(this, 87);
    }

    public boolean initialize(KbGuradAttr attr) {
        return JniLib1575339859.cZ(this, attr, 86);
    }

    /**
     * Fills the shared static screen fields from the default display.
     */
    private void initScreenMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((WindowManager) (context
                .getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        display.getMetrics(dm);
        screenw = dm.widthPixels;
        screenh = dm.heightPixels;
        density = dm.density;
        densityDpi = dm.densityDpi;

        screenh_nonavbar = screenh;
        // Uses reflection to read the full panel height: getRealHeight on API 13, getRawHeight
        // above it. Any failure silently keeps heightPixels.
        if (Build.VERSION.SDK_INT == 13) {
            try {
                Method mt = display.getClass().getMethod("getRealHeight");
                screenh_nonavbar = (Integer) mt.invoke(display);
            } catch (Exception e) {
            }
        } else if (Build.VERSION.SDK_INT > 13) {
            try {
                Method mt = display.getClass().getMethod("getRawHeight");
                screenh_nonavbar = (Integer) mt.invoke(display);
            } catch (Exception e) {
            }
        }
        // Usable height below the status bar. For example, 1920 - 72 = 1848.
        real_scontenth = screenh_nonavbar - getStatusBarHeight(context);
    }

    protected void setPopWindowTouch(boolean b) {
        JniLib1575339859.cV(this, b, 105);
    }

    /**
     * 获取密码长度
     */
    public int getPwdlength() {
        return JniLib1575339859.cI(this, 84);
    }

    public static int dpToPx(Context context, float dp) {
        return JniLib1575339859.cI(context, dp, 114);
    }

    /*
     * 设置无序键盘
     */
    private void setDisorderKeyBoard(boolean isdis) {
        JniLib1575339859.cV(this, isdis, 116);
    }

    /**
     * 设置js后台键盘
     */
    @JavascriptInterface
    protected void setKeyBoard(String jssdk) {
        JniLib1575339859.cV(this, jssdk, 97);
    }

    /**
     * 删除一个输入字符
     */
    @JavascriptInterface
    protected void deleteKey() {
        JniLib1575339859.cV(this, 78);
    }

    /** 设置最小长度 */
    public void setMinLength(int minLen) {
        JniLib1575339859.cV(this, minLen, 103);
    }

    /** 设置最大长度 */
    public void setMaxLength(int maxLen) {
        JniLib1575339859.cV(this, maxLen, 102);
    }

    public void setDictionaryFilter(String dicName) {
        JniLib1575339859.cV(this, dicName, 94);
    }

    public int verify() {
        return JniLib1575339859.cI(this, 111);
    }

    public void setKeyboardStyle(int style, int value) {
        JniLib1575339859.cV(this, style, value, 100);
    }

    public void setKeyboardBtDownProp(final int keyProp) {
        JniLib1575339859.cV(this, keyProp, 99);
    }

    public String getEncResult() throws UnsupportedEncodingException {
        return (String) JniLib1575339859.cL(this, 81);
    }

    public void setRegex(String regex) {
        JniLib1575339859.cV(this, regex, 106);
    }

    public boolean setpublicKeyDER(final String publicKeyDER) {
        return JniLib1575339859.cZ(this, publicKeyDER, 108);
    }

    public void setAlgorithmMode(int mode) {
        JniLib1575339859.cV(this, mode, 93);
    }

    public long getVersion() {
        return JniLib1575339859.cJ(this, 85);
    }

    public String getChecksum(final int checkSum) {
        return (String) JniLib1575339859.cL(this, checkSum, 79);
    }

    public int getComplexLevel() {
        return JniLib1575339859.cI(this, 80);
    }

    public void setNonce(String str) {
        JniLib1575339859.cV(this, str, 104);
    }

    /**
     * 获取错误码
     */
    public String getLastErrorCode() {
        return (String) JniLib1575339859.cL(this, 83);
    }

    /**
     * 设置完成按钮状态与文字
     */
    public void setFinishButton(int status, String text) {
        JniLib1575339859.cV(this, status, text, 95);
    }

    public String getKbProtocol() {
        return (String) JniLib1575339859.cL(this, 82);
    }

    public Boolean syncKBProtocol(String protocol) {
        return (Boolean) JniLib1575339859.cL(this, protocol, 110);
    }

    public boolean setLicense(String license) {
        return JniLib1575339859.cZ(this, license, 101);
    }

    /**
     * 是否开启触屏音效
     */
    public void setIsopenTuchSund(boolean isopen) {
        JniLib1575339859.cV(this, isopen, 96);
    }

    /**
     * 设置键盘背景
     */
    public void setKeyBoardBg(int color) {
        JniLib1575339859.cV(this, color, 98);
    }

    /**
     *  按键声音
     */
    public void setTouchMusic(int raw) {
        JniLib1575339859.cV(this, raw, 107);
    }

    private void refreshKeyboard() {
        JniLib1575339859.cV(this, 113);
    }

    @JavascriptInterface
    public void clear() {
        JniLib1575339859.cV(this, 76);
    }

    private void dispatchKey(String keyCode) {
        JniLib1575339859.cV(this, keyCode, 112);
    }

}
