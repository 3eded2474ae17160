/*
 * Shows a popup that lays out added category items in two columns inside a scroll view, centred
 * across the screen and placed above its anchor, or at the anchor's height from the top when there
 * is no room above. Callers add items with addActionItem first; show then builds a view for each
 * item, measures the content to pick a position, and opens both this popup and a second, temporary
 * window from CustomPopupWindow near the bottom of the screen. Clicks go straight to the listeners
 * the items carry.
 */
package com.calviria.sociomall.ui.widget.quickaction;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calviria.sociomall.R;

import java.util.ArrayList;

/**
 * Popup window, shows the category action items in two columns.
 * See com.calviria.sociomall.ui.widget.mediabar.MediaBarWidget for details
 * on clicks.
 */
public class QuickActionVertical extends CustomPopupWindow {
    protected final static int ANIM_GROW_FROM_LEFT = 1;
    protected final static int ANIM_GROW_FROM_RIGHT = 2;
    protected final static int ANIM_GROW_FROM_CENTER = 3;
    protected final static int ANIM_REFLECT = 4;
    protected final static int ANIM_AUTO = 5;
    private final View root;
    private final Context context;
    private final LayoutInflater inflater;
    private ViewGroup mTrack1;
    private ViewGroup mTrack2;
    private ScrollView scroller;
    private ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
    private int animStyle;
    private View rootTemp;
    /**
     * Items alternate between the two tracks: indices 0, 2 and 4 go to track1, while 1 and 3 go to
     * track2.
     */
    private static final int COLUMNS_NUMBER = 2;
    private static final int MAX_NAME_LENGTH = 12;

    int offsetPopupCat;

    public QuickActionVertical(final View anchor) {
        super(anchor);
        context = anchor.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The popup content, its two tracks and the scroller come from popup_vertical; rootTemp is
        // a separate layout for the temporary window.
        root = inflater.inflate(R.layout.popup_vertical, null);
        setContentView(root);
        mTrack1 = (ViewGroup) root.findViewById(R.id.track1);
        mTrack2 = (ViewGroup) root.findViewById(R.id.track2);
        scroller = (ScrollView) root.findViewById(R.id.scroller);
        rootTemp = inflater.inflate(R.layout.popup_temp, null);
        tempWindow.setContentView(rootTemp);
        // Default Animation
        animStyle = ANIM_AUTO;

        final Resources resources = anchor.getContext().getResources();
        // 25 dp converted to pixels; at density 2.0 this gives 50 px.
        offsetPopupCat = (int) (resources.getDisplayMetrics().density
                * 25.0f);
    }

    /**
     * Sets the animation style.
     *
     * @param animStyle
     *            animation style, default is set to ANIM_AUTO
     */
    public void setAnimStyle(final int animStyle) {
        this.animStyle = animStyle;
    }

    /**
     * This popup only displays categories as menu items. This function adds pre-defined action item to the list.
     *
     * @param action {@link ActionItem}  Action item that will be added to popup window
     */
    public void addActionItem(final ActionItem action) {
        actionList.add(action);
    }

    /**
     * Shows the popup above the anchor, or below it if there is not enough room.
     */
    public void show() {
        preShow();
        int xPos, yPos;
        final int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        final Rect anchorRect = new Rect(
                location[0], location[1], location[0]
                + anchor.getWidth(),
                location[1] + anchor.getHeight());
        // Item views must be in the tracks before measuring, or the measured size would not
        // include them.
        createActionList();
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final int rootHeight = root.getMeasuredHeight();
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        // Centres the popup on the screen regardless of where the anchor is: a 480 px screen and a
        // 300 px popup give x 90.
        xPos = ((screenWidth / 2) - (root.getMeasuredWidth() / 2));
        // dyTop is the room above the anchor in screen pixels. A taller popup is placed at the
        // anchor's height from the top, and the scroller is cut to dyTop minus that height;
        // otherwise the popup's bottom edge meets the anchor's top, so a top of 700 and a height
        // of 400 give y 300.
        final int dyTop = anchorRect.top;
        if (rootHeight > dyTop) {
            yPos = anchor.getHeight();
            final ViewGroup.LayoutParams params = scroller.getLayoutParams();
            params.height = dyTop - anchor.getHeight();
        } else {
            yPos = anchorRect.top - rootHeight;
        }
        scroller.setBackgroundResource(R.drawable.menu_categories_up);

        // right pop-up animations
        tempWindow.setAnimationStyle(R.style.PopUpTemporaryCategoryScale);
        window.setAnimationStyle(R.style.PopUpCategoryScale);
        tempWindow.setWidth(root.getMeasuredWidth());

        window.showAtLocation(anchor, Gravity.NO_GRAVITY,
                xPos, yPos);
        // The temporary window sits offsetPopupCat above a band that is the anchor's height up
        // from the screen bottom.
        tempWindow.showAtLocation(anchor, Gravity.NO_GRAVITY,
                xPos, windowManager.getDefaultDisplay().getHeight() - anchor.getHeight() - offsetPopupCat);
        window.showAtLocation(anchor, Gravity.NO_GRAVITY,
                xPos, yPos);

    }

    private void createActionList() {
        // Category cell
        for (int i = 0; i < actionList.size(); i++) {
            final String title = actionList.get(i).getTitle();
            final View.OnClickListener listener = actionList.get(i).getListener();
            final View actionItem = getActionItem(title, listener);
            actionItem.setFocusable(true);
            actionItem.setClickable(true);
            if (i % COLUMNS_NUMBER == 0) {
                mTrack1.addView(actionItem);
            } else if (i % COLUMNS_NUMBER == 1) {
                mTrack2.addView(actionItem);
            }
        }
    }

    /**
     * Titles over 12 characters are cut to 12 and get an ellipsis, so "Entertainment" becomes
     * "Entertainmen...".
     */
    private String editLongString(final String title) {
        String retString = title;
        if (title.length() > MAX_NAME_LENGTH) {
            retString = title.substring(0, MAX_NAME_LENGTH).concat("...");
        }
        return retString;
    }

    private View getActionItem(final String title,
            final View.OnClickListener listener) {
        final LinearLayout container = (LinearLayout) inflater.inflate(
                R.layout.action_item_vertical, null);
        final TextView text = (TextView) container.findViewById(R.id.title);
        // A null title leaves the layout's own text, and a null listener leaves the item without a
        // click handler.
        if (title != null) {
            text.setText(title);
        }
        if (listener != null) {
            container.setOnClickListener(listener);
        }
        return container;
    }
}
