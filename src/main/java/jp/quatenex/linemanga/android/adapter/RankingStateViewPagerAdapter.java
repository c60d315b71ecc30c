/*
 * Supplies a looping pager of ranking pages: each RankingGenre in genres becomes a
 * RankingListFragment built for that genre and the adapter's genre type, with a tab labelled by
 * the genre name. The Real methods take indices into genres. setPrimaryItem keeps the fragment
 * currently shown.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.api.GenreApi;
import jp.quatenex.linemanga.android.data.RankingGenre;
import jp.quatenex.linemanga.android.fragment.RankingListFragment;
import jp.quatenex.linemanga.android.ui.LoopFragmentPagerAdapter;
import jp.quatenex.linemanga.android.ui.LoopPeriodicTopPagerTabStrip;

public class RankingStateViewPagerAdapter extends LoopFragmentPagerAdapter implements LoopPeriodicTopPagerTabStrip.PagerTabStripAdapter {
    /**
     * Public and filled from outside; it starts empty, so getRealCount is 0 until genres are
     * added.
     */
    public ArrayList<RankingGenre> genres;
    private Context context;
    GenreApi.GenreType genreType;
    private Fragment currentFragment;

    public RankingStateViewPagerAdapter(final Context context, FragmentManager fm, GenreApi.GenreType type) {
        super(fm);
        this.genres = new ArrayList();
        this.context = context;
        this.genreType = type;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The cast expects every page object to be a Fragment.
        this.currentFragment = (Fragment) object;
    }

    @Override
    public final CharSequence getRealPageTitle(int position) {
        // A null entry yields a null title; an index outside the list throws from ArrayList.get.
        RankingGenre _genre = genres.get(position);
        if (_genre == null) {
            return null;
        }
        return _genre.name;
    }

    public final RankingGenre getGenre(int position) {
        // Returns null for an empty list or a position past the last genre, rather than throwing.
        if (this.genres == null || this.genres.size() == 0 || position > this.genres.size() - 1) {
            return null;
        }
        RankingGenre _genre = genres.get(position);
        if (_genre == null) {
            return null;
        }
        return _genre;
    }

    @Override
    public final Fragment createFragment(int position) {
        // A fresh fragment is built on every call.
        return RankingListFragment.createInstance(this.genres.get(position), this.genreType);
    }

    @Override
    public final int getRealCount() {
        if (this.genres == null) {
            return 0;
        }
        return this.genres.size();
    }

    @Override
    public final View createTabView(int position, ViewGroup container) {
        // Inflated with attachToRoot false, so the caller adds the tab to the container.
        View view = LayoutInflater.from(this.context).inflate(R.layout.common_header_tab, container, false);
        ((TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.text)).setText(getRealPageTitle(position));
        return view;
    }
}
