/*
 * Password field that keeps entered characters in the native guard object rather than in its text:
 * setKeyBoard, deleteKey and clear update inputCount and guard together and add or remove one
 * maskChar per character, while MaskedText shows every text character as a dot. Focus or a tap
 * opens a PopupWindow holding SafeFullKeyboard, linked back through setPasswordInput; hardware
 * keys reach the same methods. With createInWeb set, these methods post Runnables that update
 * guard and call page functions on webView. guard exists only after initialize, which
 * onAttachedToWindow runs with kbAttr, so guard pass-through methods need that first.
 */
package com.galtaria.lib_safakeyboard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Editable;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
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

import com.galtaria.secsuite.keyboardguard.KbGuardJNILib;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

public class PwdInputEditText extends EditText {
    /**
     * Replaced by each initialize call and disposed in onDestroy; null before the first
     * initialize.
     */
    KbGuardJNILib guard; // 安全键盘JNI对象

    private Context context;
    /**
     * Set by initialize and cleared by onDestroy, so the next attach builds a new guard.
     */
    private boolean initialized = false;
    /**
     * Replaced from kbAttr in initialize; deleteKey removes exactly its length from the end of the
     * text.
     */
    private String maskChar = "*";
    private PopupWindow popupWindow; //安全键盘窗口
    private SafeFullKeyboard keyboard;
    private Activity activity;

    private OnFinishButtonEvent finishButtonListener;

    private int maxKeyboardHeight = 100;

    // 记录屏幕数据
    public static int screenw = -1;
    /**
     * These statics are shared by every instance and rewritten by initScreenMetrics each time a
     * field is constructed.
     */
    public static int screenh = -1;
    public static int screenh_nonavbar = -1;
    public static int real_scontenth = -1; // 屏幕高度减去状态栏高度
    public static float density = 1;
    public static int densityDpi = 160;

    private View maskView;

    private Window window;
    private int keyboardTop;
    private int keyboardHeight;
    private int keyboardMargin;
    private View keyboardView;

    /**
     * Chooses between editing this EditText directly and posting Runnables for a page in webView;
     * it also picks the popup's anchor view.
     */
    private boolean createInWeb;
    /**
     * 0 until setMaxLength runs, so setKeyBoard drops every character before initialize.
     */
    int maxLength;

    /**
     * Count of characters handed to guard; package-private so the Runnables can change it.
     */
    int inputCount;

    /**
     * Created on the constructing thread, so posted Runnables run on that thread's looper,
     * normally the UI thread.
     */
    private Handler handler = new Handler();

    // 初始化时的键盘设置，initialize 时按它布置键盘
    private KbGuradAttr kbAttr = new KbGuradAttr();

    public void setOnFinishButtonEvent(OnFinishButtonEvent mFinishButtonEvent) {
        finishButtonListener = mFinishButtonEvent;
    }

    public interface OnFinishButtonEvent {
        void onFinishButtonClick();
    }

    protected void setWebv(WebView webv) {
        // Needed whenever createInWeb is set: showWindow anchors to webView and the Runnables call
        // loadUrl on it.
        this.webView = webv;
    }

    WebView webView;

