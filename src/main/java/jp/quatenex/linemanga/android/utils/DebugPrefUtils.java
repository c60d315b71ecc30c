/*
 * Exposes a region override from the debug menu preferences through a single shared instance.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.linemanga.android.LineManga;

/**
 * Lazily created singleton over the "_debug_menu" preferences file, opened through the context
 * from LineManga.getInstance().
 */
public class DebugPrefUtils
{
    static private DebugPrefUtils instance;

    static private Object lock;

    private Context context;

    private SharedPreferences prefs;

    static
    {
        DebugPrefUtils.instance = null;

        DebugPrefUtils.lock = new Object();
    }

    private DebugPrefUtils()
    {
        this.context = LineManga.getInstance();
        this.prefs = this.context.getSharedPreferences("_debug_menu", Context.MODE_PRIVATE);
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building an instance. The constructor needs LineManga.getInstance() to already return a
     * context.
     */
    static public DebugPrefUtils getInstance()
    {
        if (DebugPrefUtils.instance == null)
        {
            synchronized (lock)
            {
                if (DebugPrefUtils.instance == null)
                    DebugPrefUtils.instance = new DebugPrefUtils();
            }
        }
        return DebugPrefUtils.instance;
    }

    /**
     * Returns null when no override has been stored.
     */
    public final String getRegionOverride()
    {
        return this.prefs.getString("system_region_override", null);
    }
}
