package com.meltano.liichki.jonon;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up screen titles by their index in R.array.activity_000_classes.
 */
public final class StringResolver
{

    private StringResolver()
    {
    }

    /**
     * The string NAME_activity_title for the screen NAME at index, or "" when there is none.
     */
    public static String getActivityTitle(Context context, int index)
    {
        Resources resources = context.getResources();
        String[] names = resources.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= names.length)
        {
            return "";
        }
        int id = resources.getIdentifier(names[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? resources.getString(id) : "";
    }
}
