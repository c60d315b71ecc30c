/*
 * Tracks advertisements loaded from JSON, each tied to the page it follows, and keeps their
 * Android views in a FrameLayout in step with the sheets being rendered. loadAdvertisements fills
 * the list. updateBounds gives ads their size, and this must happen before updateAdvertisements
 * creates a view, because view creation reads ad.bounds. updateAdvertisements posts work to the
 * Handler made in setContainer; there, views for ads named by rendered sheets are added invisible,
 * and views of ads no longer rendered are dropped. Visibility is held as a flag per ad and applied
 * to views by showAdvertisement or refreshVisibility.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.talbeza.android.nfbookreader.rendering.RenderedSheet;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementManager {
    /**
     * One advertisement. Its id is matched against a rendered sheet's drawResult.message, and view
     * stays null until updateAdvertisements creates it.
     */
    public class Advertisement {
        public String id;
        public int afterPage;
        public int index;
        public View view;
        public Rect bounds;
        /**
         * Set during one updateAdvertisements pass when some rendered sheet shows this ad; ads
         * left unset lose their view at the end of that pass.
         */
        private boolean usedInRender;
        /**
         * Wanted visibility: hideAll and showAdvertisement change it, and refreshVisibility copies
         * it onto the view.
         */
        private boolean visible;

        public Advertisement(String id, int afterPage) {
            this.id = id;
            this.afterPage = afterPage;
            this.view = null;
            this.bounds = null;
            this.visible = false;
        }
    }

    public int lastPage;
    public TreeMap<Integer, Integer> advertisementsByPage;
    /**
     * All ads in JSON order. Every lookup scans it linearly, so ids need not be unique and the
     * first match wins.
     */
    private ArrayList<Advertisement> advertisements;
    /**
     * container and handler are set or cleared together by setContainer; a null handler makes both
     * updateAdvertisements overloads do nothing.
     */
    private FrameLayout container;
    private Handler handler;
    private int version;
    private Rect bounds;

    public AdvertisementManager() {
        this.advertisements = new ArrayList<Advertisement>();
        this.lastPage = Integer.MIN_VALUE;
        this.advertisementsByPage = new TreeMap<Integer, Integer>();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on the thread
     * that owns the container; the posted view work then runs there.
     */
    public final void setContainer(FrameLayout container) {
        if (container == null) {
            this.container = null;
            this.handler = null;
        } else {
            this.container = container;
            this.handler = new Handler();
        }
    }

    /**
     * Replaces all ads: existing views are removed first, then the list is rebuilt from JSON
     * holding an int "version" and an "advertisements" array of objects with "ID" and "afterPage".
     * A null string leaves no ads and returns true. Malformed JSON returns false, but ads parsed
     * before the bad entry stay in the list; for example, a third entry lacking "ID" leaves the
     * first two loaded.
     */
    public final synchronized boolean loadAdvertisements(String jsonString) {
        removeAllViews();
        this.advertisements.clear();
        this.advertisementsByPage.clear();

        if (jsonString == null) {
            return true;
        }

        try {
            JSONObject json = new JSONObject(jsonString);
            this.version = json.getInt("version");
            JSONArray ads = json.getJSONArray("advertisements");
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                String id = ad.getString("ID");
                int afterPage = ad.getInt("afterPage");
                Advertisement advertisement = new Advertisement(id, afterPage);
                this.advertisements.add(advertisement);
            }
        } catch (JSONException e) {
            return false;
        }

        return true;
    }

    /**
     * Linear search by exact id equality, since compareTo returns 0 only for equal strings; a null
     * id or no match gives null.
     */
    public final synchronized Advertisement findAdvertisement(String adId) {
        if (this.advertisements == null) {
            return null;
        }
        if (adId == null) {
            return null;
        }
        for (Advertisement a : this.advertisements) {
            if (adId.compareTo(a.id) == 0) {
                return a;
            }
        }
        return null;
    }

    /**
     * Drops every ad with afterPage at or above pageIndex. For example, pageIndex 5 removes ads
     * after pages 5, 6 and later but keeps one after page 4.
     */
    public final synchronized void removeAdvertisementsAfterPage(int pageIndex) {
        if (this.advertisements == null) {
            return;
        }
        if (this.advertisements.size() == 0) {
            return;
        }
        // Matches are gathered first, because removing from the list while iterating it would
        // throw ConcurrentModificationException.
        ArrayList<Advertisement> removeTarget = new ArrayList<Advertisement>();
        for (Advertisement a : this.advertisements) {
            if (a.afterPage >= pageIndex) {
                removeTarget.add(a);
            }
        }

        for (final Advertisement ad : removeTarget) {
            this.advertisements.remove(ad);
            // Views are removed from the container on the handler thread.
            if (this.container != null && ad.view != null
                    && this.handler != null) {
                // Container and view are copied into finals so the posted removal uses them even
                // if setContainer or a later update changes the fields before it runs.
                final FrameLayout target = this.container;
                final View adView = ad.view;
                // 広告の削除はハンドラ経由で行う
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        target.removeView(adView);
                    }
                });
            }
        }
    }

    /**
     * Returns ads whose afterPage equals the argument exactly, in load order, or an empty array
     * rather than null when none match.
     */
    public final synchronized Advertisement[] getAdvertisementsForPage(
            int afterPage) {
        if (this.advertisements == null) {
            return null;
        }

        ArrayList<Advertisement> result = new ArrayList<Advertisement>();

        for (Advertisement ad : this.advertisements) {
            if (ad.afterPage == afterPage) {
                result.add(ad);
            }
        }

        return result.toArray(new Advertisement[0]);
    }

    /**
     * Maps each ad to a deployment: its id becomes url and its afterPage becomes order.
     */
    public final synchronized EPUBAdvertisementDeployment[] getDeployments() {
        if (this.advertisements == null) {
            return null;
        }

        ArrayList<EPUBAdvertisementDeployment> res = new ArrayList<EPUBAdvertisementDeployment>();
        for (Advertisement ad : this.advertisements) {
            EPUBAdvertisementDeployment dep = new EPUBAdvertisementDeployment();
            dep.url = ad.id;
            dep.order = ad.afterPage;
            res.add(dep);
        }

        return res.toArray(new EPUBAdvertisementDeployment[0]);
    }

    /**
     * Nothing changes until the posted Runnable executes on the handler's thread. It locks the
     * manager again there, because the list may change between posting and running. Sheets that
     * are null, have no image or carry no message are skipped.
     */
    public final synchronized void updateAdvertisements(final AdvertisementViewProvider provider, final RenderedSheet[] sheets) {
        if (provider == null) {
            return;
        }

        if (this.advertisements == null) {
            return;
        }
        if (handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (AdvertisementManager.this) {
                    if (provider == null) {
                        return;
                    }
                    if (advertisements == null) {
                        return;
                    }
                    if (container == null) {
                        return;
                    }
                    // 全広告の使用/不使用フラグをクリア
                    for (Advertisement a : advertisements) {
                        a.usedInRender = false;
                    }
                    // 広告の作成・使用中フラグ立て処理
                    boolean changeLayout = false;
                    // A sheet's drawResult.message is taken as an ad id. Each ad found is marked
                    // as used and, on first use, gets a view from the provider that starts
                    // INVISIBLE until visibility is refreshed.
                    for (RenderedSheet sheet : sheets) {
                        if (sheet != null && sheet.image != null) {
                            String advertisementUrl = sheet.image.drawResult.message;
                            if (advertisementUrl != null) {
                                Advertisement ad = findAdvertisement(advertisementUrl);
                                if (ad != null) {
                                    View adView = ad.view;
                                    ad.usedInRender = true;
                                    if (adView == null) {
                                        // ad.bounds must already be set by updateBounds; otherwise
                                        // reading it here throws NullPointerException.
                                        int w = ad.bounds.width();
                                        int h = ad.bounds.height();
                                        adView = provider.createView();
                                        ad.view = adView;
                                        ad.view.setVisibility(View.INVISIBLE);
                                        container.addView(adView);
                                        changeLayout = true;
                                    }
                                }
                            }
                        }
                    }
                    // 使用/不使用フラグの立っていない広告を削除
                    for (Advertisement ad : advertisements) {
                        if (ad.usedInRender || ad.view == null) {
                            continue;
                        }
                        new StringBuilder("AdvertisementManager::removeView() id=").append(ad.id);
                        Log.error();
                        container.removeView(ad.view);
                        ad.view = null;
                        changeLayout = true;
                    }
                    // Invalidating the container's first child, when present, redraws after views
                    // were added or removed.
                    if (changeLayout) {
                        View view = container.getChildAt(0);
                        if (view != null) {
                            view.invalidate();
                        }
                    }
                    }
                }
            });
        }
    }

    /**
     * Same pass as the array overload, for exactly three sheets, any of which may be null.
     */
    public final synchronized void updateAdvertisements(final AdvertisementViewProvider provider, final RenderedSheet sheetA, final RenderedSheet sheetB, final RenderedSheet sheetC) {
        if (provider == null) {
            return;
        }

        if (this.advertisements == null) {
            return;
        }
        // Packed into an array so the posted Runnable can loop over the three sheets.
        final RenderedSheet[] sheets = {sheetA, sheetB, sheetC};
        if (handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (AdvertisementManager.this) {
                    if (provider == null) {
                        return;
                    }
                    if (advertisements == null) {
                        return;
                    }
                    if (container == null) {
                        return;
                    }
                    // 全広告の使用/不使用フラグをクリア
                    for (Advertisement a : advertisements) {
                        a.usedInRender = false;
                    }
                    // 広告の作成・使用中フラグ立て処理
                    boolean changeLayout = false;
                    for (RenderedSheet sheet : sheets) {
                        if (sheet != null && sheet.image != null) {
                            String advertisementUrl = sheet.image.drawResult.message;
                            if (advertisementUrl != null) {
                                Advertisement ad = findAdvertisement(advertisementUrl);
                                if (ad != null) {
                                    View adView = ad.view;
                                    ad.usedInRender = true;
                                    if (adView == null) {
                                        int w = ad.bounds.width();
                                        int h = ad.bounds.height();
                                        adView = provider.createView();
                                        ad.view = adView;
                                        ad.view.setVisibility(View.INVISIBLE);
                                        container.addView(adView);
                                        changeLayout = true;
                                    }
                                }
                            }
                        }
                    }
                    // 使用/不使用フラグの立っていない広告を削除
                    for (Advertisement ad : advertisements) {
                        if (ad.usedInRender || ad.view == null) {
                            continue;
                        }
                        new StringBuilder("AdvertisementManager::removeView() id=").append(ad.id);
                        Log.error();
                        container.removeView(ad.view);
                        ad.view = null;
                        changeLayout = true;
                    }
                    if (changeLayout) {
                        View view = container.getChildAt(0);
                        if (view != null) {
                            view.invalidate();
                        }
                    }
                    }
                }
            });
        }
    }

    /**
     * Ignores a rectangle with zero width or height. Otherwise it stores the rectangle and assigns
     * it to ads in list order. An ad whose existing view has a different width or height has that
     * view removed and nulled, so the next updateAdvertisements recreates it at the new size.
     */
    public final synchronized void updateBounds(Rect bounds) {
        if (this.advertisements == null) {
            return;
        }

        if (bounds.width() != 0 && bounds.height() != 0) {
            this.bounds = bounds;
            for (Advertisement a : this.advertisements) {
                View adView = a.view;
                if (adView != null) {
                    if (adView.getWidth() == bounds.width() && adView.getHeight() == bounds.height()) {
                        // サイズが同じなら何もしない
                        break;
                    } else {
                        new StringBuilder("AdvertisementManager::removeView() id=").append(a.id);
                        Log.error();
                        if (container != null) {
                            container.removeView(adView);
                        }
                        a.view = null;
                    }
                }
                a.bounds = bounds;
            }
        }
    }

    /**
     * Removes views directly, not through the handler, and nulls them. It does nothing while no
     * container is set, leaving any views in place.
     */
    public final synchronized void removeAllViews() {
        if (this.container == null) {
            return;
        }
        if (this.advertisements == null) {
            return;
        }

        for (Advertisement a : this.advertisements) {
            if (a.view != null) {
                new StringBuilder("AdvertisementManager::removeView() id=").append(a.id);
                Log.error();
                container.removeView(a.view);
                a.view = null;
            }
        }
    }

    /**
     * Only clears flags; views keep their current visibility until refreshVisibility runs.
     */
    public final synchronized void hideAll() {
        if (this.advertisements == null) {
            return;
        }

        for (Advertisement a : this.advertisements) {
            a.visible = false;
        }
    }

    /**
     * Static and unsynchronized: it sets the flag and shows an existing view at once. With no view
     * yet, the flag alone waits for refreshVisibility.
     */
    public static void showAdvertisement(Advertisement a) {
        if (a == null) {
            return;
        }

        a.visible = true;
        if (a.view != null) {
            a.view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies each ad's visible flag onto its view; ads without a view are skipped.
     */
    public final synchronized void refreshVisibility() {
        if (this.advertisements == null) {
            return;
        }
        for (Advertisement a : this.advertisements) {
            if (a.view != null) {
                if (a.visible) {
                    a.view.setVisibility(View.VISIBLE);
                } else {
                    a.view.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
