// Stand-in for the context-menu library's ContextMenuDialogFragment (not served by any registry here): a dialog
// that lists the menu objects, each row one icon and its title, and hands a tap on row i to the host activity's
// onMenuItemClick, then closes.
package com.yalantis.contextmenu.lib;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class ContextMenuDialogFragment extends DialogFragment {

    public static final String TAG = ContextMenuDialogFragment.class.getSimpleName();

    private int rowHeight;
    private List<MenuObject> menuObjects = new ArrayList<>();
    private OnMenuItemClickListener listener;

    /**
     * This stub keeps the bar size and the list in fields, not in the fragment's arguments as the
     * library does, so a fragment the system recreates has an empty list and a row height of zero.
     */
    public static ContextMenuDialogFragment newInstance(int actionBarSize, List<MenuObject> menuObjects) {
        ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
        fragment.rowHeight = actionBarSize;
        fragment.menuObjects = menuObjects;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnMenuItemClickListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < menuObjects.size(); i++) {
            final int position = i;
            MenuObject menuObject = menuObjects.get(i);
            LinearLayout row = new LinearLayout(getActivity());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(rowHeight);
            ImageView icon = new ImageView(getActivity());
            icon.setImageResource(menuObject.getResource());
            TextView title = new TextView(getActivity());
            title.setText(menuObject.getTitle());
            title.setPadding(rowHeight / 4, 0, rowHeight / 4, 0);
            row.addView(icon, new LinearLayout.LayoutParams(rowHeight, rowHeight));
            row.addView(title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMenuItemClick(v, position);
                    // This stub closes at once, while the library's menu animates its items out
                    // before closing.
                    dismiss();
                }
            });
            list.addView(row);
        }
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(list);
        return dialog;
    }
}