    public void onDestroy() {
        // Needs initialize to have run, since guard is disposed here; clearing initialized makes
        // the next attach create a fresh guard.
        closeWindow();
        guard.dispose();
        keyboard.releaseSound();
        initialized = false;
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

    @TargetApi(Build.VERSION_CODES.DONUT)
    private void initView() {
        // The context must be an Activity, or this cast throws ClassCastException.
        activity = (Activity) context;
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // On a device that isRunningInEmualtor matches, the process kills itself before any
        // further setup.
        if (SystemUtils.isRunningInEmualtor())
            android.os.Process.killProcess(android.os.Process.myPid());
        initScreenMetrics(context);
        // The view's text is neither saved nor restored with instance state.
        this.setSaveEnabled(false);
        setSingleLine();
        // Caps the text, and so the number of mask characters shown, at 20.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        // Below API 21 this call does not exist; hideSystemKeyboard in showWindow is then what
        // closes the system keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setShowSoftInputOnFocus(false);

        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Hardware keys go through the guard as well: delete removes the last character and a
                // printable key is entered like a tap on the keyboard.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    // Only key-down events are handled, so each press counts once.
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is consumed only when it actually closed the popup; otherwise it passes
                    // on.
                    return closeWindow();
                }
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    deleteKey();
                    return true;
                }
                int unicodeChar = event.getUnicodeChar();
                // Keys with no printable character, such as arrows or Shift, give 0 and are passed
                // on.
                if (unicodeChar != 0) {
                    dispatchKey(String.valueOf((char) unicodeChar));
                    return true;
                }
                return false;
            }
        });

        keyboard = new SafeFullKeyboard(getContext());
        keyboard.setPasswordInput(this);
        // The popup spans the full width and is as tall as the keyboard view.
        popupWindow = new PopupWindow(keyboard, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        keyboard.setOnFinishButtonEvent(new SafeFullKeyboard.OnFinishButtonListener() {
            @Override
            @JavascriptInterface
            public void onFinishButtonClick() {
                if (finishButtonListener != null) {
                    finishButtonListener.onFinishButtonClick();
                }
            }
        });

        // Replaces how the text is displayed: every character shows as the mask glyph.
        this.setTransformationMethod(new TransformationMethod() {
            // Focus changes need no work because the mask does not depend on focus.
            public void onFocusChanged(View view, CharSequence text, boolean isFocus, int m, Rect r) {
            }

            @Override
            public CharSequence getTransformation(CharSequence source, View view) {
                return new MaskedText(source);
            }
        });
    }

    public static int getStatusBarHeight(Context context) {
        // Reads the framework's status bar dimension; returns 0 when that resource id is not
        // found.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Keeps the source length so the layout measures the right number of characters, but every
     * character reads as a dot, also after subSequence.
     */
    private class MaskedText implements CharSequence {

        private CharSequence text;

        public MaskedText(CharSequence source) {
            this.text = source;
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public char charAt(int index) {
            return '●';
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new MaskedText(text.subSequence(start, end));
        }

    }

    /**
     * Empty, so calls to it change nothing.
     */
    public void setRawInputType(int type) {
    }

    public void setCreateInWeb(boolean b) {
        createInWeb = b;
    }

    @Override
    public void setSingleLine(boolean single) {
        // Any argument, false included, keeps the field single-line; the no-argument setSingleLine
        // in initView also arrives here.
        super.setSingleLine(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap focuses the field and opens the secure keyboard; the system keyboard stays closed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            requestFocus();
            showWindow();
        }
        // Returning true without calling super consumes every touch event, so the base EditText
        // never moves the cursor or selects text.
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs initialize only when not yet initialized, with the attributes last passed to
        // initialize or the defaults.
        if (!initialized) {
            initialize(kbAttr);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Dismisses the popup before the view leaves its window.
        closeWindow();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Gaining focus opens the keyboard and losing it closes it.
        if (focused) {
            showWindow();
        } else {
            closeWindow();
        }
    }

    /**
     * 显示加密键盘
     */
    public synchronized void showWindow() {
        // Returning early avoids showing the popup twice.
        if (popupWindow.isShowing()) {
            return;
        }
        SystemUtils.hideSystemKeyboard(this);
        // With createInWeb the popup anchors to webView, so webView must be set; otherwise to the
        // activity's decor view. Gravity.BOTTOM with zero offsets places it at the bottom of the
        // window.
        View parent = createInWeb ? webView : activity.getWindow().getDecorView();
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 隐藏加密键盘
     */
    public synchronized boolean closeWindow() {
        // The result tells the key listener whether Back was consumed.
        if (!popupWindow.isShowing()) {
            return false;
        }
        popupWindow.dismiss();
        return true;
    }

    /**
     * 判断加密键盘是否显示
     */
    public Boolean isWindowShowing() {
        return popupWindow.isShowing();
    }

    public boolean initialize(KbGuradAttr attr) {
        // Order matters: the old guard is disposed and a new one created before regex, lengths and
        // shuffle are passed on, since those calls need guard. Resetting inputCount and clearing
        // the text matches the empty new guard. Always returns true.
        if (guard != null) {
            guard.dispose();
        }
        kbAttr = attr;
        guard = new KbGuardJNILib(context, attr.name);
        maskChar = attr.maskChar;
        inputCount = 0;
        setText("");
        guard.setRegex(attr.accepts);
        setMinLength(attr.minLength);
        setMaxLength(attr.maxLength);
        setDisorderKeyBoard(attr.kbdRandom);
        refreshKeyboard();
        initialized = true;
        return true;
    }

    private void initScreenMetrics(Context context) {
        // Starts from heightPixels; on API 13 getRealHeight and above it getRawHeight are looked
        // up by reflection, and any failure leaves heightPixels in place. Example: a height of
        // 1920 and a status bar of 63 give real_scontenth 1857.
        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((WindowManager) (context
                .getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        display.getMetrics(dm);
        screenw = dm.widthPixels;
        screenh = dm.heightPixels;
        density = dm.density;
        densityDpi = dm.densityDpi;

        screenh_nonavbar = screenh;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method mt = display.getClass().getMethod("getRealHeight");
                screenh_nonavbar = (Integer) mt.invoke(display);
            } catch (Exception e) {
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method mt = display.getClass().getMethod("getRawHeight");
                screenh_nonavbar = (Integer) mt.invoke(display);
            } catch (Exception e) {
            }
        }
        real_scontenth = screenh_nonavbar - getStatusBarHeight(context);
    }

    protected void setPopWindowTouch(boolean b) {
        popupWindow.setOutsideTouchable(b);
    }

    /**
     * 获取密码长度
     */
    public int getPwdlength() {
        // Asks guard for the length rather than returning inputCount.
        return guard.getLength();
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5, so 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /*
     * 设置无序键盘
     */
    private void setDisorderKeyBoard(boolean isdis) {
        keyboard.setShuffleNeeded(isdis);
    }

    /**
     * 设置js后台键盘
     */
    @JavascriptInterface
    protected void setKeyBoard(String pwdChar) {
        // JavascriptInterface methods run on a background thread, so the web path posts the change
        // to the handler instead of touching the view here.
        if (createInWeb) {
            handler.post(new PushCharRunnable(this, pwdChar));
            return;
        }
        // Characters past maxLength are dropped; the field shows one mask character for each one
        // that the guard holds.
        if (inputCount < maxLength) {
            inputCount++;
            guard.pushPwdChar(pwdChar);
            append(maskChar);
        }
    }

    /**
     * 删除一个输入字符
     */
    @JavascriptInterface
    protected void deleteKey() {
        if (createInWeb) {
            handler.post(new DeleteCharRunnable(this));
            return;
        }
        // Nothing happens at a zero count. Otherwise the last maskChar.length() characters are
        // cut, and Math.max keeps the start at 0 for shorter text; text "***" with mask "*"
        // deletes range 2 to 3.
        if (inputCount > 0) {
            inputCount--;
            guard.popPwdChar();
            Editable text = getText();
            text.delete(Math.max(0, text.length() - maskChar.length()), text.length());
        }
    }

    /** 设置最小长度 */
    public void setMinLength(int minLen) {
        // Needs guard, so initialize must have run.
        guard.setMinLength(minLen);
    }

    /** 设置最大长度 */
    public void setMaxLength(int maxLen) {
        // The local copy is what setKeyBoard and PushCharRunnable compare against.
        maxLength = maxLen;
        guard.setMaxLength(maxLen);
    }

    public void setDictionaryFilter(String dicName) {
        guard.setDictFilter(dicName);
    }

    public int verify() {
        return guard.verify();
    }

    /**
     * style 0 数字删除键背景, 1 字母与符号删除键背景, 2 数字键背景, 3 数字键文字颜色, 4 字母与符号键背景,
     * 5 字母与符号键文字颜色, 6 键盘背景, 7 小写状态大小写键背景, 8 大写锁定大小写键背景, 9 单次大写大小写键背景;
     * value 为对应的资源 id
     */
    public void setKeyboardStyle(int style, int value) {
        // Style numbers other than 0 to 9 change nothing.
        switch (style) {
            case 0:
                keyboard.setNumDeleteKeyBg(value);
                break;
            case 1:
                keyboard.setLetterDeleteKeyBg(value);
                break;
            case 2:
                keyboard.setNumKeyBg(value);
                break;
            case 3:
                keyboard.setNumKeyTextColor(value);
                break;
            case 4:
                keyboard.setLetterAndSymbleKeyBg(value);
                break;
            case 5:
                keyboard.setLetterAndSymbleKeyTextColor(value);
                break;
            case 6:
                keyboard.setKeyBoardBg(value);
                break;
            case 7:
                keyboard.setLowercaseKeybg(value);
                break;
            case 8:
                keyboard.setUppercaseKeybg(value);
                break;
            case 9:
                keyboard.setoneLetterUppercaseKeybg(value);
                break;
            default:
                break;
        }
    }

    public void setKeyboardBtDownProp(final int keyProp) {
        keyboard.setKeyboardBtDownProp(keyProp);
    }

    public String getEncResult() throws UnsupportedEncodingException {
        return guard.getEncResult();
    }

    public void setRegex(String regex) {
        guard.setRegex(regex);
    }

    public boolean setpublicKeyDER(final String publicKeyDER) {
        return guard.setpublicKeyDER(publicKeyDER);
    }

    public void setAlgorithmMode(int mode) {
        guard.setAlgorithmMode(mode);
    }

    public long getVersion() {
        return guard.getVersion();
    }

    public String getChecksum(final int checkType) {
        return guard.getChecksum(checkType);
    }

    public int getComplexLevel() {
        return guard.getComplexLevel();
    }

    public void setNonce(String nonce) {
        guard.setNonce(nonce);
    }

    /**
     * 获取错误码
     */
    public String getLastErrorCode() {
        return guard.getLastErrorCode();
    }

    /**
     * 设置完成按钮状态与文字
     */
    public void setFinishButton(int status, String text) {
        keyboard.setFinishButtonEventTag(status, text);
    }

    public String getKbProtocol() {
        return guard.getKbProtocol();
    }

    public Boolean syncKBProtocol(String protocol) {
        return guard.syncKBProtocol(protocol);
    }

    public boolean setLicense(String license) {
        return guard.setLicense(license);
    }

    /**
     * 是否开启触屏音效
     */
    public void setIsopenTuchSund(boolean isopen) {
        keyboard.setIsopenTuchSund(isopen);
    }

    /**
     * 设置键盘背景
     */
    public void setKeyBoardBg(int color) {
        keyboard.setKeyBoardBg(color);
    }

    /**
     *  按键声音
     */
    public void setTouchMusic(int raw) {
        keyboard.setTouchMusic(raw);
    }

    private void refreshKeyboard() {
        // Applies the keyboard type and mode from the attributes last passed to initialize.
        keyboard.configure(kbAttr.softkbdType, kbAttr.softkbdMode);
    }

    @JavascriptInterface
    public void clear() {
        // The web path is posted for the same thread reason as setKeyBoard.
        if (createInWeb) {
            handler.post(new ClearRunnable(this));
            return;
        }
        // guard is reset only when characters were counted, but the text is cleared in every case.
        if (inputCount > 0) {
            inputCount = 0;
            guard.setPwdEidtextClear();
        }
        setText("");
    }

    private void dispatchKey(String pwdChar) {
        // Hardware keys share setKeyBoard, so they get the same length limit, masking and web
        // handling.
        setKeyBoard(pwdChar);
    }

}
