/*
 * Plain holder of a title and a click listener. QuickAction reads both when it builds an item's
 * row and skips either one when it is null.
 */
package com.calviria.sociomall.ui.widget.quickaction;

import android.view.View;

/**
 * One entry of a QuickAction or QuickActionVertical popup: a title and the listener run when the
 * entry is clicked.
 */
public class ActionItem {
    private String title;
    private View.OnClickListener listener;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public View.OnClickListener getListener() {
        return listener;
    }
}
