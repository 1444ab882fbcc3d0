/*
 * LinearLayout that, on its first draw, records the canvas's maximum bitmap width and height into
 * TextureSizeLimits when the canvas is hardware accelerated.
 */
package com.meltano.liichki.jonon;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
	/*
		Constructor
	 */

	public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		// Layouts skip onDraw by default; clearing this flag lets the first draw run so the limits
		// can be read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && canvas.isHardwareAccelerated())
		{
			TextureSizeLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
			TextureSizeLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
		}
		setWillNotDraw(true);
	}
}
