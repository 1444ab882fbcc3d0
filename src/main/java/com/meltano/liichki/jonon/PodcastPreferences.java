package com.meltano.liichki.jonon;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{

    private PodcastPreferences()
    {
    }

    /**
     * The PlayerType named under "PLAYER_TYPE" in the default preferences; STREAM when absent or
     * unknown.
     */
    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", null);
        if (name != null)
        {
            try
            {
                return PlayerType.valueOf(name);
            }
            catch (IllegalArgumentException e)
            {
                // Unknown name: the default below.
            }
        }
        return PlayerType.STREAM;
    }
}
