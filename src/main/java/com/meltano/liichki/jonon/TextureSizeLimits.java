package com.meltano.liichki.jonon;

/**
 * Largest bitmap the hardware canvas takes, as read by MaxTextureSizeLinearLayout (0 until then).
 */
public final class TextureSizeLimits
{
    public static int maxBitmapWidth, maxBitmapHeight;

    private TextureSizeLimits()
    {
    }
}
