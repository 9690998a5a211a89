package com.nortetra.widget.drawerlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import view.compat.GravityCompat;
import view.compat.ViewLayoutDirectionCompat;

/**
 * A FrameLayout whose child with a start (or left) layout_gravity is a drawer: hidden while closed,
 * shown over the other children while open.
 */
public class DrawerLayout extends FrameLayout {
    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the children are inflated, since the constructor has none yet; the start
        // drawer begins hidden.
        closeDrawers();
    }

    /**
     * Turns START and END into LEFT or RIGHT by layout direction, so a start drawer and a left
     * drawer match on the same side.
     */
    private int side(int gravity) {
        return GravityCompat.getAbsoluteGravity(gravity, ViewLayoutDirectionCompat.getLayoutDirection(this))
                & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    /**
     * The child whose layout_gravity is on the same side as gravity.
     */
    private View findDrawer(int gravity) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The first child on the matching side wins; a child with no horizontal gravity
            // matches a gravity of 0.
            if (side(((LayoutParams) child.getLayoutParams()).gravity) == side(gravity))
                return child;
        }
        return null;
    }

    public void openDrawer(int gravity) {
        // The layout must have a child on this side; otherwise this and the other drawer calls
        // throw.
        View drawer = findDrawer(gravity);
        drawer.setVisibility(VISIBLE);
        // Moving the drawer to the end of the child order makes it draw over the other children.
        bringChildToFront(drawer);
    }

    public void closeDrawer(int gravity) {
        findDrawer(gravity).setVisibility(GONE);
    }

    public boolean isDrawerOpen(int gravity) {
        return findDrawer(gravity).getVisibility() == VISIBLE;
    }

    public void closeDrawers() {
        // Only the start-side drawer is closed.
        closeDrawer(Gravity.START);
    }
}
