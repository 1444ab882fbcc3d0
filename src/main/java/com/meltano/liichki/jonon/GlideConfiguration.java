package com.meltano.liichki.jonon;

import com.bumptech.glide.GlideBuilder;

/**
 * Glide module whose only setting is the preferred decode format.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
	@Override
	public final void a(final GlideBuilder builder)
	{
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
