// Stand-in for the maker's common library (com.tds.common), which no registry serves.
package com.tds.common.utils;

import android.content.Context;

public class UIUtils {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
