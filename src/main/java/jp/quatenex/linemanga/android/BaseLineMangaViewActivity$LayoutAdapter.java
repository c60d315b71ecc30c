package jp.quatenex.linemanga.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linemanga.android.data.BaseImageItem;
import jp.quatenex.linemanga.android.data.Image;
import jp.quatenex.linemanga.android.data.ImagePair;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.viewer.ui.epubview.BitmapUtils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.EpubViewClickListener;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ItemViewer;
import jp.quatenex.linemanga.android.viewer.ui.epubview.RecyclerViewPager;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView;

/**
 * Pager adapter holding either single images (single and vertical layouts) or pairs (double
 * layout). Each constructor sets exactly one list. The images list is the caller's own list, so
 * the end-guide placeholder is added to it.
 */
public class BaseLineMangaViewActivity$LayoutAdapter extends RecyclerView.Adapter {
    private final Context context;
    private List<ImagePair> pairs;
    private List<Image> images;
    EpubViewClickListener clickListener;
    final RecyclerViewPager pager;

    public BaseLineMangaViewActivity$LayoutAdapter(Context context, RecyclerViewPager recyclerView, ArrayList<ImagePair> images, EpubViewClickListener listener) {
        this.context = context;
        this.pairs = images == null ? new ArrayList<ImagePair>() : images;
        this.pager = recyclerView;
        this.clickListener = listener;
    }

    public BaseLineMangaViewActivity$LayoutAdapter(Context context, RecyclerViewPager recyclerView, List<Image> images, EpubViewClickListener listener) {
        this.context = context;
        this.images = images == null ? new ArrayList<Image>() : images;
        this.pager = recyclerView;
        this.clickListener = listener;
    }

    @Override
    public final int getItemCount() {
        // images is checked first, and a pairs adapter has images null.
        return images != null ? images.size() : pairs != null ? pairs.size() : 0;
    }

    @Override
    public final int getItemViewType(int position) {
        return images != null ? images.get(position).viewType : pairs != null ? pairs.get(position).viewType : 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // 0: page image, 2: end guide
        if (viewType == 0) {
            ItemViewer view = new ItemViewer(context);
            viewHolder = new BaseLineMangaViewActivity$LayoutAdapter$SimpleViewHolder(view);
        } else if (viewType == 2) {
            // The one endGuideView instance is used for the guide item, so setEndGuideView must
            // run before that item binds.
            viewHolder = new BaseLineMangaViewActivity$LayoutAdapter$SimpleViewHolder(endGuideView);
        }
        return viewHolder;
    }

