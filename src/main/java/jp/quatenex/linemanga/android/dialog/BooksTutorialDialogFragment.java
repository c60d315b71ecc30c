/*
 * Shows a full-screen modal that lists exactly three books from the fragment arguments, each as a
 * thumbnail row under a fixed header, and opens a viewer for the tapped book. onCreateView first
 * checks the argument list and dismisses itself when it does not hold three complete entries.
 * Otherwise it wires up the list adapter, the row click handler and the close button. A tapped row
 * starts either the original periodic view or the progressive viewer, depending on the product's
 * private-brand flag, and then closes the dialog shortly after. Both launch helpers share one
 * clickGuard, which can stop a launch.
 */
package jp.quatenex.linemanga.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.OriginalPeriodicViewActivity;
import jp.quatenex.linemanga.android.api.NoticeListResponse;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.NoticeBook;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.viewer.LineMangaProgressiveBookViewerActivity;

/**
 * 書籍チュートリアルダイアログ
 */
public class BooksTutorialDialogFragment extends BaseDialogFragment {

    private ListView bookListView = null;
    private TextView closeButton = null;

    /**
     * Filled from the "BOOK_LIST" argument in onCreateView and handed to the list adapter, so the
     * adapter and this fragment hold the same list.
     */
    private ArrayList<NoticeListResponse.BookItem> bookItems = null;
    private int gender;
    /**
     * Checked by both launch helpers before startActivity; when checkInterval returns true, the
     * launch is skipped.
     */
    protected CheckIntervalBoolean clickGuard = new CheckIntervalBoolean();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.books_tutorial_dialog_fragment, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Unchecked cast: the argument must hold an ArrayList of BookItem. With no arguments,
            // bookItems stays null and the check below fails.
            bookItems = (ArrayList<NoticeListResponse.BookItem>)bundle.getSerializable("BOOK_LIST");
            gender = bundle.getInt("GENDER");
        }

        // Stays false unless the list has exactly three items and every item has a book, product,
        // notice book, non-empty book id and non-empty thumbnail. For example, two items leave it
        // false, and so do three items where the second has an empty thumbnail, because the loop
        // breaks at the first bad item.
        boolean isIntegrity = false;
        //書籍リストが3件揃っていない場合、チュートリアルを非表示にする
        if(!CollectionUtils.isEmpty(bookItems)){
            if(bookItems.size() == 3){
                isIntegrity = true;
                for(NoticeListResponse.BookItem item : bookItems){
                    if(item == null
                            || item.getBook() == null
                            || item.getProduct() == null
                            || item.getNoticeBook() == null
                            || TextUtils.isEmpty(item.getBook().id)
                            || TextUtils.isEmpty(item.getNoticeBook().getThumbnail())){
                        isIntegrity = false;
                        break;
                    }
                }
            }
        }

        if(!isIntegrity){
            // Bad data ends the dialog at once. The inflated view is still returned, but none of
            // the list or button wiring is done.
            dismiss();
            return v;
        }

        bookListView = (ListView) v.findViewById(jp.quatenex.linemanga.android.R.id.book_list);
        LayoutInflater inflaters = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflaters.inflate(R.layout.books_tutotial_header_item, null);
        // The header becomes list position 0, so book rows are shifted by one in the click
        // listener but not in the adapter.
        bookListView.addHeaderView(header);

        bookListView.setAdapter(new BooksTutorialListAdapter(getActivity(), bookItems));
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                // Position 0 is the header, and taps on it do nothing.
                if (position == 0) {
                    return;
                }

                // getItemAtPosition accounts for the header, so position 1 yields
                // bookItems.get(0).
                NoticeListResponse.BookItem item = (NoticeListResponse.BookItem) parent.getItemAtPosition(position);
                if(item != null && item.getBook() != null && item.getProduct() != null){
                    Book book = item.getBook();
                    if (item.getProduct().isPrivateBrand) {
                        // オリジナル期間限定
                        openOriginalPeriodicView(book.id);
                    } else {
                        openProgressiveBookViewer(book.id);
                    }
                    // 少し待ってから閉じる
                    bookListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getDialog() != null) {
                                getDialog().dismiss();
                            }
                        }
                    }, 200);
                } else {
                    // A row whose item lacks its book or product just closes the dialog without
                    // opening anything.
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                }
            }
        });

        closeButton = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the dialog from its own inflated copy of the layout, with the welcome tutorial
        // theme and no title. Tapping outside does not cancel it.
        View view = getActivity().getLayoutInflater().inflate(R.layout.books_tutorial_dialog_fragment, null, false);
        Dialog dialog = new Dialog(getActivity(), R.style.modal_welcome_tutorial_dialog_theme);
        dialog.setTitle(null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Runs once the dialog exists and stretches its window to fill the screen in both
            // directions.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected final void openOriginalPeriodicView(String bookId) {
        // Both helpers return without launching when the shared guard reports true; the click
        // handler still schedules dismissal in that case.
        if (clickGuard.checkInterval()) {
            return;
        }
        startActivity(OriginalPeriodicViewActivity.createIntent(getActivity(), bookId));
    }

    protected final void openProgressiveBookViewer(String bookId) {
        if (clickGuard.checkInterval()) {
            return;
        }
        startActivity(LineMangaProgressiveBookViewerActivity.createIntent(getActivity(), bookId));
    }

    /**
     * Adapter over the same BookItem list. Positions here are zero-based book indices with no
     * header offset.
     */
    public static class BooksTutorialListAdapter extends ArrayAdapter<NoticeListResponse.BookItem> {

        private List<NoticeListResponse.BookItem> items = null;
        private Context context = null;

        public BooksTutorialListAdapter(Context context, List<NoticeListResponse.BookItem> items) {
            super(context, 0, items);
            this.items = items;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BooksTutorialListAdapter.ViewHolder holder = null;

            // Inflates a row only when there is no view to recycle. The holder stored as the view
            // tag keeps the image, the spinner and its Picasso callback, so later calls skip
            // findViewById.
            if (convertView == null) {
                LayoutInflater inflaters = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflaters.inflate(R.layout.books_tutotial_list_item, null);
                holder = new BooksTutorialListAdapter.ViewHolder();

                holder.bookImage = (ImageView) convertView.findViewById(jp.quatenex.linemanga.android.R.id.book_img);
                holder.progressView = convertView.findViewById(jp.quatenex.linemanga.android.R.id.image_progress);
                holder.progressCallback = new PicassoLoadingViewHoldCallback(holder.progressView);

                convertView.setTag(holder);
            } else {
                holder = (BooksTutorialListAdapter.ViewHolder)convertView.getTag();
            }

            // A null list or a position past its end returns the row untouched.
            if (items != null && position < items.size()) {
                NoticeListResponse.BookItem item = items.get(position);
                Book book = item.getBook();
                Product product = item.getProduct();
                NoticeBook notice = item.getNoticeBook();

                // An incomplete item leaves a recycled row as it was, image included.
                if(book == null || product == null || notice == null){
                    return convertView;
                }

                // INVISIBLE rather than GONE keeps the row's height when there is no thumbnail.
                if (TextUtils.isEmpty(notice.getThumbnail())) {
                    holder.bookImage.setVisibility(View.INVISIBLE);
                }  else {
                    holder.bookImage.setVisibility(View.VISIBLE);
                    // The spinner is shown before each load, and the callback passed to Picasso is
                    // the one bound to this row's spinner.
                    holder.progressCallback.showLoading();
                    LineManga.getPicasso().load(notice.getThumbnail()).into(holder.bookImage, holder.progressCallback);
                }
            }

            return convertView;
        }

        /**
         * Per-row view cache, created once for each inflated row and reused through the view tag.
         */
        public static class ViewHolder {
            public ImageView bookImage;
            public View progressView;
            public PicassoLoadingViewHoldCallback progressCallback;
        }
    }

}
