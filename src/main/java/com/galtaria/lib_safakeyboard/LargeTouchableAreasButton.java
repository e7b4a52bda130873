/*
 * A Button whose touchable area reaches past its drawn bounds by margins read from XML attributes.
 * readAttributes loads one shared margin and then per-side overrides. onLayout installs a
 * TouchDelegate on the parent for the enlarged rectangle each time the button is laid out.
 */
package com.galtaria.lib_safakeyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;

public class LargeTouchableAreasButton extends Button {

    /**
     * All four margins start at zero. The one-argument constructor reads no attributes, so with it
     * they stay zero.
     */
    private final int baseAddition = 0;

    private int bottomAddition = baseAddition;
    private int leftAddition = baseAddition;
    private int rightAddition = baseAddition;
    private int topAddition = baseAddition;

    private int spareValue1 = -1;
    private int spareValue2 = -1;
    private int spareValue3 = -1;
    private int spareValue4 = -1;

    public LargeTouchableAreasButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    public LargeTouchableAreasButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public LargeTouchableAreasButton(Context context) {
        super(context);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.LargeTouchableAreaView);
        // getDimension gives pixels as a float, cut to int. The shared addition seeds all four
        // sides, and each side attribute then overrides its own. Example: addition 10px with
        // additionTop 4px gives a top of 4 and 10 on the other sides.
        int defaultAddition = (int) attributesArray.getDimension(R.styleable.LargeTouchableAreaView_addition, baseAddition);

        bottomAddition = defaultAddition;
        leftAddition = defaultAddition;
        rightAddition = defaultAddition;
        topAddition = defaultAddition;

        bottomAddition = (int) attributesArray.getDimension(R.styleable.LargeTouchableAreaView_additionBottom, bottomAddition);
        leftAddition = (int) attributesArray.getDimension(R.styleable.LargeTouchableAreaView_additionLeft, leftAddition);
        rightAddition = (int) attributesArray.getDimension(R.styleable.LargeTouchableAreaView_additionRight, rightAddition);
        topAddition = (int) attributesArray.getDimension(R.styleable.LargeTouchableAreaView_additionTop, topAddition);

        // The TypedArray must not be read after recycle, so every value is copied into the fields
        // first.
        attributesArray.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example: bounds (0,0,100,40) with 10px on every side give a touch rectangle of
        // (-10,-10,110,50). A parent holds only one TouchDelegate, so with several of these
        // buttons in one parent the last one laid out replaces the others. The parent must be a
        // View.
        super.onLayout(changed, left, top, right, bottom);
        // The bounds are in the parent's coordinates, so the enlarged area is handed to the parent.
        Rect touchArea = new Rect(left - leftAddition, top - topAddition, right + rightAddition, bottom + bottomAddition);
        ((View) getParent()).setTouchDelegate(new TouchDelegate(touchArea, this));
    }
}
