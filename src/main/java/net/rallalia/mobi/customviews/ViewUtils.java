/*
 * Holds one private method with an empty body.
 */
package net.rallalia.mobi.customviews;

import android.content.Context;

public class ViewUtils {

    private void setCompulsoryTextView(Context context, int[] idsTextViews){

    }


}
