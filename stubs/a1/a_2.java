// Stand-in for the renamed drawable loader of an outside support library that no registry serves.
package a1;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class a_2 {

    // Returns the Drawable with the given resource id, themed for the context.
    public static Drawable f(Context context, int id) {
        return context.getDrawable(id);
    }
}
