/*
 * Converts books, products, webtoons, webtoon articles and indies items into flat AdapterItem
 * records and binds them to list rows. getView inflates the configured row layout only when no
 * recycled view is given, caches the row's children in a ViewHolder kept as the view tag, then
 * fills each child from the item and from the display flags given at construction. Any child the
 * layout lacks is null in the holder and is skipped, so one adapter can serve several row layouts.
 * Row position picks the background, divider, thumbnail mask and new icon. The public fields
 * selectedId, selectedVolume and deletable are read on each bind.
 */
package jp.quatenex.linemanga.android.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesBook;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.Webtoon;
import jp.quatenex.linemanga.android.data.WebtoonArticle;
import jp.quatenex.linemanga.android.ui.transformation.DefaultBookImageTransformation;
import jp.quatenex.linemanga.android.ui.transformation.ImageMaskTransformation;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

public class ItemListAdapter extends ArrayAdapter<ItemListAdapter.AdapterItem> {

    /**
     * Computed once per process; it chooses between a held AlphaAnimation and View.setAlpha, which
     * older API levels lack, when dimming thumbnails.
     */
    private static final boolean preHoneycomb = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    /**
     * Formats the item's start date shown in the permitStart row when DISPLAY_START_DATE is set.
     */
    private DateFormat startDateFormat;

    /**
     * Volume of the row marked as now reading; -1 means no volume is selected. Only WEBTOON_DETAIL
     * items are matched against it.
     */
    public int selectedVolume = -1;

    /**
     * Id of the row marked as now reading; only BOOK and INDIES_BOOK items are matched against it.
     */
    public String selectedId;

    /**
     * Display start date.
     */
    public static final int DISPLAY_START_DATE = 4;
    /**
     * Display end date.
     */
    public static final int DISPLAY_END_DATE = 1;

    /**
     * Display other footer text.
     */
    public static final int DISPLAY_OTHER_FOOTER = 2;
    /**
     * Display thumbnail mask.
     */
    public static final int DISPLAY_THUMBNAIL_LEFT_MASK = 0x100;
    /**
     * Apply the default book image transformation to the thumbnail.
     */
    public static final int DISPLAY_THUMBNAIL_BORDER = 0x200;
    /**
     * Display reading restricted mask.
     */
    public static final int DISPLAY_RESTRICTED = 8;
    /**
     * Formats permitEnd inside the distribute_until text when DISPLAY_END_DATE is set.
     */
    private DateFormat endDateFormat;

    /**
     * Cached child views of one row, stored with setTag so a recycled row skips the findViewById
     * lookups; any field is null when the inflated layout has no view with that id.
     */
    static class ViewHolder {
        public RelativeLayout layout;
        public View readMask;
        public View deleteButton;
        public View lockIcon;
        public View divider;
        public View thumbnailLayout;
        public ImageView thumbnail;
        public View thumbnailProgress;
        /**
         * Only created when the layout has a thumbnail_progress view, so getView checks
         * thumbnailProgress before using it.
         */
        public PicassoLoadingViewHoldCallback loadingCallback;
        public TextView title;
        public TextView no;
        public View noRightSpace;
        public TextView description;
        public TextView readingRestricted;
        public TextView permitStart;
        public ImageView newIcon;
        public TextView iineCount;
        public View nowReading;

        private ViewHolder() {

        }
    }

    /**
     * Common row record built only through the static factories; fields a factory does not set
     * keep Java defaults (null, 0, false), which getView reads as absent dates, hidden badge or
     * not new.
     */
    public static class AdapterItem {
        public ItemType type;
        public String id;
        public String thumbnail;
        public String title;
        /**
         * Used by VolumeComparator for sorting and by getView to match selectedVolume on
         * WEBTOON_DETAIL rows.
         */
        public int volume;
        /**
         * Text for the number badge; null or empty hides the badge.
         */
        public String episodeNo;
        public Date permitEnd;
        public Date startDate;
        public String author;
        public boolean isNew;
        public boolean isRead;
        public boolean hasNewEpisode;
        public boolean readingRestricted;
        public int iineCount;

