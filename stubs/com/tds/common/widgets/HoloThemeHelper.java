// Stand-in for the maker's common library (com.tds.common), which no registry serves.
package com.tds.common.widgets;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

public class HoloThemeHelper {

    /** Hides the blue line that Holo themes draw under a dialog's title. */
    public static void fixHoloDialogBlueLine(Dialog dialog) {
        int dividerId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dividerId == 0 ? null : dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
