package adnetwork;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for an ad network SDK's interstitial: no paid ads, nothing fetched. An ad loads at
 * once; shown, it is a plain placeholder dialog that the user dismisses. Each loaded ad shows once.
 */
public class InterstitialAd
{
    public interface Listener
    {
        /** The user dismissed the shown ad. */
        void onDismissed();

        /** The shown ad was closed by reset(), not by the user. */
        void onReset();
    }

    private Listener listener;
    private boolean loaded;
    private Dialog dialog;

    public InterstitialAd(Context context)
    {
        // Nothing is fetched, so the stand-in keeps no context.
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void load()
    {
        loaded = true;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Returns false, showing nothing, when no ad is loaded, one already shows, or the activity
     * has no window to show it in.
     */
    public boolean show(Activity activity)
    {
        if (!loaded || dialog != null)
            return false;
        final Dialog shown = new Dialog(activity);
        shown.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.DKGRAY);
        int padding = (int)(24 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(activity);
        text.setText("Ad");
        text.setTextColor(Color.WHITE);
        text.setTextSize(32);
        content.addView(text);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                shown.dismiss();
            }
        });
        content.addView(close);
        shown.setContentView(content);
        shown.setCancelable(true);
        shown.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                // A dialog closed by reset() is no longer the current one and reports nothing here.
                if (dialog == shown)
                {
                    dialog = null;
                    if (listener != null)
                        listener.onDismissed();
                }
            }
        });
        try
        {
            shown.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            return false;
        }
        dialog = shown;
        loaded = false;
        return true;
    }

    /** Closes a shown ad without the user, as an SDK does when its ad is reset. */
    public void reset()
    {
        Dialog shown = dialog;
        if (shown != null)
        {
            dialog = null;
            shown.dismiss();
            if (listener != null)
                listener.onReset();
        }
    }
}
