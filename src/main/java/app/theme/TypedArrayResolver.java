package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import android.support.v7.content.res.AppCompatResources;

public class TypedArrayResolver {
    public static ColorStateList resolveColorStateList(Context ctx, TypedArray a, int index) {
        // A direct resource ID is loaded through AppCompatResources first. If there is no ID, or that
        // load returns null, the TypedArray's own lookup is used instead.
        if (a.hasValue(index)) {
            int value = a.getResourceId(index, 0);

            if (value != 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(ctx, value);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }

        return a.getColorStateList(index);
    }

    public static Drawable resolveDrawable(Context ctx, TypedArray a, int index) {
        // This is the same fallback order as resolveColorStateList: the AppCompatResources drawable is
        // tried first, then the TypedArray's own lookup.
        if (a.hasValue(index)) {
            int value = a.getResourceId(index, 0);
            if (value != 0) {
                Drawable d = AppCompatResources.getDrawable(ctx, value);
                if (d != null) {
                    return d;
                }
            }
        }

        return a.getDrawable(index);
    }
}
