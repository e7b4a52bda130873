/*
 * Robolectric tests of two library widgets: a LargeTouchableAreasButton must widen its parent's
 * touch delegate by a per-side margin that overrides the shared one, and constructing a
 * PwdInputEditText must kill the process once the build fingerprint is an emulator's.
 */
package com.galtaria.lib_safakeyboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void sideAdditionBeatsTheSharedOneInTheTouchArea() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        // The shared margin is 10px and the left margin is 30px, so the left side should take 30px
        // and the other sides 10px.
        LargeTouchableAreasButton button = new LargeTouchableAreasButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.addition, "10px").addAttribute(R.attr.additionLeft, "30px").build());
        parent.addView(button);
        // The button spans x 100 to 200 and y 100 to 150, so the expected touch area runs from x
        // 70 to 210 and from y 90 to 160.
        button.layout(100, 100, 200, 150);
        // The point at x 75 is 25px left of the edge, so it falls inside only if the 30px left
        // margin wins over the shared 10px.
        assertTrue(parent.getTouchDelegate().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 75, 125, 0)));
        // The point at y 155 is 5px below the bottom, inside the shared 10px.
        assertTrue(parent.getTouchDelegate().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 155, 0)));
        // The point at y 85 is 15px above the top, beyond the shared 10px, so it must be refused.
        assertFalse(parent.getTouchDelegate().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 85, 0)));
    }

    @Test
    public void anEmulatorEndsTheProcessWhenAKeyboardIsBuilt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new PwdInputEditText(activity);
        // The default Robolectric fingerprint does not set off the kill.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/AP3A/1:userdebug/test-keys");
        new PwdInputEditText(activity);
        // The fingerprint is the only thing that changed, so it alone set off the kill.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
