/*
 * Wraps a PopupWindow that dismisses itself on a touch outside it. setContentView must be called
 * before show, which otherwise throws. show then makes the window transparent, wrap-content,
 * touchable, focusable and outside-touchable, attaches the content, and applies elevation through
 * NotificationHelper. AnimationStyle maps each concrete style to an in or out resource id from
 * PluralIds.
 */
package widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import app.compat.NotificationHelper;

import app.resources.PluralIds;

abstract public class BasePopup {
    private Context context;
    protected PopupWindow popupWindow;
    private View contentView;

    public enum AnimationStyle {
        GROW_FROM_LEFT {
            @Override
            public int getAnimation(boolean in) {
                return in ? PluralIds.growFromLeftIn : PluralIds.growFromLeftOut;
            }
        },
        GROW_FROM_RIGHT {
            @Override
            public int getAnimation(boolean in) {
                return in ? PluralIds.growFromRightIn : PluralIds.growFromRightOut;
            }
        },
        GROW_FROM_CENTER {
            @Override
            public int getAnimation(boolean in) {
                return in ? PluralIds.growFromCenterIn : PluralIds.growFromCenterOut;
            }
        },
        REFLECT {
            @Override
            public int getAnimation(boolean in) {
                return in ? PluralIds.reflectIn : PluralIds.reflectOut;
            }
        },
        AUTO {
            @Override
            public int getAnimation(boolean in) {
                // Callers must map AUTO to a concrete style before asking for an animation, since
                // it has no resource of its own.
                throw new UnsupportedOperationException("Can't use this");
            }
        };
        abstract public int getAnimation(boolean in);
    }

    public BasePopup(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside touches reach this listener because show sets the window
                // outside-touchable; returning true consumes the event after dismissing.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE){
                    popupWindow.dismiss();
                    return true;
                }
                // Turns a mouse button press into a click on the touched view.
                if (event.getAction() == MotionEvent.ACTION_BUTTON_PRESS){
                    v.performClick();
                    return true;
                }
                return false;
            }
        });
    }


    private void applyElevation() {
        // Passes 10 as is, in whatever unit NotificationHelper.setElevation takes.
        NotificationHelper.setElevation(popupWindow, 10);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public Context getContext() {
        return context;
    }

    public void show() {
        if (contentView == null)
            throw new IllegalStateException("No view set");
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
        applyElevation();
    }

    public void setContentView(View view) {
        contentView = view;
        popupWindow.setContentView(view);
    }
}
