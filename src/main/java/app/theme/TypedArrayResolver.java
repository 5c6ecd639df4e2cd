package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import compat.ResourceLoader;

public class TypedArrayResolver {
    public static ColorStateList resolveColorStateList(Context ctx, TypedArray a, int index) {
        // A direct resource ID is loaded through ResourceLoader first. If there is no ID, or that
        // load returns null, the TypedArray's own lookup is used instead.
        if (a.hasValue(index)) {
            int value = a.getResourceId(index, 0);

            if (value != 0) {
                ColorStateList colorStateList = ResourceLoader.getColorStateList(ctx, value);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }

        return a.getColorStateList(index);
    }

    public static Drawable resolveDrawable(Context ctx, TypedArray a, int index) {
        // This is the same fallback order as resolveColorStateList: the ResourceLoader drawable is
        // tried first, then the TypedArray's own lookup.
        if (a.hasValue(index)) {
            int value = a.getResourceId(index, 0);
            if (value != 0) {
                Drawable d = ResourceLoader.getDrawable(ctx, value);
                if (d != null) {
                    return d;
                }
            }
        }

        return a.getDrawable(index);
    }
}
