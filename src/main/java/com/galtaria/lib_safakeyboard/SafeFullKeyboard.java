/*
 * Draws a password keyboard inside this FrameLayout and sends each pressed key's character to a
 * PwdInputEditText. One inflated layout holds a number pad, a letter panel, a two-page symbol
 * panel and a shared row of function keys. setmKeyBoardType shows the right panels and sets mode,
 * and onClick uses mode to pick which id table and which label table a pressed key is looked up
 * in. Keys are matched by index: the view at letterKeyIds[i], symbolKeyIds[i] or numberKeyIds[i]
 * shows and types the label at the same index, and the refresh methods may shuffle those labels in
 * place. onTouch runs alongside the clicks, showing a preview bubble on key down and turning shift
 * taps into one-shot or locked uppercase; setPasswordInput has to be called before typing, delete
 * or enter reach onClick.
 */
package com.galtaria.lib_safakeyboard;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as both click and touch listener on its keys, so every key event arrives
 * through onClick and onTouch below.
 */
public final class SafeFullKeyboard extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
	private final int previewDelayMs = 200;
    /**
     * Kept for loading sounds and for the SystemUtils dp conversions in onTouch.
     */
    private Context context;
    private LinearLayout row1Layout;
    private LinearLayout row2Layout;
    private LinearLayout row3Layout;
    private LinearLayout symbolRow1Layout;
    private LinearLayout symbolRow2Layout;
    private LinearLayout symbolRow3Layout;
    private LinearLayout currentPopupLayout;

    private SoundPool soundPool;// 管理声音的
    /**
     * Sound id returned by soundPool.load; initViews loads the default click sound, setTouchMusic
     * replaces the id, and onClick plays whichever id is current.
     */
    private int sourceid = 0;

    /**
     * 键盘按钮是否打开点击声音效果
     */
    private boolean isopenTuchSund;

    /**
     * Ids of the 26 letter keys in on-screen order: ten in the top row, nine in the middle and
     * seven at the bottom. An index into this array is a key's slot; letters, letterLayoutIds and
     * the preview code all use the same slot number.
     */
    private static final Integer[] letterKeyIds = new Integer[]{R.id.key_q, R.id.key_w, R.id.key_e, R.id.key_r,
            R.id.key_t, R.id.key_y, R.id.key_u, R.id.key_i, R.id.key_o, R.id.key_p, R.id.key_a, R.id.key_s, R.id.key_d,
            R.id.key_f, R.id.key_g, R.id.key_h, R.id.key_j, R.id.key_k, R.id.key_l, R.id.key_z, R.id.key_x, R.id.key_c,
            R.id.key_v, R.id.key_b, R.id.key_n, R.id.key_m};

    /**
     * Containers of the letter keys, parallel to letterKeyIds; onTouch takes the one at the
     * pressed key's slot as currentPopupLayout.
     */
    private static final Integer[] letterLayoutIds = new Integer[]{R.id.ll_q, R.id.ll_w, R.id.ll_e, R.id.ll_r,
            R.id.ll_t, R.id.ll_y, R.id.ll_u, R.id.ll_i, R.id.ll_o, R.id.ll_p, R.id.ll_a, R.id.ll_s, R.id.ll_d,
            R.id.ll_f, R.id.ll_g, R.id.ll_h, R.id.ll_j, R.id.ll_k, R.id.ll_l, R.id.ll_z, R.id.ll_x, R.id.ll_c,
            R.id.ll_v, R.id.ll_b, R.id.ll_n, R.id.ll_m};

    /**
     * Labels for the letter slots, in QWERTY order until a shuffle reorders this array in place.
     * They are kept lowercase, and uppercase is produced when they are drawn and when they are
     * typed.
     */
    private String[] letters = {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "a", "s", "d", "f", "g", "h",
            "j", "k", "l", "z", "x", "c", "v", "b", "n", "m"};

    /**
     * Ids of the 25 symbol keys: ten in the first row, ten in the second and five in the third.
     * Both symbol pages reuse these same buttons and change only their labels.
     */
    private static Integer[] symbolKeyIds = new Integer[]{R.id.key_chr_11, R.id.key_chr_12, R.id.key_chr_13,
            R.id.key_chr_14, R.id.key_chr_15, R.id.key_chr_16, R.id.key_chr_17, R.id.key_chr_18, R.id.key_chr_19,
            R.id.key_chr_1a, R.id.key_chr_21, R.id.key_chr_22, R.id.key_chr_23, R.id.key_chr_24, R.id.key_chr_25,
            R.id.key_chr_26, R.id.key_chr_27, R.id.key_chr_28, R.id.key_chr_29, R.id.key_chr_2a, R.id.key_chr_31,
            R.id.key_chr_32, R.id.key_chr_33, R.id.key_chr_34, R.id.key_chr_35};

    /**
     * Containers of the symbol keys, parallel to symbolKeyIds and used the same way as
     * letterLayoutIds.
     */
    private static Integer[] symbolLayoutIds = new Integer[]{R.id.ll_chr_11, R.id.ll_chr_12, R.id.ll_chr_13,
            R.id.ll_chr_14, R.id.ll_chr_15, R.id.ll_chr_16, R.id.ll_chr_17, R.id.ll_chr_18, R.id.ll_chr_19,
            R.id.ll_chr_1a, R.id.ll_chr_21, R.id.ll_chr_22, R.id.ll_chr_23, R.id.ll_chr_24, R.id.ll_chr_25,
            R.id.ll_chr_26, R.id.ll_chr_27, R.id.ll_chr_28, R.id.ll_chr_29, R.id.ll_chr_2a, R.id.ll_chr_31,
            R.id.ll_chr_32, R.id.ll_chr_33, R.id.ll_chr_34, R.id.ll_chr_35};
    /**
     * Labels for symbol page 1, one per slot of symbolKeyIds; onClick reads symbolsPrimary[pos]
     * while mode is MODE_CHR_1.
     */
    private String[] symbolsPrimary = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-", "/", ":", ";",
            "(", ")", "$", "&", "@", "\"", ".", ",", "?", "!", "'"};

    /**
     * Labels for symbol page 2. Its last five entries are the same characters as page 1's, so the
     * third-row keys type the same thing on both pages unless a shuffle moves them.
     */
    private String[] symbolsSecondary = {"[", "]", "{", "}", "#", "%", "^", "*", "+", "=", "_", "\\", "|", "~",
            "<", ">", "€", "£", "¥", "•", ".", ",", "?", "!", "'"};

    /**
     * Ids of the ten keys on the separate number pad, which onClick consults only in MODE_NUM.
     */
    private static final Integer[] numberKeyIds = new Integer[]{R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_0};

    private String[] numberLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

    
    /**
     * All 51 letter and symbol key ids, letters first. Membership decides which keys get a preview
     * bubble and which keys the letter and symbol styling setters recolour; number pad keys are
     * not in it.
     */
    private List<Integer> keyIds;
    /**
     * A single bubble reused for every key preview; showPopup moves and resizes it, and ACTION_UP
     * hides it.
     */
    private TextView previewText;
    protected PwdInputEditText passwordInput;// 输入的
    /**
     * When true, each refresh of a page reorders that page's label array before drawing it.
     */
    private boolean shuffleNeeded;

    //模式标记
    private enum KeyboardMode {
        MODE_ABC_LOW, // 字母模式--小写
        MODE_ABC_UP, // 字母模式--大写
        MODE_ABC_ONELETTERUP, // 字母模式--仅仅第一个是大写
        MODE_CHR_1, MODE_CHR_2, // 符号模式
        MODE_NUM  // 数字模式
    }
    /**
     * Current page and case. It is set by setmKeyBoardType, toggleSymbolPage, toggleUpperCase and
     * the shift handling in onTouch, and onClick reads it to pick both the id table and the label
     * table for a pressed key.
     */
    private KeyboardMode mode;
    /**
     * Last values passed to setLetterAndSymbleKeyBg and setLetterAndSymbleKeyTextColor, stored
     * even when they are 0.
     */
    private int letterSymbolKeyBg;
    private int letterSymbolKeyTextColor;
    /**
     * Last board background given to setKeyBoardBg, returned unchanged by getKeyBoardBg.
     */
    private int keyBoardBg;
    /**
     * Optional backgrounds for the shift key in its three states. 0 keeps the built-in selector
     * and icon, while any other id replaces the background and clears the icon.
     */
    private int lowercaseKeyBg;
    private int uppercaseKeyBg;
    private int oneLetterUppercaseKeyBg;
    /**
     * Preview bubbles show on key down only while this is 0; configure and setKeyboardBtDownProp
     * set it.
     */
    private int touchPreviewMode;

    /**
     * 0 sends the enter key to passwordInput.closeWindow(), and any other value hands the press to
     * finishButtonListener instead.
     */
    private int finishButtonMode;

    /**
     * Callback for the enter key, used when finishButtonMode is not 0.
     */
    public interface OnFinishButtonListener {
        void onFinishButtonClick();
    }

    private OnFinishButtonListener finishButtonListener;

    /**
     * Replaces any earlier listener. With null and a non-zero finishButtonMode, enter does
     * nothing.
     */
    public void setOnFinishButtonEvent(OnFinishButtonListener finishButtonListener) {
        this.finishButtonListener = finishButtonListener;
    }

    /**
     * Builds the views first, because configure looks up the inflated keys; configure(0, 0) then
     * lays out a first page with previews enabled.
     */
    protected SafeFullKeyboard(Context context) {
        super(context);
        this.context=context;
        initViews();
        configure(0, 0);
    }

    /**
     * Same setup as the one-argument constructor, for inflation from XML.
     */
    protected SafeFullKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initViews();
        configure(0, 0);
    }

    /**
     * Target for every typed character, delete and close. onClick calls it for these keys without
     * a null check, so it must be set before the first such press.
     */
    protected void setPasswordInput(PwdInputEditText passwordInput) {
        this.passwordInput = passwordInput;
    }

    /**
     * Creates the sound pool, inflates the keyboard layout as this view's only child, caches the
     * row containers and the preview, wires the function keys and fills keyIds. Character keys get
     * their listeners later, in the refresh methods, so a page's keys respond only once that page
     * has been laid out.
     */
    private void initViews() {
        //初始化声音：最多 10 个音频流，系统声音类型
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);

		/*
		 * 加载按键提示音，加载到SoundPool才能进行播放。
		 */
        sourceid = soundPool.load(context, R.raw.dtmf, 1);

        // 初始化控件
        removeAllViews();
        keyIds = new ArrayList<Integer>();

        // The view is inflated with no parent and added directly; removeAllViews above leaves it
        // as the only child, so the findViewById calls below search just this layout.
        addView(inflate(getContext(), R.layout.keyboard, null));

        previewText = findViewById(R.id.txt_preview);

        //字母键盘的三行布局
        row1Layout = findViewById(R.id.re1_layout1);
        row2Layout = findViewById(R.id.re1_layout2);
        row3Layout = findViewById(R.id.re1_layout3);
        //符号键盘的三行布局
        symbolRow1Layout = findViewById(R.id.symbol_layout1);
        symbolRow2Layout = findViewById(R.id.symbol_layout2);
        symbolRow3Layout = findViewById(R.id.symbol_layout3);

        // 功能键
        findViewById(R.id.key_del).setOnClickListener(this);
        findViewById(R.id.key_abc_del).setOnClickListener(this);
        findViewById(R.id.key_space).setOnClickListener(this);
        findViewById(R.id.key_enter).setOnClickListener(this);
        findViewById(R.id.key_upper).setOnClickListener(this);
        // Shift also gets a touch listener because case switching happens on ACTION_UP in onTouch.
        findViewById(R.id.key_upper).setOnTouchListener(this);
        findViewById(R.id.key_symbol_del).setOnClickListener(this);
        findViewById(R.id.key_symbol_2).setOnClickListener(this);
        findViewById(R.id.key_abc123).setOnClickListener(this);

        // Letters first, then symbols, giving 26 + 25 = 51 ids.
        for (int i = 0; i < letterKeyIds.length; i++) {
            keyIds.add(letterKeyIds[i]);
        }

        for (int i = 0; i < symbolKeyIds.length; i++) {
            keyIds.add(symbolKeyIds[i]);
        }
    }

    /**
     * 切换第一/二页键盘
     *
     * @param fromfirst 是否是从第一页切换过去的
     */
    private void toggleSymbolPage(KeyboardMode fromfirst) {
        // Any mode other than MODE_CHR_1, including the letter modes, leads to page 1. Panel
        // visibility is not changed here, so the symbol panel must already be showing.
        if (fromfirst == KeyboardMode.MODE_CHR_1) {
            mode = KeyboardMode.MODE_CHR_2;
            ((Button) findViewById(R.id.key_symbol_2)).setText("123");
            // With shuffling on, each switch to page 2 reorders symbolsSecondary again.
            refreshSymbolKeys(symbolsSecondary);
        } else {
            mode = KeyboardMode.MODE_CHR_1;
            ((Button) findViewById(R.id.key_symbol_2)).setText(getResources()
                    .getString(R.string.safe_keyboard_key_symbol));
            refreshSymbolKeys(symbolsPrimary);
        }
    }


    /**
     * 刷新所有的数字键
     */
    protected void refreshNumberKeys() {
        if (shuffleNeeded) {
            // Arrays.asList is backed by numberLabels, so the shuffle reorders this keyboard's
            // array in place and toArray writes it back into the same array. Label i on screen and
            // numberLabels[i] read in onClick therefore always match.
            final List<String> list = Arrays.asList(numberLabels);
            Collections.shuffle(list);
            numberLabels = list.toArray(numberLabels);
        }
        // Labels and click listeners are set together. This is the only place number keys get a
        // listener, so the pad responds after its first refresh.
        for (int i = 0; i < numberKeyIds.length; ++i) {
            final int resId = numberKeyIds[i];
            ((Button) findViewById(resId)).setText(numberLabels[i]);
            ((Button) findViewById(resId)).setOnClickListener(this);
        }

    }

    /**
     * 刷新所有的字母键
     *
     * @param isUpperCase 是否大写
     */

    protected void refreshLetterKeys(boolean isUpperCase) {
        // Letters are reshuffled on every refresh, which includes every return to the letter page
        // through setmKeyBoardType(0).
        if (shuffleNeeded) {
            // Same in-place shuffle as for digits. Each keyboard has its own letters, and
            // refreshLetterCase and onClick keep reading letters[i] for the key at letterKeyIds[i].
            final List<String> list = Arrays.asList(letters);
            Collections.shuffle(list);
            letters = list.toArray(letters);
        }
        // Sets the text, click listener and touch listener for all 26 slots. Uppercase uses
        // Locale.ROOT, the same as onClick, so the drawn letter matches the typed one.
        for (int i = 0; i < letterKeyIds.length; ++i) {
            final Button button = findViewById(letterKeyIds[i]);
            if (isUpperCase) {
                button.setText(letters[i].toUpperCase(Locale.ROOT));
            } else {
                button.setText(letters[i]);
            }
            button.setOnClickListener(this);
            button.setOnTouchListener(this);
        }

    }

    /**
     * 刷新所有的符号键
     */
    protected void refreshSymbolKeys(String[] symbols) {
        if (shuffleNeeded) {
            // The shuffle acts on the array passed in, so passing symbolsPrimary or
            // symbolsSecondary reorders that array itself. This keeps onClick's
            // symbolsPrimary[pos] and symbolsSecondary[pos] aligned with the labels. Every page
            // switch reshuffles again when shuffleNeeded is set.
            final List<String> list = Arrays.asList(symbols);
            Collections.shuffle(list);
            symbols = list.toArray(symbols);
        }

        // The labels are drawn as passed. Which page onClick reads from depends only on mode, so
        // callers set mode to match the array they pass.
        for (int i = 0; i < symbolKeyIds.length; ++i) {
            final Button button = findViewById(symbolKeyIds[i]);
            button.setText(symbols[i]);
            button.setOnClickListener(this);
            button.setOnTouchListener(this);
        }
    }

    /**
     * 设置软键盘显示状态
     *
     */
    private void setmKeyBoardType(int keyboardType) {
        // Codes: 0 for lowercase letters, 1 for the number pad alone, 2 for symbol page 1 and 3
        // for locked uppercase letters; any other value changes nothing. The number pad hides
        // kb_commonkey, the shared function row, and the other three codes show it.
        switch (keyboardType) {
            case 0:
                mode = KeyboardMode.MODE_ABC_LOW;
                findViewById(R.id.kb_num).setVisibility(View.GONE);
                findViewById(R.id.kb_abc).setVisibility(View.VISIBLE);
                findViewById(R.id.kb_symbol).setVisibility(View.GONE);
                findViewById(R.id.kb_commonkey).setVisibility(View.VISIBLE);
                // A custom lowercase background replaces both the background and the icon. Without
                // one, the default lowercase look is restored.
                if (lowercaseKeyBg != 0) {
                    applyKeyBackground((ImageView) findViewById(R.id.key_upper), lowercaseKeyBg);
                    ((ImageView) findViewById(R.id.key_upper)).setImageDrawable(null);
                } else {
                    ((ImageView) findViewById(R.id.key_upper)).setBackgroundResource(R.drawable.dark_round_bg_selector);
                    ((ImageView) findViewById(R.id.key_upper)).setImageDrawable(getResources().getDrawable(R.mipmap.lowercase));
                }
                ((Button) findViewById(R.id.key_abc123)).setText(getResources().getString(R.string.safe_keyboard_key_num));
                // Each entry to the letter page redraws the letters in lowercase, and with
                // shuffling on refreshLetterKeys also gives them a new order.
                refreshLetterCase(false);
                refreshLetterKeys(false);
                break;
            case 1:
                // The number pad uses its own delete key, key_del, and shows no space, enter or
                // page-switch keys.
                mode = KeyboardMode.MODE_NUM;

                findViewById(R.id.kb_num).setVisibility(View.VISIBLE);
                findViewById(R.id.kb_abc).setVisibility(View.GONE);
                findViewById(R.id.kb_symbol).setVisibility(View.GONE);
                findViewById(R.id.kb_commonkey).setVisibility(View.GONE);
                refreshNumberKeys();
                break;
            case 2:
                // Switching to symbols always starts on page 1 and relabels both the page key and
                // the ABC/123 key.
                mode = KeyboardMode.MODE_CHR_1;
                findViewById(R.id.kb_num).setVisibility(View.GONE);
                findViewById(R.id.kb_abc).setVisibility(View.GONE);
                findViewById(R.id.kb_symbol).setVisibility(View.VISIBLE);
                findViewById(R.id.kb_commonkey).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.key_symbol_2)).setText(getResources().getString(R.string.safe_keyboard_key_symbol));
                refreshSymbolKeys(symbolsPrimary);
                ((Button) findViewById(R.id.key_abc123)).setText(getResources().getString(R.string.safe_keyboard_key_abc));
                break;
            case 3:
                // This path always sets the built-in lock look; uppercaseKeyBg is applied only
                // through toggleUpperCase.
                mode = KeyboardMode.MODE_ABC_UP;
                findViewById(R.id.kb_num).setVisibility(View.GONE);
                findViewById(R.id.kb_abc).setVisibility(View.VISIBLE);
                findViewById(R.id.kb_symbol).setVisibility(View.GONE);
                findViewById(R.id.kb_commonkey).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.key_upper)).setBackgroundResource(R.drawable.white_round_bg_selector);
                ((ImageView) findViewById(R.id.key_upper)).setImageDrawable(getResources().getDrawable(R.mipmap.case_lock));
                refreshLetterKeys(true);
                ((Button) findViewById(R.id.key_abc123)).setText(getResources().getString(R.string.safe_keyboard_key_num));
                break;
            default:
                break;
        }

    }

    /**
     * 字母数字键盘相互切换
     */
    private void toggleAbcNumPage() {
        // "123" opens symbol page 1, whose first row holds the digits; "ABC" goes back to letters.
        if (mode == KeyboardMode.MODE_CHR_1 || mode == KeyboardMode.MODE_CHR_2) {
            setmKeyBoardType(0);
        } else {
            setmKeyBoardType(2);
        }
    }

    /**
     * Steps the letter case. UP and ONELETTERUP go back to LOW, and LOW goes to UP when
     * capsLockPending is set or to ONELETTERUP otherwise. Symbol and number modes match no case
     * and change nothing. Only the labels are recased, and their order is kept.
     */
    private void toggleUpperCase() {
        switch (mode) {
            case MODE_ABC_UP:
            case MODE_ABC_ONELETTERUP:
                mode = KeyboardMode.MODE_ABC_LOW;
                if (lowercaseKeyBg != 0) {
                    applyKeyBackground((ImageView) findViewById(R.id.key_upper), lowercaseKeyBg);
                    ((ImageView) findViewById(R.id.key_upper)).setImageDrawable(null);
                } else {
                    ((ImageView) findViewById(R.id.key_upper)).setBackgroundResource(R.drawable.dark_round_bg_selector);
                    ((ImageView) findViewById(R.id.key_upper)).setImageDrawable(getResources().getDrawable(R.mipmap.lowercase));
                }

                refreshLetterCase(false);
                break;
            case MODE_ABC_LOW:
                // capsLockPending is set by the second of two quick shift taps in onTouch and
                // cleared by the single-tap timer.
                if (capsLockPending) {
                    mode = KeyboardMode.MODE_ABC_UP;
                    if (uppercaseKeyBg != 0) {
                        applyKeyBackground((ImageView) findViewById(R.id.key_upper), uppercaseKeyBg);
                        ((ImageView) findViewById(R.id.key_upper)).setImageDrawable(null);
                    } else {
                        ((ImageView) findViewById(R.id.key_upper)).setBackgroundResource(R.drawable.white_round_bg_selector);
                        ((ImageView) findViewById(R.id.key_upper)).setImageDrawable(getResources().getDrawable(R.mipmap.case_lock));
                    }

                } else {
                    // One-shot uppercase: onClick types the next letter in uppercase and then
                    // returns to MODE_ABC_LOW.
                    mode = KeyboardMode.MODE_ABC_ONELETTERUP;
                    if (oneLetterUppercaseKeyBg != 0) {
                        applyKeyBackground((ImageView) findViewById(R.id.key_upper), oneLetterUppercaseKeyBg);
                        ((ImageView) findViewById(R.id.key_upper)).setImageDrawable(null);
                    } else {
                        ((ImageView) findViewById(R.id.key_upper)).setBackgroundResource(R.drawable.white_round_bg_selector);
                        ((ImageView) findViewById(R.id.key_upper)).setImageDrawable(getResources().getDrawable(R.mipmap.keyboard_lowercase));
                    }
                }

                refreshLetterCase(true);
                break;
        }
    }

    /* 设置按键背景 */
    private void applyKeyBackground(View targetKey, int backgroundResourceId) {
        targetKey.setBackgroundResource(backgroundResourceId);
    }

    /**
     * 刷新大小写显示。
     */
    private void refreshLetterCase(boolean isUpperCase) {
        // Relabels the 26 letter keys in their current order without shuffling or touching
        // listeners, so a case change never moves keys.
        for (int i = 0; i < letterKeyIds.length; i++) {
            final String ch = letters[i];
            String chStr;
            if (isUpperCase) {
                chStr = ch.toUpperCase(Locale.ROOT);
            } else {
                chStr = ch.toLowerCase();
            }
            final TextView button = findViewById(letterKeyIds[i]);
            button.setText(chStr);
        }
    }

    /**
     * Function keys are matched by id first. Character keys are then looked up in the id table for
     * the current mode, and the label at the same index is typed. A key whose id is not in that
     * table leaves pos at -1 and types nothing.
     */
    @Override
    public void onClick(View view) {

        /* 使按键具有提示音功能 */
        if (isopenTuchSund) {
            // Plays the current sound at full volume on both channels, with priority 0, no loop
            // and normal rate, for any clicked key including the function keys.
            soundPool.play(sourceid, 1.0f, 1.0f, 0, 0, 1.0f);
        }

        // Index of the clicked key in the current mode's id table, or -1 until it is found.
        int pos = -1;
        final int id = view.getId();

        if (id == R.id.key_space) {//空格
            passwordInput.setKeyBoard(" ");
        } else if (id == R.id.key_del//数字键盘的删除键
                || id == R.id.key_abc_del//英文模式下的删除键
                || id == R.id.key_symbol_del) {//符号模式下的删除键
            passwordInput.deleteKey();
        } else if (id == R.id.key_upper) {
            // 大小写切换在 onTouch 中处理
        } else if (id == R.id.key_abc123) {//字母键 数字键 和其他键切换
            toggleAbcNumPage();
        } else if (id == R.id.key_enter) {//确定键
            // Mode 0 calls passwordInput.closeWindow(). Otherwise only a registered listener is
            // told, and without one the press has no effect.
            if (finishButtonMode == 0) {
                passwordInput.closeWindow();
            } else if (finishButtonListener != null) {
                finishButtonListener.onFinishButtonClick();
            }
        } else if (id == R.id.key_symbol_2) {//标点符号键 按键切换
            // Passing the current mode flips the page: page 1 goes to page 2, and page 2 goes back
            // to page 1.
            toggleSymbolPage(mode);
        } else {
                switch (mode) {
                    case MODE_ABC_LOW://字母键盘,小写模式下
                        // A linear scan over the 26 letter slots; the ids are distinct, so at most
                        // one slot matches.
                        for (int i = 0; i < letterKeyIds.length; i++) {
                            if (view.getId() == letterKeyIds[i]){
                                pos = i;
                            }
                        }
                        if (pos != -1) {
                            final String letter = letters[pos];
                            passwordInput.setKeyBoard(letter);
                        }
                        break;
                    case MODE_ABC_UP://字母键盘,大写模式下
                        for (int i = 0; i < letterKeyIds.length; i++) {
                            if (view.getId() == letterKeyIds[i]) {
                                pos = i;
                            }

                        }
                        if (pos != -1) {
                            // Types letters[pos] in uppercase without changing mode, so caps lock
                            // stays on.
                            final String letter = letters[pos];
                            String upperLetter = letter.toUpperCase(Locale.ROOT);
                            passwordInput.setKeyBoard(upperLetter);
                        }
                        break;
                    case MODE_ABC_ONELETTERUP://字母键盘，一次大写模式下
                        for (int i = 0; i < letterKeyIds.length; i++) {
                            if (view.getId() == letterKeyIds[i]) {
                                pos = i;
                            }
                        }
                        if (pos != -1) {
                            final String letter = letters[pos];
                            // Example: in MODE_ABC_ONELETTERUP a tap on the slot showing "G" types
                            // "G". Mode then drops to MODE_ABC_LOW and the labels return to
                            // lowercase, so the next tap types a lowercase letter.
                            passwordInput.setKeyBoard(letter.toUpperCase(Locale.ROOT));
                            mode = KeyboardMode.MODE_ABC_LOW;
                            if (lowercaseKeyBg != 0) {
                                applyKeyBackground((ImageView) findViewById(R.id.key_upper), lowercaseKeyBg);
                                ((ImageView) findViewById(R.id.key_upper)).setImageDrawable(null);
                            } else {
                                ((ImageView) findViewById(R.id.key_upper)).setImageDrawable(getResources().getDrawable(R.mipmap.lowercase));
                                ((ImageView) findViewById(R.id.key_upper)).setBackgroundResource(R.drawable.dark_round_bg_selector);
                            }

                            refreshLetterCase(false);
                        }
                        break;
                    case MODE_CHR_1://字符键盘，第一页
                        for (int i = 0; i < symbolKeyIds.length; i++) {
                            if (view.getId() == symbolKeyIds[i]) {
                                pos = i;
                            }
                        }
                        if (pos != -1) {
                            // Example: slot 0 is key_chr_11; unshuffled, it shows and types "1" on
                            // page 1 and "[" on page 2, because both pages share the button.
                            passwordInput.setKeyBoard(symbolsPrimary[pos]);
                        }
                        break;
                    case MODE_CHR_2://字符键盘，第二页
                        for (int i = 0; i < symbolKeyIds.length; i++) {
                            if (view.getId() == symbolKeyIds[i]) {
                                pos = i;
                            }
                        }
                        if (pos != -1) {
                            passwordInput.setKeyBoard(symbolsSecondary[pos]);
                        }
                        break;
                    case MODE_NUM://数字键盘
                        for (int i = 0; i < numberKeyIds.length; i++) {
                            if (view.getId() == numberKeyIds[i]) {
                                pos = i;
                            }
                        }
                        if (pos != -1) {
                            passwordInput.setKeyBoard(numberLabels[pos]);
                        }
                        break;
                    default:
                        break;
                }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * 释放按键提示音
     */
    protected void releaseSound() {
        // Frees the pool and every sound loaded into it, including those loaded by setTouchMusic;
        // the pool is not recreated here.
        soundPool.release();
    }

    /**
     * 设置是否乱序
     */
    protected void setShuffleNeeded(boolean shuffleNeeded) {
        // Turning shuffling off redraws the current order. It does not restore the starting order,
        // because earlier shuffles already rewrote the arrays.
        this.shuffleNeeded = shuffleNeeded;
        // The page on screen is laid out again, shuffled or not.
        if (mode == KeyboardMode.MODE_NUM) {
            refreshNumberKeys();
        } else if (mode == KeyboardMode.MODE_CHR_1) {
            refreshSymbolKeys(symbolsPrimary);
        } else if (mode == KeyboardMode.MODE_CHR_2) {
            refreshSymbolKeys(symbolsSecondary);
        } else {
            // Covers any letter mode; UP and ONELETTERUP are drawn in uppercase, and mode itself
            // is left unchanged.
            refreshLetterKeys(mode != KeyboardMode.MODE_ABC_LOW);
        }
    }

    /**
     * Shift taps counted in the current 300 ms window; the timer posted by the first tap resets it
     * to 0.
     */
    private int upperTapCount;

    /**
     * True after a double tap on shift, which tells toggleUpperCase to lock uppercase instead of
     * going one-shot.
     */
    private boolean capsLockPending;

    /**
     * On ACTION_DOWN it shows the preview bubble for letter and symbol keys; on ACTION_UP it
     * either runs the shift-tap logic or hides the bubble. It always returns false, so the
     * button's own handling still runs and the click reaches onClick.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        final int id = v.getId();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Previews are limited to the 51 letter and symbol keys; number pad and function
                // keys never show one.
                if (touchPreviewMode == 0 && keyIds.contains(id)) {
                        Button button = findViewById(v.getId());
                        int index = 0;

                        // Layout tags lay1 to lay3 mark the letter rows and slay1 to slay3 the
                        // symbol rows; the tag picks which id table holds the slot.
                        if (button.getTag().equals("lay1") || button.getTag().equals("lay2") || button.getTag().equals("lay3")) {
                            for (int i = 0; i < letterKeyIds.length; i++) {
                                if (id == letterKeyIds[i]) {
                                    index = i;
                                }
                            }
                            // Uses the slot found above to pick the pressed key's container.
                            currentPopupLayout = findViewById(letterLayoutIds[index]);
                        } else if (button.getTag().equals("slay1") || button.getTag().equals("slay2") || button.getTag().equals("slay3")) {
                            for (int i = 0; i < symbolKeyIds.length; i++) {
                                if (id == symbolKeyIds[i]) {
                                    index = i;
                                }
                            }
                            currentPopupLayout = findViewById(symbolLayoutIds[index]);
                        }
                        
                        int padding = (currentPopupLayout.getWidth() - previewText.getWidth())/2;
                        // Edge keys, here key_q and key_p, get a left- or right-weighted bubble
                        // with their own offset and width. They are chosen by id, which means by
                        // screen position, so shuffled labels do not change the bubble shape.
                        if (button.getTag().equals("lay1")) {
                            if (id == R.id.key_q) {
                                showPopup(R.mipmap.keyboard_pupbg_l, row1Layout, SystemUtils.dp2px_WidthAdaptive(context, 3.1f), button, SystemUtils.dp2px_WidthAdaptive(context, 32));
                            } else if (id == R.id.key_p) {
                                showPopup(R.mipmap.keyboard_pupbg_r, row1Layout, SystemUtils.dp2px_WidthAdaptive(context, 28.5f), button, SystemUtils.dp2px_WidthAdaptive(context, 32));
                            } else {
                                showPopup(R.mipmap.keyboard_pupbg, row1Layout, SystemUtils.dp2px_WidthAdaptive(context, 16.5f), button, SystemUtils.dp2px_WidthAdaptive(context, 33));
                            }
                        } else if (button.getTag().equals("lay2")) {
                            // Second letter row: key_a and key_l are its left and right ends.
                            if (id == R.id.key_a) {
                                showPopup(R.mipmap.keyboard_pupbg_l, row2Layout, SystemUtils.dp2px_WidthAdaptive(context, 3.5f), button, SystemUtils.dp2px_WidthAdaptive(context, 35.5f));
                            } else if (id == R.id.key_l) {
                                showPopup(R.mipmap.keyboard_pupbg_r, row2Layout, SystemUtils.dp2px_WidthAdaptive(context, 32.5f), button, SystemUtils.dp2px_WidthAdaptive(context, 36.5f));
                            } else {
                                showPopup(R.mipmap.keyboard_pupbg, row2Layout, SystemUtils.dp2px_WidthAdaptive(context, 16.5f), button, SystemUtils.dp2px_WidthAdaptive(context, 33));
                            }
                        } else if (button.getTag().equals("lay3")) {
                            // The bottom letter row has no edge variant, and every key in it uses
                            // the centred bubble.
                            showPopup(R.mipmap.keyboard_pupbg, row3Layout, SystemUtils.dp2px_WidthAdaptive(context, 18.5f), button, SystemUtils.dp2px_WidthAdaptive(context, 37));
                        } else if (button.getTag().equals("slay1")) {
                            // First symbol row: key_chr_11 and key_chr_1a are its ends.
                            if (id == R.id.key_chr_11) {
                                showPopup(R.mipmap.keyboard_pupbg_l, symbolRow1Layout, SystemUtils.dp2px_WidthAdaptive(context, 4.0f), button, SystemUtils.dp2px_WidthAdaptive(context, 33.2f));
                            } else if (id == R.id.key_chr_1a) {
                                showPopup(R.mipmap.keyboard_pupbg_r, symbolRow1Layout, SystemUtils.dp2px_WidthAdaptive(context, 29.2f), button, SystemUtils.dp2px_WidthAdaptive(context, 32.5f));
                            } else {
                                showPopup(R.mipmap.keyboard_pupbg, symbolRow1Layout, SystemUtils.dp2px_WidthAdaptive(context, 16.2f), button, SystemUtils.dp2px_WidthAdaptive(context, 32.5f));
                            }
                        } else if (button.getTag().equals("slay2")) {
                            // Second symbol row: key_chr_21 and key_chr_2a are its ends.
                            if (id == R.id.key_chr_21) {
                                showPopup(R.mipmap.keyboard_pupbg_l, symbolRow2Layout, SystemUtils.dp2px_WidthAdaptive(context, 3.2f), button, SystemUtils.dp2px_WidthAdaptive(context, 32));
                            } else if (id == R.id.key_chr_2a) {
                                showPopup(R.mipmap.keyboard_pupbg_r, symbolRow2Layout, SystemUtils.dp2px_WidthAdaptive(context, 29), button, SystemUtils.dp2px_WidthAdaptive(context, 32));
                            } else {
                                showPopup(R.mipmap.keyboard_pupbg, symbolRow2Layout, SystemUtils.dp2px_WidthAdaptive(context, 16.2f), button, SystemUtils.dp2px_WidthAdaptive(context, 32.5f));
                            }
                        } else if (button.getTag().equals("slay3")) {
                            // The third symbol row, like the bottom letter row, always uses the
                            // centred bubble.
                            showPopup(R.mipmap.keyboard_pupbg, symbolRow3Layout, SystemUtils.dp2px_WidthAdaptive(context, 21), button, SystemUtils.dp2px_WidthAdaptive(context, 42));
                        }

                        // The bubble copies the key's current label, so shuffled or uppercase
                        // labels preview exactly as they are drawn.
                        previewText.setText(button.getText());
                        previewText.setTextColor(Color.BLACK);
                        previewText.setVisibility(VISIBLE);
                }
                break;
            case MotionEvent.ACTION_UP:

                if (id == R.id.key_upper) {
                    // In locked uppercase a single tap unlocks at once, without waiting for the
                    // timer.
                    if (mode == KeyboardMode.MODE_ABC_UP) {
                        toggleUpperCase();//此时是大写锁定状态下的点击
                    } else {//此时是小写模式下的点击，300ms 内第二次点击锁定大写
                        // Post-increment: the first tap in a window sees 0 and the second sees 1.
                        // Any further taps see 2 or more and match no case.
                        final int upperCount = upperTapCount++;
                        switch (upperCount) {
                            case 0:
                                // On the first tap the decision waits 300 ms on a Handler bound to
                                // the current thread's looper. Traced from MODE_ABC_LOW with one
                                // tap: no second tap arrives and mode is not UP, so
                                // capsLockPending is cleared and toggleUpperCase moves to
                                // MODE_ABC_ONELETTERUP. From ONELETTERUP the same path returns to
                                // LOW.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mode != KeyboardMode.MODE_ABC_UP) {
                                            capsLockPending = false;
                                            toggleUpperCase();
                                        }
                                        upperTapCount = 0;
                                    }
                                }, 300);
                                break;
                            case 1:
                                // On a second tap inside the window, mode is forced to LOW so that
                                // toggleUpperCase takes the LOW branch and, with capsLockPending
                                // set, locks uppercase at once. The pending timer then finds
                                // MODE_ABC_UP, skips its toggle and only resets the count.
                                capsLockPending = true;
                                mode = KeyboardMode.MODE_ABC_LOW;
                                toggleUpperCase();
                                break;
                        }
                    }
                } else {
                    // Hides the bubble on release for preview-capable keys, whatever
                    // touchPreviewMode is.
                    if (keyIds.contains(id)) {
                        previewText.setVisibility(GONE);
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 显示按键弹出预览
     */
    private void showPopup(int popResId, View rowLayout, int offsetX, Button button, int popupWidth) {
        // The preview stands above the key's row, offsetX to the left of the key's centre.
        int[] board = new int[2];
        int[] key = new int[2];
        int[] row = new int[2];
        // All three positions are window coordinates, so subtracting this view's own position
        // makes them relative to the keyboard's top-left corner.
        getLocationInWindow(board);
        button.getLocationInWindow(key);
        rowLayout.getLocationInWindow(row);
        previewText.setBackgroundResource(popResId);
        previewText.getLayoutParams().width = popupWidth;
        // Worked numbers: with the keyboard at x 0 and a 60 px wide key at x 200, an offsetX of 40
        // px gives 200 - 0 + 30 - 40 = 190.
        previewText.setX(key[0] - board[0] + button.getWidth() / 2 - offsetX);
        // The bubble's bottom meets the row's top. With the row 100 px below the keyboard's top
        // and a 150 px bubble, the result is -50, which is clamped to 0. This reads the layout
        // params height, so the layout must give the preview a fixed pixel height.
        previewText.setY(Math.max(0, row[1] - board[1] - previewText.getLayoutParams().height));
        // The width was changed through the layout params directly, and that only takes effect
        // after a new layout pass.
        previewText.requestLayout();
    }

    /**
     * 设置按键按下时的预览效果
     *
     * @param mode Touch preview mode
     */
    protected void setKeyboardBtDownProp(int mode) {
        // Besides setting the preview mode, this resets number key backgrounds to the default
        // selector and both text colours to black, overwriting earlier styling calls.
        touchPreviewMode = mode;
        setNumKeyBg(R.drawable.key_bg_color_selector);
        setNumKeyTextColor(R.color.black);
        setLetterAndSymbleKeyTextColor(R.color.black);
    }

    public void setFinishButtonEventTag(int finishButtonEventTag, String finishBtnTxt) {
        // A null label keeps the key's current text.
        finishButtonMode = finishButtonEventTag;
        if (finishBtnTxt != null) {
            ((Button) findViewById(R.id.key_enter)).setText(finishBtnTxt);
        }
    }


    /**
     * Sets the preview mode and opens the page for keyboardType; a type matching none of the cases
     * falls back to lowercase letters.
     */
    protected void configure(int keyboardType, int touchMode) {
        // keyboardType takes KbGuradAttr's SOFT_KBD_* types, touchMode its SOFT_KBD_MODE_* touch modes:
        // the key preview shows only with SOFT_KBD_MODE_KDOWN_CHANGE.
        touchPreviewMode = touchMode;
        switch (keyboardType) {
            case KbGuradAttr.SOFT_KBD_QWERTY_ALPHA_UPPER:
                setmKeyBoardType(3);
                break;
            case KbGuradAttr.SOFT_KBD_QWERTY_SYMBOL_1:
                setmKeyBoardType(2);
                break;
            case KbGuradAttr.SOFT_KBD_QWERTY_SYMBOL_2:
                // Page 2 is reached by opening page 1 and then toggling, so with shuffling on both
                // symbol arrays get reshuffled.
                setmKeyBoardType(2);
                toggleSymbolPage(mode);
                break;
            case KbGuradAttr.SOFT_KBD_NUMBER:
                setmKeyBoardType(1);
                break;
            default:
                setmKeyBoardType(0);
                break;
        }
    }

    /**
     * Loads raw into the same pool and makes it the click sound, while the earlier sound stays
     * loaded until releaseSound. SoundPool loads asynchronously, so a click right after this may
     * not play the new sound.
     */
    protected void setTouchMusic(int raw) {
        sourceid = soundPool.load(context, raw, 1);
    }

    /**
     * Only decides whether onClick plays the sound; the sound stays loaded either way.
     */
    protected void setIsopenTuchSund(boolean isOpen) {
        isopenTuchSund = isOpen;
    }


    /**
     * Drops the number pad delete key's background and shows resId as its image instead.
     */
    protected void setNumDeleteKeyBg(int resId) {
        (findViewById(R.id.key_del)).setBackgroundResource(0);
        ((ImageView) findViewById(R.id.key_del)).setImageDrawable(getResources().getDrawable(resId));
    }

    /**
     * Uses one image for both delete keys, the letter page's and the symbol page's, with their
     * backgrounds cleared.
     */
    protected void setLetterDeleteKeyBg(int resId) {
        findViewById(R.id.key_abc_del).setBackgroundResource(0);
        findViewById(R.id.key_symbol_del).setBackgroundResource(0);
        ((ImageView) findViewById(R.id.key_abc_del)).setImageDrawable(getResources().getDrawable(resId));
        ((ImageView) findViewById(R.id.key_symbol_del)).setImageDrawable(getResources().getDrawable(resId));
    }


    /**
     * 0 is ignored and keeps the current backgrounds; the value is not stored.
     */
    protected void setNumKeyBg(int keybackground) {
        if (keybackground != 0) {
            for (int i = 0; i < numberKeyIds.length; i++) {
                findViewById(numberKeyIds[i]).setBackgroundResource(keybackground);
            }
        }
    }

    /**
     * txtcolor is a colour resource id resolved through getColor, not an ARGB value; 0 is skipped.
     */
    protected void setNumKeyTextColor(int txtcolor) {
        if (txtcolor != 0) {
            for (int i = 0; i < numberKeyIds.length; i++) {
                ((Button) findViewById(numberKeyIds[i])).setTextColor(getResources().getColor(txtcolor));
            }
        }

    }

    /**
     * The value is stored even when it is 0, but only a non-zero id is applied, to all 51 letter
     * and symbol keys on both pages.
     */
    protected void setLetterAndSymbleKeyBg(int keybackground) {
        letterSymbolKeyBg = keybackground;
        if (keybackground != 0) {
            for (int i = 0; i < keyIds.size(); i++) {
                findViewById(keyIds.get(i)).setBackgroundResource(keybackground);
            }
        }
    }

    /**
     * Same rule as the background setter: the colour resource id is always stored but applied only
     * when it is non-zero.
     */
    protected void setLetterAndSymbleKeyTextColor(int keyTextColor) {
        letterSymbolKeyTextColor = keyTextColor;
        if (keyTextColor != 0) {
            for (int i = 0; i < keyIds.size(); i++) {
                ((Button) findViewById(keyIds.get(i))).setTextColor(getResources().getColor(keyTextColor));
            }
        }
    }

    /**
     * Returns the stored id, or 0 if no background was set.
     */
    protected int getKeyBoardBg() {
        return keyBoardBg;
    }

    /**
     * Applies one background to the letter, symbol and number containers and the content area. It
     * then switches the number keys and the number delete key to the transparent_* selectors; a
     * later setNumKeyBg call overrides the number keys.
     */
    protected void setKeyBoardBg(int keybackground) {
        keyBoardBg = keybackground;
        if (keybackground != 0) {
            ((RelativeLayout) findViewById(R.id.re1)).setBackgroundResource(keybackground);
            ((RelativeLayout) findViewById(R.id.rl_symbol)).setBackgroundResource(keybackground);
            ((LinearLayout) findViewById(R.id.layoutNum)).setBackgroundResource(keybackground);
            ((LinearLayout) findViewById(R.id.ll_keyboard_content)).setBackgroundResource(keybackground);
            setNumKeyBg(R.drawable.transparent_num_key_bg_color_selector);
            ((ImageView) findViewById(R.id.key_del)).setBackgroundResource(R.drawable.transparent_key_bg_color_selector);
        }
    }

    /**
     * Applied to the shift key at once, whatever its case state, and kept for later returns to
     * lowercase.
     */
    protected void setLowercaseKeybg(int lowercaseKeybg) {
        lowercaseKeyBg = lowercaseKeybg;
        if (lowercaseKeybg != 0) {
            ((ImageView) findViewById(R.id.key_upper)).setImageDrawable(null);
            ((ImageView) findViewById(R.id.key_upper)).setBackgroundResource(lowercaseKeybg);
        }
    }

    /**
     * Only stored; it shows the next time toggleUpperCase locks uppercase.
     */
    protected void setUppercaseKeybg(int uppercase) {
        uppercaseKeyBg = uppercase;
    }

    /**
     * Only stored; it is used when toggleUpperCase enters one-shot uppercase.
     */
    protected void setoneLetterUppercaseKeybg(int oneLetterUppercasekeybg) {
        oneLetterUppercaseKeyBg = oneLetterUppercasekeybg;
    }
}
