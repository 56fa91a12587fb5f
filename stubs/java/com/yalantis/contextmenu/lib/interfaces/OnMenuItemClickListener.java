// Stand-in for the context-menu library's item listener (not served by any registry here); the host activity implements it.
package com.yalantis.contextmenu.lib.interfaces;

import android.view.View;

public interface OnMenuItemClickListener {
    void onMenuItemClick(View clickedView, int position);
}