        public static AdapterItem fromWebtoon(Webtoon webtoon) {
            AdapterItem item = new AdapterItem();

            item.type = ItemType.WEBTOONS;
            item.id = webtoon.id;
            item.thumbnail = webtoon.thumbnail;
            item.title = webtoon.title;
            // Both volume and episodeNo come from last_no, so the badge shows the latest episode
            // number.
            item.volume = webtoon.last_no;
            item.episodeNo = String.valueOf(webtoon.last_no);
            // The modification date fills startDate, so it appears in the start date row when that
            // flag is set.
            item.startDate = webtoon.modifyDate;
            item.author = webtoon.author;
            item.isNew = webtoon.is_new;
            item.isRead = webtoon.is_read;
            item.hasNewEpisode = webtoon.has_new_episode;
            item.iineCount = webtoon.iineCount;

            return item;
        }

        public static AdapterItem fromWebtoonArticle(WebtoonArticle webtoonArticle) {
            AdapterItem item = new AdapterItem();

            item.type = ItemType.WEBTOON_DETAIL;
            item.id = webtoonArticle.id;
            item.thumbnail = webtoonArticle.thumbnail;
            item.title = webtoonArticle.title;
            // The article's own number serves as volume, which is what selectedVolume is compared
            // with.
            item.volume = webtoonArticle.no;
            item.episodeNo = String.valueOf(webtoonArticle.no);
            item.startDate = webtoonArticle.modifyDate;
            item.author = webtoonArticle.author;
            item.isNew = webtoonArticle.is_new;
            item.isRead = webtoonArticle.is_read;
            item.iineCount = webtoonArticle.iineCount;

            return item;
        }

        public static AdapterItem fromIndiesBook(IndiesBook indiesBook) {
            AdapterItem item = new AdapterItem();

            // No dates are set, so end and start date rows stay hidden for indies books.
            item.type = ItemType.INDIES_BOOK;
            item.id = indiesBook.getId();
            item.thumbnail = indiesBook.getThumbnail();
            item.title = indiesBook.getName();
            item.volume = indiesBook.getVolume();
            item.episodeNo = String.valueOf(indiesBook.getVolume());
            item.author = indiesBook.getAuthorName();
            item.isNew = indiesBook.isNew();
            item.isRead = indiesBook.isRead();
            item.iineCount = indiesBook.getIineCount();

            return item;
        }

        public static AdapterItem fromIndiesProduct(IndiesProduct indiesProduct) {
            AdapterItem item = new AdapterItem();

            item.type = ItemType.INDIES_PRODUCT;
            item.id = indiesProduct.getId();
            item.thumbnail = indiesProduct.getThumbnail();
            item.title = indiesProduct.getName();
            item.volume = indiesProduct.getLastVolume();
            item.episodeNo = String.valueOf(indiesProduct.getLastVolume());
            item.author = indiesProduct.getAuthorName();
            // isNew and isRead are not copied, so only hasNewEpisode can show the new icon here,
            // and the read mask stays hidden.
            item.hasNewEpisode = indiesProduct.isHasNewEpisode();
            item.iineCount = indiesProduct.getIineCount();
            item.startDate = indiesProduct.getReleaseDate();

            return item;
        }

        public static AdapterItem fromProduct(Product product) {
            AdapterItem item = new AdapterItem();

            item.type = ItemType.PRODUCT;
            item.id = product.id;
            item.thumbnail = product.thumbnail;
            item.title = product.name;
            // Volume is last_volume plus one, e.g. last_volume 4 gives 5; episodeNo stays null
            // when lastEpisodeVolume is null, hiding the badge.
            item.volume = product.last_volume + 1;
            if (product.lastEpisodeVolume != null) {
                item.episodeNo = String.valueOf(product.lastEpisodeVolume);
            }
            item.author = product.author_name;
            item.isNew = product.is_new;
            item.isRead = product.is_read;
            item.hasNewEpisode = product.has_new_episode;
            item.iineCount = product.iineCount;

            return item;
        }

