/*
 * Wraps two PopupWindows on the anchor's context: the main one, whose content comes through
 * setContentView, and a non-focusable companion. Subclasses call preShow before showing. It
 * requires a content view and applies wrap-content sizing, focus and touch settings to both
 * windows. The main window's dismiss listener closes the companion, so however the main window
 * goes away, the companion goes with it.
 */
package com.calviria.sociomall.ui.widget.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the popups shown next to an anchor view. It holds the main window and a second,
 * temporary window that subclasses may show beside it; dismissing the main window dismisses both.
 */
public class CustomPopupWindow {
    /**
     * Supplies the context for both windows and is the view subclasses position against.
     */
    protected final View anchor;
    protected final PopupWindow window;
    protected final PopupWindow tempWindow;
    protected final WindowManager windowManager;
    /**
     * Kept only so preShow can refuse to run before content has been set.
     */
    private View root;

    public CustomPopupWindow(View anchor) {
        this.anchor = anchor;
        Context context = anchor.getContext();
        window = new PopupWindow(context);
        tempWindow = new PopupWindow(context);
        // A touch outside also dismisses the main window; the temporary one goes with it.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tempWindow.dismiss();
            }
        });
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Sets the content of the main window.
     */
    public void setContentView(View root) {
        this.root = root;
        window.setContentView(root);
    }

    /**
     * Prepares both windows before they are shown.
     */
    protected void preShow() {
        if (root == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        // A background is needed for touches outside the window to dismiss it.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        // Focusable, so the back key and outside touches reach the main window and dismiss it.
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        tempWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tempWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The companion stays unfocusable so it never takes input focus from the main window.
        tempWindow.setFocusable(false);
    }

    public void dismiss() {
        window.dismiss();
        tempWindow.dismiss();
    }
}
