package com.meltano.liichki.jonon;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, makes the layout's Toolbar the action bar and
 * finishes on Up.
 */
public abstract class AndromoActivity extends AppCompatActivity
{

    /**
     * Tells whether a parent screen named in getParentClassNamesArray() is a declared activity of
     * the app other than the asking one.
     */
    public static class ParentResolver
    {

        public ParentResolver()
        {
        }

        // navigationStyle (e.g. "material") does not change the answer.
        public boolean isReachable(Activity activity, String navigationStyle)
        {
            String[] names = ((AndromoActivity)activity).getParentClassNamesArray();
            if (names == null)
            {
                return false;
            }
            String packageName = activity.getPackageName();
            String self = activity.getClass().getName();
            PackageManager packageManager = activity.getPackageManager();
            for (String name : names)
            {
                String className = packageName + "." + name;
                if (className.equals(self))
                {
                    continue;
                }
                try
                {
                    packageManager.getActivityInfo(new ComponentName(packageName, className), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not a declared activity.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable())
                {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The toolbar takes the theme's primary colour; -1 for the text lets the theme decide.
        TypedValue value = new TypedValue();
        int color = getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                ? ThemeUtils.getAttributeColor(this, R.attr.colorPrimary) : -1;
        onToolbarSwatchReady(color, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean unused)
    {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called from onPostCreate with the toolbar colour (-1 when the theme has none) and the text
     * colour (-1: the theme decides).
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
