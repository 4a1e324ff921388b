/*
 * Creates the app's message dialogs and anchored popups. MsgPopup collects up to three button
 * labels and actions in arrays indexed positive 0, negative 1 and neutral 2, then builds an
 * AlertDialog from them in show. AnchoredPopup keeps its size and margins and builds its
 * PopupWindow once, on the first build or showAsDropdown. Later showings reuse that window.
 */
package com.obnomex.epaper.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4p.App;

/**
 * Message dialogs and popups anchored at a view.
 */
public class PopupsHelper {

    /**
     * Resolves the text through the application, so no activity is needed to make the message.
     */
    public MsgPopup newMsg(int stringRes) {
        return new MsgPopup(App.get().getString(stringRes));
    }

    public MsgPopup newMsg(String text) {
        return new MsgPopup(text);
    }

    /** A popup at most width wide, marginHorizontal off the screen's sides. */
    public AnchoredPopup windowPopup(View content, int width, int height, int marginVertical, int marginHorizontal) {
        return new AnchoredPopup(content, width, height, marginVertical, marginHorizontal);
    }

    /** A message with up to three buttons; a button's Runnable, if any, runs when it is tapped. */
    public static class MsgPopup {

        private final String mText;
        // positive, negative, neutral
        private final String[] mLabels = new String[3];
        private final Runnable[] mActions = new Runnable[3];
        private boolean mModal;

        MsgPopup(String text) {
            mText = text;
        }

        /**
         * Setting the same button again overwrites its earlier label and action.
         */
        private MsgPopup button(int i, String label, Runnable action) {
            mLabels[i] = label;
            mActions[i] = action;
            return this;
        }

        public MsgPopup setPositiveBtn(String label, Runnable action) {
            return button(0, label, action);
        }

        public MsgPopup setNegativeBtn(String label, Runnable action) {
            return button(1, label, action);
        }

        public MsgPopup setNeutralBtn(String label, Runnable action) {
            return button(2, label, action);
        }

        /** A modal message closes only through its buttons. */
        public MsgPopup setModal(boolean modal) {
            mModal = modal;
            return this;
        }

        public void show(Activity activity) {
            // A null activity shows nothing, and no error is raised.
            if (activity != null) {
                // An unset slot passes a null label, and AlertDialog leaves a button without text
                // out, so only the buttons that were set appear.
                new AlertDialog.Builder(activity).setMessage(mText).setCancelable(!mModal)
                        .setPositiveButton(mLabels[0], click(0))
                        .setNegativeButton(mLabels[1], click(1))
                        .setNeutralButton(mLabels[2], click(2))
                        .show();
            }
        }

        private DialogInterface.OnClickListener click(final int i) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A button without an action still closes the dialog, because AlertDialog
                    // dismisses on any button click.
                    if (mActions[i] != null) {
                        mActions[i].run();
                    }
                }
            };
        }
    }

    /** A popup shown below an anchor view; tapping outside it closes it. */
    public static class AnchoredPopup {

        private final View mContent;
        private final int mWidth, mHeight, mMarginVertical, mMarginHorizontal;
        private PopupWindow mWindow;

        AnchoredPopup(View content, int width, int height, int marginVertical, int marginHorizontal) {
            mContent = content;
            mWidth = width;
            mHeight = height;
            mMarginVertical = marginVertical;
            mMarginHorizontal = marginHorizontal;
        }

        public PopupWindow build(Activity activity, View anchor) {
            // On a 1080 px wide screen with a 40 px margin, maxWidth is 1000, so a requested width
            // of 1200 becomes 1000.
            int maxWidth = activity.getResources().getDisplayMetrics().widthPixels - 2 * mMarginHorizontal;
            // Focusable, so the window takes touches and key events while it is open.
            mWindow = new PopupWindow(mContent, Math.min(mWidth, maxWidth), mHeight, true);
            mWindow.setOutsideTouchable(true);
            // A background drawable is set so that the outside touches enabled above can close the
            // window.
            mWindow.setBackgroundDrawable(new ColorDrawable(0));
            return mWindow;
        }

        /** marginVertical below the anchor, centred with Gravity.CENTER_HORIZONTAL. */
        public void showAsDropdown(Activity activity, View anchor, int gravity) {
            // The window is built only once, so later calls keep the width computed for the first
            // activity.
            if (mWindow == null) {
                build(activity, anchor);
            }
            // With an anchor 400 px wide and a window 300 px wide, x is 50; a window wider than
            // its anchor gives a negative x and shifts left.
            int x = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL
                    ? (anchor.getWidth() - mWindow.getWidth()) / 2 : 0;
            mWindow.showAsDropDown(anchor, x, mMarginVertical);
        }
    }
}
