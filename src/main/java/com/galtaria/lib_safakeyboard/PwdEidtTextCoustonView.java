/*
 * Draws a fixed-length PIN display over an EditText. onDraw paints a white rounded background,
 * then splits the width into passwordLength cells, with a filled dot for each entered character
 * and either an underline under each empty cell (style 0) or vertical dividers between boxed cells
 * (any other style). The constructor fills colors, sizes and the cell count from layout attributes
 * with resource defaults; the setters update those fields and paints, then call invalidate.
 * onTextChanged keeps inputCount equal to the text length, redraws and notifies the listener when
 * the length reaches passwordLength.
 */
package com.galtaria.lib_safakeyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class PwdEidtTextCoustonView extends EditText {
    /**
     * 密码圆点画笔对象。
     */
    private Paint passwordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paints both the white background and, in the boxed style, the cell dividers; onDraw changes
     * its color and stroke width on every pass.
     */
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * underlinePaint draws the underline of each empty slot in style 0; its stroke is a fixed 5 px
     * and it shares the dot color.
     */
    private Paint underlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 矩形边框颜色对象。
     */
    private int borderColor;

    /**
     * 矩形边框宽度
     */
    private float borderWidth;

    /**
     * 矩形边框圆角半径
     */
    private float borderRadius;

    /**
     * 密码点的长度对象。
     */
    private int passwordLength;

    /**
     * 密码点的颜色对象。
     */
    private int passwordColor;

    /**
     * 密码点的半径对象。
     */
    private float passwordWidth;

    /**
     * 密码圆边框圆角半径
     */
    private float passwordRadius;

    /**
     * 当前已输入的密码长度。
     */
    private int inputCount;
    /*
     * 密码显示样式：0 为圆点加下划线，其它为分格圆点
     */
    private int EidtPwdTag;
    private final int defaultStep = 1;
    private final int defaultCount = 1;

    private List<String> chars = new ArrayList<>();
    /**
     * 输入回调接口。
     */
    private OnEidtTextLengthFullListener textChangeListener;

    /**
     * Values from the layout's attributes override the resource defaults; any attribute the layout
     * leaves out keeps its default.
     */
    public PwdEidtTextCoustonView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();
        int defaultBorderColor = res.getColor(R.color.default_ev_border_color);
        float defaultBorderWidth = res.getDimension(R.dimen.default_ev_border_width);
        float defaultBorderRadius = res.getDimension(R.dimen.default_ev_border_radius);

        int defaultPasswordColor = res.getColor(R.color.default_ev_password_color);

        int defaultPasswordLength = res.getInteger(R.integer.default_ev_password_length);

        float defaultPasswordWidth = res.getDimension(R.dimen.default_ev_password_width);
        float defaultPasswordRadius =
                res.getDimension(R.dimen.default_ev_password_radius);

        // No default style attribute or style resource is passed, so only the layout and theme
        // supply values.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PasswordInputView, 0, 0);

        try {
            borderColor = a.getColor(R.styleable.PasswordInputView_borderColor, defaultBorderColor);
            borderWidth = a.getDimension(R.styleable.PasswordInputView_borderWidth2, defaultBorderWidth);
            borderRadius = a.getDimension(R.styleable.PasswordInputView_borderRadius, defaultBorderRadius);
            passwordLength = a.getInt(R.styleable.PasswordInputView_passwordLength, defaultPasswordLength);
            passwordColor = a.getColor(R.styleable.PasswordInputView_passwordColor, defaultPasswordColor);
            passwordWidth = a.getDimension(R.styleable.PasswordInputView_passwordWidth, defaultPasswordWidth);
            passwordRadius = a.getDimension(R.styleable.PasswordInputView_passwordRadius, defaultPasswordRadius);
        } finally {
            // Recycling in finally frees the TypedArray even if one of the reads throws.
            a.recycle();
        }
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
        passwordPaint.setStrokeWidth(passwordWidth);
        passwordPaint.setStyle(Paint.Style.FILL);
        passwordPaint.setColor(passwordColor);
        passwordPaint.setTextSize(30);
		
  
        underlinePaint.setStrokeWidth(5);
        underlinePaint.setColor(passwordColor);
		
        // Makes sure the view's own onDraw is called.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base EditText draws its text first, and the shapes below are painted over it.
        super.onDraw(canvas);
        int width = getWidth();  //edit 宽
        int height = getHeight(); //edit 高
        RectF rectF = new RectF(0, 0, width, height);
     
        // Insets the background by 1 px on every side.
        RectF rectF1 = new RectF(rectF.left + 1, rectF.top + 1, rectF.right - 1, rectF.bottom - 1);
        // borderPaint keeps its default FILL style, so this fills the rounded rect with white; the
        // color set here also replaces borderColor on the paint, which only the boxed branch puts
        // back.
        borderPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(rectF1, borderRadius, borderRadius, borderPaint);
       
        // Style 0 draws dots over underlines; any other value draws boxed cells. The field is
        // set through setEidtPwdTag.
        if (EidtPwdTag == 0) {
            int cy = height / 2;
            // drawableSpace is half a cell, and cell math is integer: with width 600 and
            // passwordLength 6 each cell is 100 px, drawableSpace is 50, and dot i is centred at
            // 100 * i + 50, i.e. 50, 150 up to 550. passwordLength must be positive, since zero
            // makes these divisions throw.
            int drawableSpace = width / passwordLength / 2;        
            for (int i = 0; i < inputCount; i++) {
                // Dots in this style have radius passwordWidth + 2, 2 px larger than in the boxed
                // style.
                canvas.drawCircle(width * i / passwordLength + drawableSpace, cy, passwordWidth + 2, passwordPaint);
            }
            // Empty cells start at inputCount, so a cell shows a dot or an underline, not both.
            // With passwordWidth 8 and a cell centre of 50 the line runs from x 42 to x 76.
            for (int i = inputCount; i < passwordLength; i++) {
                float startX = width * i / passwordLength + drawableSpace;
                float stopX = startX + passwordWidth * 2 + 10;
                canvas.drawLine(startX - passwordWidth, cy, stopX, cy, underlinePaint);
            }
        } else {
            // Restores borderColor, which the background fill replaced, and sets a 1 px stroke
            // that stays on the paint, so dividers ignore borderWidth.
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(1);
            // Dividers sit only between cells: passwordLength 6 at width 600 gives five lines, at
            // x 100, 200, 300, 400 and 500.
            for (int i = 1; i < passwordLength; i++) {
                int borderXLength = width * i / passwordLength;
                canvas.drawLine(borderXLength, 0, borderXLength, height, borderPaint);
            }
            int cy = height / 2;
            int drawableSpace = width / passwordLength / 2;
            for (int i = 0; i < inputCount; i++) {
                canvas.drawCircle(width * i / passwordLength + drawableSpace, cy, passwordWidth, passwordPaint);
            }
        }

    }

    /**
     * 设置密码圆点输入完成回调监听器。
     */
    public void setOnEidtTextChangeListener(OnEidtTextLengthFullListener textChangeListener) {
        // Replaces any earlier listener; null stops the callbacks.
        this.textChangeListener = textChangeListener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // super is not called here, so the base EditText text-change handling is skipped.
        // EditText's constructor sets the text before the listener can be set.
        inputCount = text.length();
        // Redraws so the dot count follows the text.
        invalidate();
        // The listener is called on every change that leaves the length at exactly passwordLength,
        // so replacing a full text with another of the same length calls it again.
        if (inputCount == passwordLength && textChangeListener != null) {
            textChangeListener.onEidtTextLengthFull();
        }
    }

    public int getBorderColor() {
        return borderColor;
    }

    /**
     * The color shows only in the boxed style, because each onDraw first paints the white
     * background with this same paint.
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        borderPaint.setColor(borderColor);
        invalidate();
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * In the boxed style onDraw sets the stroke back to 1 px, so the width set here is replaced on
     * the next such draw.
     */
    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    public float getBorderRadius() {
        return borderRadius;
    }

    public void setBorderRadius(float borderRadius) {
        // onDraw uses borderRadius for both corner radii of the background.
        this.borderRadius = borderRadius;
        invalidate();
    }

    public int getPasswordLength() {
        return passwordLength;
    }

    public void setPasswordLength(int passwordLength) {
        // Changes how many cells onDraw splits the width into and the length at which
        // onTextChanged calls the listener; it does not limit the text.
        this.passwordLength = passwordLength;
        invalidate();
    }

    public int getPasswordColor() {
        return passwordColor;
    }

    public void setContentColor(int contentColor) {
        this.passwordColor = contentColor;
        passwordPaint.setColor(contentColor);
        invalidate();
    }

    public float getPasswordWidth() {
        return passwordWidth;
    }

    public void setPasswordWidth(float passwordWidth) {
        // onDraw reads passwordWidth as the dot radius and for the underline length, so the new
        // size shows on the next draw; the stroke width does not change FILL dots.
        this.passwordWidth = passwordWidth;
        passwordPaint.setStrokeWidth(passwordWidth);
        invalidate();
    }

    public float getPasswordRadius() {
        return passwordRadius;
    }

    public void setPasswordRadius(float passwordRadius) {
        this.passwordRadius = passwordRadius;
        invalidate();
    }

    public Paint getPasswordPaint() {
        return passwordPaint;
    }

    public void setPasswordPaint(Paint passwordPaint) {
        // No invalidate here, so the new paint shows at the next redraw; the color and width
        // setters then act on this paint.
        this.passwordPaint = passwordPaint;
    }

    /**
     * @return 密码显示样式
     */
    public int getEidtPwdTag() {
        return EidtPwdTag;
    }

    /**
     * @param eidtPwdTag 密码显示样式
     */
    public void setEidtPwdTag(int eidtPwdTag) {
        this.EidtPwdTag = eidtPwdTag;
        invalidate();
    }

    /**
     * 当Edittext 长度满足的监听
     */
    public interface OnEidtTextLengthFullListener {
        /**
         * Called from onTextChanged once the text length equals passwordLength.
         */
        void onEidtTextLengthFull();
    }
}
