/*
 * Supplies ranking pages to a looping fragment pager and its tab strip, one page per RankingGenre
 * in the public genres list. Callers fill genres, and the real count, page titles, tab views and
 * fragments all index into it, so they follow its current contents. Each page is a
 * PeriodicListFragment: an indies ranking when genreOnly is set, otherwise a periodic ranking of
 * rankingType.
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
import jp.quatenex.linemanga.android.data.RankingGenre;
import jp.quatenex.linemanga.android.fragment.PeriodicListFragment;
import jp.quatenex.linemanga.android.ui.LoopFragmentStatePagerAdapter;
import jp.quatenex.linemanga.android.ui.LoopPeriodicTopPagerTabStrip;

public class PeriodicRankingStateViewPagerAdapter
        extends LoopFragmentStatePagerAdapter
        implements LoopPeriodicTopPagerTabStrip.PagerTabStripAdapter {
    /**
     * Used only for periodic ranking fragments; it is ignored when genreOnly is true.
     */
    private int rankingType = 0;
    private boolean genreOnly = false;
    private Context context;
    public ArrayList<RankingGenre> genres = new ArrayList<>();

    public PeriodicRankingStateViewPagerAdapter(Context context, FragmentManager fm, int rankingType, boolean genreOnly) {
        super(fm);
        this.context = context;
        this.rankingType = rankingType;
        this.genreOnly = genreOnly;
    }

    @Override
    public final int getRealCount() {
        if (genres == null) {
            return 0;
        }
        return genres.size();
    }

    @Override
    public final CharSequence getRealPageTitle(int position) {
        RankingGenre genre = genres.get(position);
        if (genre == null) {
            return null;
        }
        return genre.name;
    }

    @Override
    public final Fragment createFragment(int position) {
        if (genreOnly) {
            return PeriodicListFragment.createIndiesRanking(genres.get(position));
        } else {
            return PeriodicListFragment.createPeriodicRanking(genres.get(position), rankingType);
        }
    }

    /**
     * Returns null for an empty list, an index past the end or a null entry, where a direct
     * genres.get would throw IndexOutOfBoundsException for out-of-range indexes.
     */
    public final RankingGenre getGenre(int i) {
        if( genres == null
                || genres.size() == 0
                || i > genres.size() -1)
        {
            return null;
        }
        RankingGenre genre = genres.get(i);
        if (genre == null) {
            return null;
        }
        return genre;
    }

	@Override
	public final View createTabView(int position, ViewGroup parent) {
		// Inflated without attaching to the parent; the tab text is the genre name that
		// getRealPageTitle returns.
		View view = LayoutInflater.from(context).inflate(R.layout.common_header_tab, parent, false);
		((TextView)view.findViewById(jp.quatenex.linemanga.android.R.id.text)).setText(getRealPageTitle(position));
		return view;
	}
}
