/*
 * Resolves attributes of a context's theme into colours and resource ids, and wraps a context in
 * another theme. Each lookup goes through the theme of the context it is given, so the wrapper
 * from getThemedContext can be passed to the other methods to read that theme's values. An
 * attribute that does not resolve gives 0, or the caller's fallback for secondary text.
 */
package com.meltano.liichki.jonon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils
{

    private ThemeUtils()
    {
    }

    /**
     * The colour attr resolves to, directly or through a colour resource; 0 if unresolved.
     */
    public static int getAttributeColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true as resolveRefs follows references to the final value, so a colour kept in a
        // colour resource arrives either as inline data or as a resourceId.
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }
        // Inline colours in any of the ARGB8, RGB8, ARGB4 or RGB4 forms already hold the packed
        // ARGB value in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
        {
            return value.data;
        }
        if (value.resourceId != 0)
        {
            try
            {
                // For a colour state list resource, getColor returns the list's default colour. A
                // resource id that cannot be found gives 0.
                return ContextCompat.getColor(context, value.resourceId);
            }
            catch (Resources.NotFoundException e)
            {
                return 0;
            }
        }
        // A resolved value that is neither a colour nor a resource reference, such as a dimension,
        // gives 0.
        return 0;
    }

    /**
     * The resource id attr points to (e.g. a style), 0 if none.
     */
    public static int getAttributeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }
        // After references are followed, this is the final resource, and 0 when the attribute
        // holds an inline value.
        return value.resourceId;
    }

    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context)
    {
        // There is no caller fallback here, so an unset attribute gives 0, which is transparent.
        return getTextColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context context, int fallback)
    {
        return getTextColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColor(Context context, int attr, int fallback)
    {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try
        {
            ColorStateList colors = array.getColorStateList(0);
            // Only the default-state colour is taken; pressed or disabled colours in the list are
            // ignored.
            return colors != null ? colors.getDefaultColor() : fallback;
        }
        finally
        {
            // The TypedArray has to be recycled after reading, even when reading throws, so the
            // recycle sits in finally.
            array.recycle();
        }
    }
}
