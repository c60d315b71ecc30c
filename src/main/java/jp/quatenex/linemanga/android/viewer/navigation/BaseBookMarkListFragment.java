/*
 * Base for a bookmark list with an edit mode. Subclasses fill and change the adapter through
 * loadBookmarks and removeBookmark, while this class handles the header edit/done toggle, the
 * delete confirmation dialog and navigation on item click. Edit mode lives in the adapter's
 * editMode flag, and the header label, the delete buttons drawn by bindView and the click handling
 * all read it. In normal mode a tap reports the bookmark's page to the listener; in edit mode only
 * the delete button acts.
 */
package jp.quatenex.linemanga.android.viewer.navigation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.epub.EpubTocInfo;

abstract class BaseBookMarkListFragment extends BaseBookNavigationListFragment {
    /**
     * Created by the subclass inside loadBookmarks, and null until the first load.
     */
    protected BookMarkListAdapter adapter;
    CommonDialog deletionDialog;
    private TextView headerRightText;
    /**
     * Holds the bookmark awaiting confirmation, so the dialog's OK handler removes the entry that
     * was chosen when the dialog opened.
     */
    EpubTocInfo selectedTocInfo;

    protected abstract void loadBookmarks();

    protected abstract void removeBookmark(EpubTocInfo epubTocInfo);

    protected final String getBookId() {
        // Fails if the fragment was created without arguments; newArguments in
        // BookMarkListFragment supplies this key.
        return getArguments().getString("book_id");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading first makes sure the adapter exists before it is attached to the list.
        loadBookmarks();
        this.mListView.setAdapter(this.adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) {
            return null;
        }
        this.headerRightText = (TextView) v.findViewById(R.id.header_right_text);
        return v;
    }

    /**
     * Reads headerRightText, so it must run after onCreateView. An empty list forces edit mode off
     * and hides the header button. Otherwise the label matches the current mode and a tap toggles
     * it, and the click listener is set again on every call.
     */
    protected final void updateEditMode() {
        if (this.adapter != null) {
            if (this.adapter.getCount() == 0) {
                this.adapter.editMode = false;
                this.headerRightText.setVisibility(View.GONE);
                return;
            }
            this.headerRightText.setVisibility(View.VISIBLE);
            boolean editMode = this.adapter.editMode;
            if (editMode) {
                this.headerRightText.setText(jp.linebd.lbdmanga.R.string.done);
            } else {
                this.headerRightText.setText(jp.linebd.lbdmanga.R.string.edit);
            }
            this.headerRightText.setSelected(editMode);
            this.headerRightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseBookMarkListFragment.this.toggleEditMode();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A confirmation dialog still showing on resume is dismissed, so a deletion needs a fresh
        // tap.
        if (this.deletionDialog != null && this.deletionDialog.isDialogShowing()) {
            this.deletionDialog.dismiss();
        }
    }

    /**
     * Unlike updateEditMode, this does not check for an empty list. notifyDataSetChanged makes
     * every row rebind and show or hide its delete button.
     */
    protected final void toggleEditMode() {
        if (this.adapter != null) {
            boolean editMode = !this.adapter.editMode;
            if (editMode) {
                this.headerRightText.setText(jp.linebd.lbdmanga.R.string.done);
            } else {
                this.headerRightText.setText(jp.linebd.lbdmanga.R.string.edit);
            }
            this.headerRightText.setSelected(editMode);
            this.adapter.editMode = editMode;
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    final void onListItemClick(AdapterView<?> parent, View view, int position) {
        // The headers and footer were added with null data, so a click on them resolves to null
        // and is ignored.
        EpubTocInfo info = (EpubTocInfo) parent.getItemAtPosition(position);
        if (info != null) {
            boolean editMode = this.adapter.editMode;
            // In edit mode the delete button asks for confirmation before removing the bookmark
            if (view.getId() == R.id.text2 && editMode) {
                this.selectedTocInfo = info;
                // The message shows the one-based page, so pageIndex 4 reads as page 5.
                this.deletionDialog = new CommonDialog.DialogBuilder(getActivity()).setMessageText(getString(jp.linebd.lbdmanga.R.string.page_booknavigation_bookmark_page, Integer.valueOf(info.pageIndex + 1))).setOkText(getString(jp.linebd.lbdmanga.R.string.remove)).setCancelText(getString(com.tapjoy.android.R.string.cancel)).setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After the first OK the field is null, so a repeated tap removes nothing
                        // more.
                        if (BaseBookMarkListFragment.this.selectedTocInfo != null) {
                            BaseBookMarkListFragment.this.removeBookmark(BaseBookMarkListFragment.this.selectedTocInfo);
                            BaseBookMarkListFragment.this.selectedTocInfo = null;
                            BaseBookMarkListFragment.this.deletionDialog.dismiss();
                            BaseBookMarkListFragment.this.adapter.notifyDataSetChanged();
                        }
                    }
                }).showWithTag(getChildFragmentManager(), "deletionTip");
            } else if (this.listener != null && !editMode) {
                this.listener.onNavigationItemSelected(getBookId(), info.pageUrl, info.pageIndex);
            }
        }
    }

    protected class BookMarkListAdapter extends BaseBookNavigationListAdapter<EpubTocInfo> {
        /**
         * Shared switch for edit mode. toggleEditMode flips it, and updateEditMode forces it off
         * when the list is empty.
         */
        boolean editMode;

        public BookMarkListAdapter(Context context) {
            super(context);
        }

        @Override
        final void bindView(final ViewGroup parent, final int position,
                BaseBookNavigationListFragment.BaseBookNavigationListAdapter<EpubTocInfo>.ViewHolder vh) {
            EpubTocInfo item = (EpubTocInfo) getItem(position);
            vh.text1.setText(BaseBookMarkListFragment.this.getString(jp.linebd.lbdmanga.R.string.page_booknavigation_bookmark_page, Integer.valueOf(item.pageIndex + 1)));
            // The delete button is shown only in edit mode; the else branch hides it again on
            // recycled rows.
            if (this.editMode) {
                vh.text2.setVisibility(View.VISIBLE);
                vh.text2.setCompoundDrawablesWithIntrinsicBounds(0, 0, jp.linebd.lbdmanga.R.drawable.delete40_btn, 0);
                vh.text2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Forward the click to the list, counting its header views
                        int finalPosition = position;
                        // With the two spacer headers, row 0 is reported as list position 2, which
                        // getItemAtPosition maps back to this item. Passing v, the text2 view,
                        // lets onListItemClick recognize the delete button by its id.
                        if (parent instanceof ListView) {
                            finalPosition += ((ListView) parent).getHeaderViewsCount();
                        }
                        ((AdapterView) parent).performItemClick(v, finalPosition, BookMarkListAdapter.this.getItemId(finalPosition));
                    }
                });
            } else {
                vh.text2.setVisibility(View.GONE);
            }
            // The top separator is drawn only above the first bookmark.
            vh.sepTop.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