    boolean isTouching; // set on touch down, cleared on move

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final BaseLineMangaViewActivity$LayoutAdapter$SimpleViewHolder dataHolder = (BaseLineMangaViewActivity$LayoutAdapter$SimpleViewHolder) holder;
        View itemView = dataHolder.itemView;
        if (itemView instanceof ItemViewer && (images != null || pairs != null)) {
            final ItemViewer view = (ItemViewer) itemView;
            BaseImageItem item;
            if (images != null) {
                item = images.get(position);
            } else {
                item = pairs.get(position);
            }
            if (dataHolder.zoomImage != null && item != null) {
                // viewerType is read from the activity at bind time, so notifyDataSetChanged after
                // a layout switch rebinds items in the new layout.
                dataHolder.zoomImage.setViewerType(((BaseLineMangaViewActivity) context).viewerType);
                switch (((BaseLineMangaViewActivity) context).viewerType) {
                    case HORIZONTAL_SINGLE_PAGER: {
                        Image image = (Image) item;
                        view.setLayoutParams(new ViewGroup.LayoutParams(((BaseLineMangaViewActivity) context).screenWidth, ((BaseLineMangaViewActivity) context).screenHeight));
                        loadImage(image, dataHolder, position);
                        break;
                    }
                    case HORIZONTAL_DOUBLE_PAGER: {
                        final ImagePair pair = (ImagePair) item;
                        view.setLayoutParams(new ViewGroup.LayoutParams(((BaseLineMangaViewActivity) context).screenWidth, ((BaseLineMangaViewActivity) context).screenHeight));
                        // The left bitmap is loaded first and the right one is requested only
                        // after it arrives. Both are then merged at the pager size. Targets are
                        // stored on the pair so Picasso's weak references survive until the merge,
                        // and they are cleared afterwards.
                        if (pair != null && (pair.getLeftImage() != null || pair.getRightImage() != null)) {
                            dataHolder.progressView.setVisibility(View.VISIBLE);
                            dataHolder.zoomImage.setImageBitmap(null);
                            if (pair.getLeftImage() != null) {
                                final Target rightTarget = new Target() {
                                    @Override
                                    public final void onPrepareLoad(Drawable placeHolderDrawable) {
                                    }

                                    @Override
                                    public final void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                        pair.setRightBitmap(bitmap);
                                        final Bitmap b = BitmapUtils.combinePages(pair.getLeftBitmap(), pair.getRightBitmap(), pager.getWidth(), pager.getHeight(), null);
                                        dataHolder.zoomImage.setImageBitmap(b);
                                        dataHolder.progressView.setVisibility(View.GONE);
                                        pair.setLeftTarget(null);
                                        pair.setRightTarget(null);
                                    }

                                    @Override
                                    public final void onBitmapFailed(Drawable drawable) {
                                    }
                                };
                                final Target leftTarget = new Target() {
                                    @Override
                                    public final void onPrepareLoad(Drawable placeHolderDrawable) {
                                    }

                                    @Override
                                    public final void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                        pair.setLeftBitmap(bitmap);
                                        if (pair.getRightImage() != null) {
                                            LineManga.getPicasso().load(pair.getRightImage().url).priority(Picasso.Priority.HIGH).into(rightTarget);
                                        } else {
                                            final Bitmap b = BitmapUtils.combinePages(pair.getLeftBitmap(), null, pager.getWidth(), pager.getHeight(), null);
                                            dataHolder.zoomImage.setImageBitmap(b);
                                            dataHolder.progressView.setVisibility(View.GONE);
                                            pair.setLeftTarget(null);
                                            pair.setRightTarget(null);
                                        }
                                    }

                                    @Override
                                    public final void onBitmapFailed(Drawable drawable) {
                                    }
                                };
                                pair.setLeftTarget(leftTarget);
                                pair.setRightTarget(rightTarget);
                                LineManga.getPicasso().load(pair.getLeftImage().url).priority(Picasso.Priority.HIGH).into(leftTarget);
                            } else if (pair.getRightImage() != null) {
                                final Target rightTarget = new Target() {
                                    @Override
                                    public final void onPrepareLoad(Drawable placeHolderDrawable) {
                                    }

                                    @Override
                                    public final void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                        pair.setRightBitmap(bitmap);
                                        final Bitmap b = BitmapUtils.combinePages(null, pair.getRightBitmap(), pager.getWidth(), pager.getHeight(), null);
                                        dataHolder.zoomImage.setImageBitmap(b);
                                        dataHolder.progressView.setVisibility(View.GONE);
                                        pair.setLeftTarget(null);
                                        pair.setRightTarget(null);
                                    }

                                    @Override
                                    public final void onBitmapFailed(Drawable drawable) {
                                    }
                                };
                                pair.setRightTarget(rightTarget);
                                LineManga.getPicasso().load(pair.getRightImage().url).priority(Picasso.Priority.NORMAL).into(rightTarget);
                            }
                        }
                        break;
                    }
                    case VERTICAL_PAGER: {
                        Image image = (Image) item;
                        // Each page is scaled to the screen width, with the screen height as the
                        // minimum. With width 1080, an 800x2400 image gives 3240, and an 800x600
                        // image gives 810, which is raised to the screen height.
                        int height = ((BaseLineMangaViewActivity) context).screenWidth * image.height / image.width;
                        if (height < ((BaseLineMangaViewActivity) context).screenHeight) {
                            height = ((BaseLineMangaViewActivity) context).screenHeight;
                        }
                        view.setLayoutParams(new ViewGroup.LayoutParams(((BaseLineMangaViewActivity) context).screenWidth, height));
                        loadImage(image, dataHolder, position);
                        break;
                    }
                    default:
                        break;
                }
            }
            dataHolder.zoomImage.setOnMovingListener(pager);
            view.setParentView(pager);
            view.setEpubViewClickListener(clickListener);
        }
        if (itemView instanceof EndGuideView) {
            EndGuideView.EndGuideFooterType type = ((EndGuideView) itemView).getEndGuideFooterType();
            // Footer buttons are switched only when the guide already shows a next-episode footer,
            // matching the current layout direction.
            if (type == EndGuideView.EndGuideFooterType.HAS_VERTICAL_NEXT_EPISODE || type == EndGuideView.EndGuideFooterType.HAS_HORIZONTAL_NEXT_EPISODE) {
                switch (((BaseLineMangaViewActivity) context).viewerType) {
                    case HORIZONTAL_SINGLE_PAGER:
                    case HORIZONTAL_DOUBLE_PAGER:
                        ((EndGuideView) itemView).setFooterButtons(EndGuideView.EndGuideFooterType.HAS_HORIZONTAL_NEXT_EPISODE);
                        break;
                    case VERTICAL_PAGER:
                        ((EndGuideView) itemView).setFooterButtons(EndGuideView.EndGuideFooterType.HAS_VERTICAL_NEXT_EPISODE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * One callback removes the tap listener and the other installs it, so tap zones are active
     * only in that second state.
     */
    private void loadImage(final Image image, final BaseLineMangaViewActivity$LayoutAdapter$SimpleViewHolder dataHolder, final int position) {
        LineManga.getPicasso().load(image.url).priority(Picasso.Priority.HIGH).into(dataHolder.zoomImage,
                new PicassoLoadingViewHoldCallback(dataHolder.progressView) {
                    @Override
                    public final void onSuccess() {
                        super.onSuccess();
                        View itemView = dataHolder.itemView;
                        if (itemView instanceof ItemViewer) {
                            itemView.setOnTouchListener(null);
                        }
                    }

                    @Override
                    public final void onError() {
                        super.onError();
                        View itemView = dataHolder.itemView;
                        if (itemView instanceof ItemViewer) {
                            itemView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            isTouching = true;
                                            break;
                                        case MotionEvent.ACTION_MOVE:
                                            isTouching = false;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (isTouching) {
                                        // The left 35% and right 35% turn pages and the middle 30%
                                        // toggles the menu. With width 1080 the cuts are at 378
                                        // and 702. Returning false leaves the event to the zoom
                                        // view and pager.
                                        if (event.getX() < pager.getWidth() * 7 / 20) {
                                            clickListener.onPreviousPageRequested();
                                        } else if (event.getX() > pager.getWidth() * 13 / 20) {
                                            clickListener.onPageTapBlocked();
                                        } else {
                                            clickListener.onCenterTapped();
                                        }
                                    }
                                    return false;
                                }
                            });
                        }
                    }
                });
        // prefetch the neighbouring pages
        if (position + 1 < images.size() && images.get(position + 1).viewType == 0) {
            // The empty targets only warm the cache. Guide placeholders (viewType 2) are skipped
            // because they have no url.
            LineManga.getPicasso().load(images.get(position + 1).url).priority(Picasso.Priority.NORMAL).into(new Target() {
                @Override
                public final void onPrepareLoad(Drawable placeHolderDrawable) {

                }

                @Override
                public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                }

                @Override
                public final void onBitmapFailed(Drawable drawable) {

                }
            });
        }
        if (position - 1 >= 0 && images.get(position - 1).viewType == 0) {
            LineManga.getPicasso().load(images.get(position - 1).url).priority(Picasso.Priority.NORMAL).into(new Target() {
                @Override
                public final void onPrepareLoad(Drawable placeHolderDrawable) {

                }

                @Override
                public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                }

                @Override
                public final void onBitmapFailed(Drawable drawable) {

                }
            });
        }
    }

    private int itemOffset = 0;

    public EndGuideView endGuideView;

    /**
     * The first call appends a viewType 2 placeholder to the list for the current viewerType and
     * notifies an insertion. Later calls only swap the view.
     */
    public final void setEndGuideView(EndGuideView view) {
        if (endGuideView == null) {
            int index;
            switch (((BaseLineMangaViewActivity) context).viewerType) {
                case HORIZONTAL_SINGLE_PAGER:
                case VERTICAL_PAGER: {
                    Image image = new Image();
                    image.viewType = 2;
                    index = images.size();
                    images.add(index, image);
                    break;
                }
                case HORIZONTAL_DOUBLE_PAGER: {
                    ImagePair pair = new ImagePair(null, null);
                    pair.viewType = 2;
                    index = pairs.size();
                    pairs.add(index, pair);
                    break;
                }
                default:
                    index = 0;
                    break;
            }
            endGuideView = view;
            notifyItemInserted(index);
        } else {
            endGuideView = view;
            notifyItemChanged(images.size() - 1);
        }
    }

}
