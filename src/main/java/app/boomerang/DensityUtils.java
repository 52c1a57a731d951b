package app.boomerang;

import android.content.Context;

/** dp to pixel conversion. */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