        public static AdapterItem fromBook(Book book, boolean useRawName) {
            AdapterItem item = new AdapterItem();

            item.type = ItemType.BOOK;
            item.id = book.id;
            item.thumbnail = book.thumbnail;
            // useRawName picks the book's plain name over getDisplayName; addBook always passes
            // false.
            if (useRawName) {
                item.title = book.name;
            } else {
                item.title = book.getDisplayName();
            }
            // Same plus-one offset as fromProduct, so sorting mixes books and products on one
            // scale.
            item.volume = book.volume + 1;
            if (book.getEpisodeVolume() != null) {
                item.episodeNo = String.valueOf(book.getEpisodeVolume());
            }
            // permitEnd feeds the end date text and permitStart feeds the start date row.
            item.permitEnd = book.getFixedPermitEnd();
            item.startDate = book.permitStart;
            item.author = book.authorName;
            item.isNew = book.is_new;
            item.isRead = book.is_read;
            // Only honoured when the adapter has DISPLAY_RESTRICTED, and only for BOOK items.
            item.readingRestricted = book.readingRestricted;
            item.iineCount = book.iineCount;
            return item;
        }

        /**
         * Private so items can only be built by the factories above.
         */
        private AdapterItem() {

        }
    }

    /**
     * Bitwise OR of the DISPLAY_ constants; e.g. DISPLAY_END_DATE | DISPLAY_THUMBNAIL_LEFT_MASK is
     * 0x101.
     */
    private int displayFlags;

    /**
     * Layout resource inflated for every new row; ArrayAdapter's own resource is not used.
     */
    private int itemLayoutId;
    /**
     * Mask transformations are created once and shared by all rows; getView rewrites their width
     * and height before each load that uses a progress view.
     */
    private ImageMaskTransformation leftMask;
    private ImageMaskTransformation topLeftMask;
    private ImageMaskTransformation bottomLeftMask;
    private Transformation defaultTransformation;

    /**
     * Passes 0 as the ArrayAdapter resource because getView inflates itemLayoutId itself; date
     * formats are fetched once here rather than per row.
     */
    public ItemListAdapter(Context context, int itemLayoutId, int displayFlags) {
        super(context, 0);
        this.itemLayoutId = itemLayoutId;
        this.displayFlags = displayFlags;
        this.startDateFormat = DateFormatUtils.getStartDateFormat(context);
        this.endDateFormat = DateFormatUtils.getEndDateFormat(context);

        // Masks start with zero size; the real size is set from the thumbnail's layout params in
        // getView.
        leftMask = new ImageMaskTransformation(getContext(), R.drawable.thumbnail_image_mask_left, 0, 0);
        topLeftMask = new ImageMaskTransformation(getContext(), R.drawable.thumbnail_image_mask_top_left, 0, 0);
        bottomLeftMask = new ImageMaskTransformation(getContext(), R.drawable.thumbnail_image_mask_bottom_left, 0, 0);
        defaultTransformation = new DefaultBookImageTransformation(getContext());
    }


    /**
     * Dispatches on the DTO's type to the matching factory and appends the result; a type with no
     * case adds nothing.
     */
    public final void addBook(BookDTO dto) {
        switch (dto.getType()) {
            case BOOK:
                add(AdapterItem.fromBook(dto.getBook(), false));
                break;
            case PRODUCT:
                add(AdapterItem.fromProduct(dto.getProduct()));
                break;
            case WEBTOONS:
                add(AdapterItem.fromWebtoon(dto.getWebtoon()));
                break;
            case WEBTOON_DETAIL:
                add(AdapterItem.fromWebtoonArticle(dto.getWebtoonDetail()));
                break;
            case INDIES_PRODUCT:
                add(AdapterItem.fromIndiesProduct(dto.getIndiesProduct()));
                break;
        }
    }

