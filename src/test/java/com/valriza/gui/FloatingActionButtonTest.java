/*
 * Builds a FloatingActionButton under Robolectric at density 1 and checks how button size, shadow
 * and colours change its measured size and its layered background, then how hide, toggle and show
 * change its visibility. fill reads the colour a fill layer's StateListDrawable selects for a
 * given state set.
 */
package com.valriza.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FloatingActionButtonTest {

    /** The colour the fill layer draws in the given state. */
    private static int fill(FloatingActionButton fab, int layer, int... state) {
        // Calling setState makes the StateListDrawable pick its matching child, and getCurrent
        // then returns that ShapeDrawable, whose paint holds the colour.
        StateListDrawable fill = (StateListDrawable) ((LayerDrawable) fab.getBackground()).getDrawable(layer);
        fill.setState(state);
        return ((ShapeDrawable) fill.getCurrent()).getPaint().getColor();
    }

    @Test
    public void sizeColoursShadowAndVisibility() {
        FloatingActionButton fab = new FloatingActionButton(RuntimeEnvironment.getApplication());
        // measure(0, 0) passes UNSPECIFIED specs, so the button reports its own size.
        fab.measure(0, 0);
        // 40 dp circle plus shadow radius 4 and offsets 1 / 3 on each side, at density 1
        assertEquals(50, fab.getMeasuredWidth());
        // Per side, shadow radius plus offset: 40 + 2 × (4 + 1) = 50 wide and 40 + 2 × (4 + 3) =
        // 54 high.
        assertEquals(54, fab.getMeasuredHeight());

        fab.setButtonSize(FloatingActionButton.SIZE_MINI);
        fab.measure(0, 0);
        // 34 = 24 + 2 × (4 + 1), and the 24 measured without shadow below confirms the 24 dp mini
        // circle.
        assertEquals(34, fab.getMeasuredWidth());

        fab.setColorNormal(Color.RED);
        fab.setColorPressed(Color.BLUE);
        // Three layers with the shadow on; the fill sits at index 1, so fill reads layer 1.
        assertEquals(3, ((LayerDrawable) fab.getBackground()).getNumberOfLayers());
        assertEquals(Color.BLUE, fill(fab, 1, android.R.attr.state_pressed));
        assertEquals(Color.RED, fill(fab, 1));

        fab.setShowShadow(false);
        fab.measure(0, 0);
        assertEquals(24, fab.getMeasuredWidth());
        // Without the shadow one layer fewer remains.
        assertEquals(2, ((LayerDrawable) fab.getBackground()).getNumberOfLayers());
        assertNotNull(fab.getIconDrawable());

        fab.hide(false);
        assertTrue(fab.isHidden());
        // Toggle after hide brings the button back to VISIBLE.
        fab.toggle(false);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.setVisibility(View.GONE);
        fab.show(false);
        // After setVisibility(GONE), show(false) leaves the button not visible.
        assertFalse(fab.getVisibility() == View.VISIBLE);
    }
}
