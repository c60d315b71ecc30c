/*
 * Shows a book's navigation screen as two tabs, bookmarks and table of contents, built from the
 * book id and contents list passed in its arguments. Both child list fragments report taps through
 * onNavigationItemSelected, which forwards the book id and page URL to a listener found when the
 * fragment attaches. On detach it drops that listener and tells the viewer activity that
 * navigation closed.
 */
package jp.quatenex.linemanga.android.viewer.navigation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.epub.EpubTocInfo;
import jp.quatenex.linemanga.android.fragment.BaseFragment;
import jp.quatenex.linemanga.android.utils.WindowUtils;
import jp.quatenex.linemanga.android.viewer.BaseLineMangaNovelViewerActivity;

/**
 * しおりと目次のタブを表示するナビゲーション画面
 */
public class BookNavigationFragment extends BaseFragment implements
		BaseBookNavigationListFragment.OnBookNavigationListener {

	/**
	 * Receives the chosen page; the page index from the child lists is not passed on.
	 */
	public interface NavigationSelectListener {
		public void onNavigationSelect(String bookId, String pageUrl);
	}

	private NavigationSelectListener listener;

	/**
	 * Stores the id and contents list under the same keys that onCreateView reads back.
	 */
	public static BookNavigationFragment newInstance(String bookId,
			ArrayList<EpubTocInfo> navigationList) {
		BookNavigationFragment fragment = new BookNavigationFragment();

		Bundle bundle = new Bundle();
		bundle.putString("book_id", bookId);
		bundle.putSerializable("navigation_info", navigationList);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener is looked up in a fixed order: target fragment, then parent fragment, then
		// activity. The first match wins, and attaching with none of them fails at once.
		if (getTargetFragment() instanceof NavigationSelectListener) {
			listener = (NavigationSelectListener) getTargetFragment();
		} else if (getParentFragment() instanceof NavigationSelectListener) {
			listener = (NavigationSelectListener) getParentFragment();
		} else if (getActivity() instanceof NavigationSelectListener) {
			listener = (NavigationSelectListener) getActivity();
		} else {
			throw new ClassCastException(
					"must implement NavigationSelectListener");
		}
	}

	/**
	 * Clearing the listener means taps that arrive after detach are ignored rather than delivered
	 * to a gone host.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		listener = null;

		if (getActivity() instanceof BaseLineMangaNovelViewerActivity) {
			((BaseLineMangaNovelViewerActivity) getActivity()).onNavigationClosed();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_book_navigation,
				container, false);
        // Top padding equal to the status bar height keeps the tabs below the status bar.
        view.setPadding(0, WindowUtils.getStatusBarHeight((Context) getActivity()), 0, 0);
		FragmentTabHost tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		// setup must run before any addTab call, and it uses the child fragment manager so the tab
		// fragments are owned by this fragment.
		tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

		// Without a book id the tab host is returned with no tabs.
		if(getArguments() == null || !getArguments().containsKey("book_id")){
			return view;
		}

		String bookId = getArguments().getString("book_id");
		ArrayList<EpubTocInfo> navigationInfoList = (ArrayList<EpubTocInfo>) getArguments().getSerializable("navigation_info");

		//tab 1
        View tabIndicator1 = getActivity().getLayoutInflater().inflate(R.layout.bookshelf_fragment_tab_left, null, false);
        TextView tabIndicator_title1 = (TextView) tabIndicator1.findViewById(jp.quatenex.linemanga.android.R.id.text);
        tabIndicator_title1.setText(R.string.page_booknavigation_bookmark);
        // The bookmark tab shares the bookshelf tab layout, so its new badge is hidden.
        View tabIndicator_newBadge1 = tabIndicator1.findViewById(jp.quatenex.linemanga.android.R.id.new_badge);
        tabIndicator_newBadge1.setVisibility(View.GONE);

        // Each tab's tag is its fragment's simple class name, and the fragment is created by the
        // tab host from these arguments.
        tabHost.addTab(tabHost.newTabSpec(NovelBookMarkListFragment.class.getSimpleName()).setIndicator(tabIndicator1),
        		NovelBookMarkListFragment.class, NovelBookMarkListFragment.createArguments(bookId));

        //tab 2
        View tabIndicator2 = getActivity().getLayoutInflater().inflate(R.layout.bookshelf_fragment_tab_right, null, false);
        TextView tabIndicator_title2 = (TextView) tabIndicator2.findViewById(jp.quatenex.linemanga.android.R.id.text);
        tabIndicator_title2.setText(R.string.page_booknavigation_tableofcontents);

        tabHost.addTab(tabHost.newTabSpec(TableOfContentsListFragment.class.getSimpleName()).setIndicator(tabIndicator2),
        		TableOfContentsListFragment.class, TableOfContentsListFragment.createArguments(bookId, navigationInfoList));

		return view;
	}

	/**
	 * Drops pageIndex and forwards only the book id and page URL; nothing happens when no listener
	 * is held.
	 */
	@Override
	public final void onNavigationItemSelected(String bookId, String pageUrl, int pageIndex) {
		if (listener != null) {
			listener.onNavigationSelect(bookId, pageUrl);
		}
	}

}
