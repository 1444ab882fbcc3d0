/*
 * Glide module that asks Glide to decode images as 32-bit ARGB_8888 bitmaps where it can, and
 * registers no extra components.
 */
package com.meltano.liichki.jonon;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder)
	{
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(final Context context, final Glide glide)
	{
	}
}
