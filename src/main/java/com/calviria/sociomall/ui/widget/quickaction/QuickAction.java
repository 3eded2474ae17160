/*
 * Builds a popup from a layout whose scroller wraps a track of rows, with one inflated action_item
 * row per ActionItem added. show() fills the track and measures the whole content without limits.
 * It then centres the popup horizontally on the anchor and puts it on the side, above or below,
 * with more free screen height. When the content does not fit there, the scroller is shrunk. The
 * chosen side also picks the enter and exit animation.
 */
package com.calviria.sociomall.ui.widget.quickaction;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calviria.sociomall.R;

import java.util.ArrayList;

/**
 * Popup with one column of action items, shown above its anchor or below it, whichever side has
 * more room. The plain kind switches a section's view mode; the CATEGORIES kind is the portrait
 * category menu of the media bar. Clicking an item runs its listener; callers dismiss the popup.
 */
public class QuickAction extends CustomPopupWindow {

    /**
     * Kinds of popup that use their own layout.
     */
    public enum PopUpAction {
        CATEGORIES
    }

    private final LayoutInflater inflater;
    private final View root;
    private final ScrollView scroller;
    private final ViewGroup track;
    /**
     * Items in insertion order; show() adds their rows top to bottom in this order.
     */
    private final ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();

    public QuickAction(View anchor) {
        this(anchor, null);
    }

    public QuickAction(View anchor, PopUpAction action) {
        super(anchor);
        inflater = LayoutInflater.from(anchor.getContext());
        // Only CATEGORIES picks popup_categories; null picks popup. Both layouts must hold a
        // ScrollView with id scroller and a ViewGroup with id tracks for the casts below.
        root = inflater.inflate(action == PopUpAction.CATEGORIES ? R.layout.popup_categories : R.layout.popup, null);
        setContentView(root);
        scroller = (ScrollView) root.findViewById(R.id.scroller);
        track = (ViewGroup) root.findViewById(R.id.tracks);
    }

    public void addActionItem(ActionItem action) {
        actionList.add(action);
    }

    /**
     * Shows the items. Item views are appended on every call, so each instance is shown once.
     */
    public void show() {
        preShow();
        for (ActionItem item : actionList) {
            track.addView(getActionItem(item));
        }
        final int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        final Rect anchorRect = new Rect(location[0], location[1],
                location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        root.measure(unspecified, unspecified);
        final int rootWidth = root.getMeasuredWidth();
        int rootHeight = root.getMeasuredHeight();
        // Screen size in pixels, compared against the anchor's on-screen rectangle.
        final int screenWidth = windowManager.getDefaultDisplay().getWidth();
        final int screenHeight = windowManager.getDefaultDisplay().getHeight();

        // Centred on the anchor, kept on screen.
        final int xPos = Math.max(0, Math.min(anchorRect.centerX() - rootWidth / 2, screenWidth - rootWidth));
        // A tie goes below: the popup is shown above only when strictly more room lies above the
        // anchor.
        final boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;
        final int room = onTop ? anchorRect.top : screenHeight - anchorRect.bottom;
        // Too tall for the room: the scroller shrinks so its items scroll.
        if (rootHeight > room) {
            final ViewGroup.LayoutParams params = scroller.getLayoutParams();
            // Only the scroller absorbs the shortfall. A 900 px root with an 800 px scroller and
            // 600 px of room gives a 500 px scroller and a 600 px popup.
            params.height = room - (rootHeight - scroller.getMeasuredHeight());
            scroller.setLayoutParams(params);
            rootHeight = room;
        }
        // Above the anchor, the popup's bottom edge touches the anchor's top; below it, the top
        // edge touches the anchor's bottom.
        final int yPos = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;

        window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    private View getActionItem(final ActionItem item) {
        // Inflated against track for correct layout params but not attached; show() adds it.
        final View container = inflater.inflate(R.layout.action_item, track, false);
        final TextView text = (TextView) container.findViewById(R.id.title);
        if (item.getTitle() != null) {
            text.setText(item.getTitle());
        }
        if (item.getListener() != null) {
            container.setOnClickListener(item.getListener());
        }
        return container;
    }
}
