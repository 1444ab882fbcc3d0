package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for an ad network SDK's banner: no paid ads, nothing fetched. loadAd shows a plain
 * placeholder, numbered so that each reload can be seen.
 */
public class BannerView extends TextView
{
    /** How many times loadAd has run. */
    public int loadCount;

    public BannerView(Context context)
    {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setMinHeight((int)(50 * context.getResources().getDisplayMetrics().density));
    }

    public void loadAd()
    {
        loadCount++;
        setText("Ad placeholder #" + loadCount);
    }
}
