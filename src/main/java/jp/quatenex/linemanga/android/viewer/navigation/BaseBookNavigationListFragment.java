/*
 * Base fragment for the book navigation lists. It inflates a list with two non-selectable spacer
 * headers and one footer, routes row clicks to the abstract onListItemClick, and resolves an
 * OnBookNavigationListener on attach for subclasses to notify. Its nested adapter recycles row
 * views through a ViewHolder and leaves binding to subclasses through bindView. The listener
 * exists only between onAttach and onDetach, so callers check it for null.
 */
package jp.quatenex.linemanga.android.viewer.navigation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.fragment.BaseFragment;

abstract class BaseBookNavigationListFragment extends BaseFragment {
    protected OnBookNavigationListener listener;
    @InjectView(R.id.list)
    ListView mListView;

    protected abstract class BaseBookNavigationListAdapter<T> extends ArrayAdapter<T> {
        public BaseBookNavigationListAdapter(Context context) {
            // The resource id passed here goes unused, because getView below inflates its own row
            // layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A recycled row carries its ViewHolder as its tag, so views are looked up by id only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = View.inflate(getContext(), jp.linebd.lbdmanga.R.layout.book_navigation_list_item, null);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            bindView(parent, position, vh);
            return convertView;
        }

        /**
         * Called for every row, new or recycled, so implementations must reset any state they set
         * only in some cases, such as visibility.
         */
        abstract void bindView(ViewGroup parent, int position, ViewHolder holder);

        class ViewHolder {
            @InjectView(R.id.sep_top)
            View sepTop;
            @InjectView(R.id.text1)
            TextView text1;
            @InjectView(R.id.text2)
            TextView text2;

            public ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }

    public interface OnBookNavigationListener {
        void onNavigationItemSelected(String bookId, String pageUrl, int pageIndex);
    }

    @InjectView(R.id.empty_text)
    TextView mEmptyTextView;

    abstract void onListItemClick(AdapterView<?> parent, View view, int position);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(jp.linebd.lbdmanga.R.layout.fragment_book_navigation_list, container, false);
        ButterKnife.inject(this, view);
        // The headers shift list positions: adapter item 0 sits at list position 2, which the
        // bookmark delete button accounts for. Passing false makes them non-selectable.
        this.mListView.addHeaderView(inflater.inflate(jp.linebd.lbdmanga.R.layout.header_extra_space, this.mListView, false), null, false);
        this.mListView.addHeaderView(inflater.inflate(jp.linebd.lbdmanga.R.layout.header_extra_space_for_list, this.mListView, false), null, false);
        this.mListView.addFooterView(inflater.inflate(jp.linebd.lbdmanga.R.layout.footer_extra_space_for_list, this.mListView, false), null, false);
        // The clicked position counts the headers and is passed on unchanged.
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseBookNavigationListFragment.this.onListItemClick(parent, view, position);
            }
        });
        // Hidden by default; a subclass shows it once it knows the list is empty.
        this.mEmptyTextView.setVisibility(View.GONE);
        return view;
    }

    // The listener is the target fragment, the parent fragment or the activity, in that order
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() instanceof OnBookNavigationListener) {
            this.listener = (OnBookNavigationListener) getTargetFragment();
        } else if (getParentFragment() instanceof OnBookNavigationListener) {
            this.listener = (OnBookNavigationListener) getParentFragment();
        } else if (getActivity() instanceof OnBookNavigationListener) {
            this.listener = (OnBookNavigationListener) getActivity();
        } else {
            // Attaching where none of the three implements the interface fails at once.
            throw new ClassCastException("must implement OnBookNavigationListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches a detached host.
        this.listener = null;
    }
}
