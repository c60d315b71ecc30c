/*
 * Lists the search keywords of one GenreType in a grid, under a header whose title depends on that
 * type. The type travels in the fragment arguments. createLoader hands it to
 * GenreKeyWordListLoader, which fetches the genre list through API in the background, and
 * showResult passes the loaded items to showSearchItems with this fragment's adapter and grid.
 * showResult uses the grid stored by onCreateView, so it relies on the view having been created.
 * onStart reports a screen view chosen by the same type.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.adapter.SearchItemAdapter;
import jp.quatenex.linemanga.android.data.GenreWord.GenreType;
import jp.quatenex.linemanga.android.data.SearchItem;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.loader.SimpleAsyncTaskLoader;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.AnalyticsUtils;

public class GenreKeyWordFragment extends BaseSearchKeyWordListFragment {
	private SearchItemAdapter adapter;
	private GridView gridView;
	
	/**
	 * A null context gives a single space, not null. FREE and STORE have their own labels, and any
	 * other type, null included, falls back to the genre label.
	 */
	public static String getTitle(Context context, GenreType genreType) {
		if (context == null) {
			return " ";
		}
		if (GenreType.FREE.equals(genreType)) {
			return context.getString(R.string.free_comic);
		}
		else if (GenreType.STORE.equals(genreType)) {
			return context.getString(R.string.store);
		}
		else {
			return context.getString(R.string.genre);
		}
		
	}
	
    public static GenreKeyWordFragment newInstance(GenreType genreType) {
    	GenreKeyWordFragment genreKeyWordFragment = new GenreKeyWordFragment();
        Bundle b = new Bundle();
        // Stored as a Serializable under "genreType"; getGenreType reads it back with a cast.
        b.putSerializable("genreType", genreType);
        genreKeyWordFragment.setArguments(b);
        return genreKeyWordFragment;
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made once for each fragment instance and is kept when onCreateView runs
        // again.
        adapter = new SearchItemAdapter(getActivity());
    }
    
    private GenreType getGenreType() {
    	return (GenreType)getArguments().getSerializable("genreType");
    }
    
	static class GenreKeyWordListLoader extends SimpleAsyncTaskLoader {
		private GenreType genreType;

		public GenreKeyWordListLoader(Context context, GenreType genreType) {
			super(context);
			this.genreType = genreType;
		}

		/**
		 * Always returns a result object as data. On failure, error holds the exception and
		 * searchItems was never assigned from the API.
		 */
		private AsyncResult<SearchKeyWordResult> loadResult() {
			AsyncResult<SearchKeyWordResult> asyncResult = new AsyncResult<SearchKeyWordResult>();
			SearchKeyWordResult result = new SearchKeyWordResult();
			try {
				API api = new API(getContext());
				result.searchItems = api.getGenreListAsSearchItemList(genreType);
			} catch (Exception e) {
				// The stack trace is printed only in debug builds; the exception is handed back
				// through asyncResult either way.
				if (AppConfig.DEBUG) {
					e.printStackTrace();
				}
				asyncResult.error = e;
			}

			asyncResult.data = result;
			return asyncResult;
		}

		@Override
		public AsyncResult<SearchKeyWordResult> loadInBackground() {
			return loadResult();
		}
	}

	@Override
	protected final Loader<AsyncResult<SearchKeyWordResult>> createLoader() {
		return new GenreKeyWordListLoader(this.getActivity(), getGenreType());
	}

	@Override
	protected final void showResult(SearchKeyWordResult result) {
		ArrayList<SearchItem> searchKeywordList = result.searchItems;
		showSearchItems(this.gridView, adapter, searchKeywordList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.genre, container, false);

		// TODO ここ共通化出来そう
		TextView headerCenterTextTitle = (TextView)view.findViewById(R.id.header_center_text_title);
		// The header text comes from the same GenreType that the loader uses, so title and list
		// always match.
		headerCenterTextTitle.setText(getTitle(getActivity(), getGenreType()));
		headerCenterTextTitle.setVisibility(View.VISIBLE);

		// progressView is a field of the base fragment, set here from this layout.
		this.progressView = view.findViewById(R.id.progress);
		this.gridView = (GridView) view.findViewById(R.id.search_genre_grid);
		this.gridView
				.setOnItemClickListener(new SearchWordItemClickListener());

		return view;
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // Each type has its own analytics screen id, and any type other than STORE or FREE reports
        // the all-genres screen.
        if (GenreType.STORE.equals(getGenreType())) {
        	AnalyticsUtils.sendScreenViewById(getActivity(), R.string.ga_genre_store);
        }
        else if (GenreType.FREE.equals(getGenreType())) {
        	AnalyticsUtils.sendScreenViewById(getActivity(), R.string.ga_genre_free);
        }
        else {
        	AnalyticsUtils.sendScreenViewById(getActivity(), R.string.ga_genre_all);
        }
    }
}