    /**
     * TargetApi covers the setAlpha calls, which are only reached when preHoneycomb is false.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View getView(final int position, View contentView, final ViewGroup parent) {
        View view = contentView;

        AdapterItem item = getItem(position);

        // A list of one row makes both firstItem and lastItem true, which the background and mask
        // choices test first.
        boolean firstItem = position == 0;
        boolean lastItem = position == getCount() - 1;
        // Either flag shows the new icon and switches the number badge to its second colour.
        boolean isNew = item.isNew || item.hasNewEpisode;
        // True only when DISPLAY_RESTRICTED is set, the item is a BOOK and it is reading
        // restricted; it drives the lock icon, thumbnail dimming, badge colour, restricted label
        // and hiding of the end date.
        boolean opaqueThumbnail = ((displayFlags & DISPLAY_RESTRICTED) != 0) && ItemType.BOOK.equals(item.type) && item.readingRestricted;
        Resources res = getContext().getResources();

        ViewHolder viewHolder;

        // A null view means nothing to recycle; attachToRoot is false because the list view adds
        // the row itself.
        if (view == null) {
            LayoutInflater li = LayoutInflater.from(getContext());
            view = li.inflate(itemLayoutId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.layout = (RelativeLayout) view.findViewById(R.id.layout);
            viewHolder.readMask = view.findViewById(R.id.read_mask);
            viewHolder.deleteButton = view.findViewById(R.id.delete_button);
            viewHolder.lockIcon = view.findViewById(R.id.lock_icon);
            viewHolder.divider = view.findViewById(R.id.divider);
            viewHolder.thumbnailLayout = view.findViewById(R.id.thumbnail_layout);
            viewHolder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            viewHolder.thumbnailProgress = view.findViewById(R.id.thumbnail_progress);
            if (viewHolder.thumbnailProgress != null) {
                viewHolder.loadingCallback = new PicassoLoadingViewHoldCallback(viewHolder.thumbnailProgress);
            }
            viewHolder.newIcon = (ImageView) view.findViewById(R.id.is_new);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.no = (TextView) view.findViewById(R.id.no);
            viewHolder.noRightSpace = view.findViewById(R.id.no_right_space);
            viewHolder.description = (TextView) view.findViewById(R.id.description);
            viewHolder.readingRestricted = (TextView) view.findViewById(R.id.reading_restricted);
            viewHolder.permitStart = (TextView) view.findViewById(R.id.permit_start);
            viewHolder.iineCount = (TextView) view.findViewById(R.id.iine_count);
            viewHolder.nowReading = view.findViewById(R.id.now_reading);

            // Stored so the else branch can recover the holder from a recycled row.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Layout
        if (viewHolder.layout != null) {
            // Single row uses the all-round background and no divider; the last row also hides its
            // divider; top and middle rows keep it.
            if (firstItem && lastItem) {
                viewHolder.layout.setBackgroundResource(R.drawable.home_free_cell_bg_default_all);
                viewHolder.divider.setVisibility(View.GONE);
            } else if (firstItem) {
                viewHolder.layout.setBackgroundResource(R.drawable.home_free_cell_bg_default_top);
                viewHolder.divider.setVisibility(View.VISIBLE);
            } else if (lastItem) {
                viewHolder.layout.setBackgroundResource(R.drawable.home_free_cell_bg_default_bottom);
                viewHolder.divider.setVisibility(View.GONE);
            } else {
                viewHolder.layout.setBackgroundResource(R.drawable.home_free_cell_bg_default_middle);
                viewHolder.divider.setVisibility(View.VISIBLE);
            }
        }

        // Mask
        if (viewHolder.readMask != null) {
            // Visibility is set both ways because a recycled row may carry the previous item's
            // state.
            if (item.isRead) {
                viewHolder.readMask.setVisibility(View.VISIBLE);
            } else {
                viewHolder.readMask.setVisibility(View.GONE);
            }
        }

        // Delete button
        if (viewHolder.deleteButton != null) {
            // deletable is read at bind time, so rows only reflect a change when they are rebound.
            viewHolder.deleteButton.setVisibility(deletable ? View.VISIBLE : View.GONE);
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // ListView positions count header views, so the header count is added; e.g.
                    // position 2 under one header is reported as 3. The id still comes from the
                    // unshifted position.
                    int position2 = position;
                    if (parent instanceof ListView) {
                        ListView listView = (ListView) parent;
                        position2 += listView.getHeaderViewsCount();
                    }
                    ((AdapterView<?>) parent).performItemClick(view, position2, getItemId(position));
                }
            });
        }

        // Lock icon
        if (viewHolder.lockIcon != null) {
            viewHolder.lockIcon.setVisibility(opaqueThumbnail ? View.VISIBLE : View.GONE);
        }

        // Transparent
        if (viewHolder.thumbnailLayout != null) {
            if (opaqueThumbnail) {
                // Older API levels lack View.setAlpha, so a zero-duration AlphaAnimation with
                // fillAfter holds the thumbnail at 35% opacity.
                if (preHoneycomb) {
                    AlphaAnimation alpha = new AlphaAnimation(0.35F, 0.35F);
                    alpha.setDuration(0);
                    alpha.setFillAfter(true);
                    viewHolder.thumbnailLayout.startAnimation(alpha);
                } else {
                    viewHolder.thumbnailLayout.setAlpha(0.35F);
                }
            } else {
                // Resets to full opacity, since a recycled row may have been dimmed for a
                // restricted book.
                if (preHoneycomb) {
                    AlphaAnimation alpha = new AlphaAnimation(1F, 1F);
                    alpha.setDuration(0);
                    alpha.setFillAfter(true);
                    viewHolder.thumbnailLayout.startAnimation(alpha);
                } else {
                    viewHolder.thumbnailLayout.setAlpha(1F);
                }
            }
        }

        // Thumbnail
        if (viewHolder.thumbnail != null && item.thumbnail != null) {
            // Loads go through the app-wide Picasso instance from LineManga.
            Picasso picasso = LineManga.getPicasso();
            Transformation mask = null;
            // The left-mask flag wins over the border flag; with the left mask, middle rows get no
            // mask because only first and last rows match a case.
            if ((displayFlags & DISPLAY_THUMBNAIL_LEFT_MASK) != 0) {
                if (firstItem && lastItem) {
                    mask = leftMask;
                } else if (firstItem) {
                    mask = topLeftMask;
                } else if (lastItem) {
                    mask = bottomLeftMask;
                }
            } else if ((displayFlags & DISPLAY_THUMBNAIL_BORDER) != 0) {
                mask = defaultTransformation;
            }
            // With a progress view, loadingCallback is started before the load so the indicator
            // shows until Picasso calls back.
            if (viewHolder.thumbnailProgress != null) {
                viewHolder.loadingCallback.startLoading();
                if (mask != null) {
                    if (mask instanceof ImageMaskTransformation) {
                        // Layout params may hold MATCH_PARENT or WRAP_CONTENT as negative values,
                        // so each side is clamped to 0; if either side is 0 both become 0, e.g.
                        // width 120 and WRAP_CONTENT height give 0 by 0.
                        int w = viewHolder.thumbnail.getLayoutParams().width;
                        if (w <= 0) {
                            w = 0;
                        }
                        int h = viewHolder.thumbnail.getLayoutParams().height;
                        if (h <= 0) {
                            h = 0;
                        }

                        if (w == 0 || h == 0) {
                            w = h = 0;
                        }
                        ((ImageMaskTransformation) mask).width = w;
                        ((ImageMaskTransformation) mask).height = h;
                    }

                    picasso.load(item.thumbnail).transform(mask).into(viewHolder.thumbnail, viewHolder.loadingCallback);
                } else {
                    picasso.load(item.thumbnail).into(viewHolder.thumbnail, viewHolder.loadingCallback);
                }
            } else {
                // Without a progress view the load passes a null callback.
                if (mask != null) {
                    picasso.load(item.thumbnail).transform(mask).into(viewHolder.thumbnail, null);
                } else {
                    picasso.load(item.thumbnail).into(viewHolder.thumbnail, null);
                }
            }
        }

        // Title is set on every bind, null included, so recycled text is replaced.
        if (viewHolder.title != null) {
            viewHolder.title.setText(item.title);
        }

        if (viewHolder.no != null) {
            // TextUtils.isEmpty treats null and "" alike, hiding the badge and its spacer
            // together.
            if (TextUtils.isEmpty(item.episodeNo)) {
                viewHolder.no.setVisibility(View.GONE);
                if (viewHolder.noRightSpace != null) {
                    viewHolder.noRightSpace.setVisibility(View.GONE);
                }
            } else {
                // The episode_no string resource formats the number, so wording is kept in
                // resources.
                String number = getContext().getString(R.string.episode_no, item.episodeNo);
                viewHolder.no.setText(number);

                // Color for number-mark
                if (isNew || opaqueThumbnail) {
                    viewHolder.no.setTextColor(res.getColor(R.color.home_free_number_mark2));
                    viewHolder.no.setBackgroundResource(R.drawable.home_free_number_mark2);
                } else {
                    viewHolder.no.setTextColor(res.getColor(R.color.home_free_number_mark1));
                    viewHolder.no.setBackgroundResource(R.drawable.home_free_number_mark1);
                }
                viewHolder.no.setVisibility(View.VISIBLE);
                if (viewHolder.noRightSpace != null) {
                    viewHolder.noRightSpace.setVisibility(View.VISIBLE);
                }
            }
        }


        if (viewHolder.description != null) {
            // DISPLAY_END_DATE takes priority over DISPLAY_OTHER_FOOTER; the end date is hidden
            // when absent or when the thumbnail is dimmed for restriction.
            if ((displayFlags & DISPLAY_END_DATE) != 0) {
                if (item.permitEnd != null && !opaqueThumbnail) {
                    String date = endDateFormat.format(item.permitEnd);
                    String text = getContext().getString(R.string.distribute_until, date);

                    viewHolder.description.setText(text);
                    viewHolder.description.setVisibility(View.VISIBLE);
                    viewHolder.description.setTextColor(res.getColor(R.color.home_free_number_mark2));
                } else {
                    viewHolder.description.setVisibility(View.GONE);
                }
            } else if ((displayFlags & DISPLAY_OTHER_FOOTER) != 0) {
                // The footer shows the author in the first badge colour; an item with no author
                // still leaves the view visible.
                viewHolder.description.setText(item.author);
                viewHolder.description.setVisibility(View.VISIBLE);
                viewHolder.description.setTextColor(res.getColor(R.color.home_free_number_mark1));
            } else {
                viewHolder.description.setVisibility(View.GONE);
            }
        }

        if (viewHolder.readingRestricted != null) {
            // The restricted label follows opaqueThumbnail, so it appears only for restricted
            // books under DISPLAY_RESTRICTED.
            viewHolder.readingRestricted.setVisibility(opaqueThumbnail ? View.VISIBLE : View.GONE);
        }

        if (viewHolder.permitStart != null) {
            // The start date row shows only when the flag is set and the item has a startDate.
            if ((displayFlags & DISPLAY_START_DATE) != 0) {
                if (item.startDate != null) {
                    String date = startDateFormat.format(item.startDate);

                    viewHolder.permitStart.setText(date);
                    viewHolder.permitStart.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.permitStart.setVisibility(View.GONE);
                }
            } else {
                viewHolder.permitStart.setVisibility(View.GONE);
            }
        }

        if (viewHolder.newIcon != null) {
            if (isNew) {
                // The first row uses a different new icon drawable from the rest.
                if (firstItem) {
                    viewHolder.newIcon.setImageResource(R.drawable.home_free_new1);
                } else {
                    viewHolder.newIcon.setImageResource(R.drawable.home_free_new2);
                }
                viewHolder.newIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.newIcon.setVisibility(View.GONE);
            }
        }

        if (viewHolder.iineCount != null) {
            // Utils.formatCount turns the raw count into display text.
            viewHolder.iineCount.setText(Utils.formatCount(item.iineCount));
        }

        // The now reading marker is only updated while a selection exists; with none, the marker
        // keeps its previous visibility.
        if (!TextUtils.isEmpty(selectedId) || selectedVolume >= 0) {
            if (viewHolder.nowReading != null) {
                // Books and indies books match by id, webtoon articles by volume, and every other
                // type hides the marker.
                if (ItemType.INDIES_BOOK.equals(item.type) || ItemType.BOOK.equals(item.type)) {
                    if (selectedId != null && selectedId.equals(item.id)) {
                        viewHolder.nowReading.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.nowReading.setVisibility(View.GONE);
                    }
                } else if (ItemType.WEBTOON_DETAIL.equals(item.type)) {
                    if (selectedVolume == item.volume) {
                        viewHolder.nowReading.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.nowReading.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.nowReading.setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    /**
     * Raw Comparator that casts both arguments to AdapterItem; the sign flip gives ascending or
     * descending volume order, e.g. volumes 3 and 5 give -2 ascending and 2 descending.
     */
    public static class VolumeComparator implements Comparator {
        private boolean descending;

        public VolumeComparator(boolean descending) {
            this.descending = descending;
        }

        @Override
        public int compare(Object object, Object object1) {
            AdapterItem a = (AdapterItem) object;
            AdapterItem b = (AdapterItem) object1;

            return (descending ? -1 : 1) * (a.volume - b.volume);
        }

    }

    /**
     * When true, rows whose layout has a delete button show it and forward its clicks as item
     * clicks.
     */
    public boolean deletable;
}
