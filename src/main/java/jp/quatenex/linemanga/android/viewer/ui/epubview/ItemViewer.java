/*
 * Hosts one page, made of a ZoomImageView, a progress view and an optional video layout, and turns
 * taps into EpubViewClickListener calls. A confirmed single tap becomes fractions of the shown
 * image, using the zoom matrix translation and, for double pages, the blank margins given through
 * the setters. It is checked against the link lists, and a hit fires onLinkClicked. Other taps
 * pick a callback by horizontal zone, and double taps report the tapped half. onDoubleTap and the
 * video handler call the listener unchecked, so it must be set before those taps arrive.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.Image;
import jp.quatenex.linemanga.android.epub.EpubLinkInfo;
import jp.quatenex.linemanga.android.ui.CustomTextureVideoView;
import jp.quatenex.linemanga.android.utils.Utils;

public class ItemViewer extends LinearLayout {
    public boolean isReadModeLocked = false;
    /**
     * Read only by onDoubleTap: when true, any double tap on an unzoomed image reaches
     * onSideTapped, even on tablets and for any readDirection.
     */
    public boolean canChangeReadMode;
    /**
     * When canChangeReadMode is false, a readDirection of 1 stops double taps from reporting a
     * side.
     */
    public int readDirection;
    private Context context;
    /**
     * Package-visible; the tap handler reads its matrix field directly to get the current
     * translation.
     */
    ZoomImageView zoomImageView;
    View imageProgress;
    private EpubViewClickListener epubViewClickListener;
    private FrameLayout videoLayout;
    private CustomTextureVideoView videoView;
    /**
     * In double-page mode a non-empty single-page list is checked first, and the left and right
     * lists are used only when it is empty.
     */
    private ArrayList<? extends EpubLinkInfo> leftPageLinkInfoList;
    private ArrayList<? extends EpubLinkInfo> rightPageLinkInfoList;
    private ArrayList<? extends EpubLinkInfo> singlePageLinkInfoList;
    /**
     * Margins around the pages of a two-page image. The link math subtracts them from the tap
     * point, and subtracts them multiplied by the current zoom from the page's drawn size.
     */
    private float leftImageTopBlankSpace;
    private float leftImageLeftBlankSpace;
    private float rightImageTopBlankSpace;
    private float rightImageRightBlankSpace;

    public ItemViewer(Context context) {
        super(context);
        initView(context);
    }

    public ItemViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ItemViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setLeftPageLinkInfoList(ArrayList<? extends EpubLinkInfo> linkInfoList) {
        this.leftPageLinkInfoList = linkInfoList;
    }

    public void setRightPageLinkInfoList(ArrayList<? extends EpubLinkInfo> linkInfoList) {
        this.rightPageLinkInfoList = linkInfoList;
    }

    public void setSinglePageLinkInfoList(ArrayList<? extends EpubLinkInfo> singlePageLinkInfoList) {
        this.singlePageLinkInfoList = singlePageLinkInfoList;
    }

    public void setLeftImageTopBlankSpace(float leftImageTopBlankSpace) {
        this.leftImageTopBlankSpace = leftImageTopBlankSpace;
    }

    public void setLeftImageLeftBlankSpace(float leftImageLeftBlankSpace) {
        this.leftImageLeftBlankSpace = leftImageLeftBlankSpace;
    }

    public void setRightImageTopBlankSpace(float rightImageTopBlankSpace) {
        this.rightImageTopBlankSpace = rightImageTopBlankSpace;
    }

    public void setRightImageRightBlankSpace(float rightImageRightBlankSpace) {
        this.rightImageRightBlankSpace = rightImageRightBlankSpace;
    }

    // Returns the link whose target rectangle (in page percentages) contains the given point.
    private static String findLinkUri(float xPercentage, float yPercentage, ArrayList linkInfoList) {
        if (!CollectionUtils.isEmpty(linkInfoList)) {
            for (EpubLinkInfo linkInfo : (ArrayList<EpubLinkInfo>) linkInfoList) {
                RectF rect = linkInfo.getTargetRectPercentage();
                // Edges count as inside and the first match in list order wins. An Image.Link
                // gives its uri field, and any other entry gives its getPath().
                if (xPercentage >= rect.left && xPercentage <= rect.right && yPercentage >= rect.top && yPercentage <= rect.bottom) {
                    if (linkInfo instanceof Image.Link) {
                        return ((Image.Link) linkInfo).uri;
                    }

                    return linkInfo.getPath();
                }
            }
        }

        return null;
    }

    private void initView(Context context) {
        this.context = context;
        // Inflating with this as root attaches the layout's children to this LinearLayout, so the
        // lookups below find them through the returned view.
        View outerView = LayoutInflater.from(context).inflate(R.layout.vertical_epub_viewer_item, this);
        this.zoomImageView = (ZoomImageView) outerView.findViewById(jp.quatenex.linemanga.android.R.id.image);
        this.imageProgress = outerView.findViewById(jp.quatenex.linemanga.android.R.id.image_progress);
        this.imageProgress.setClickable(false);
        this.zoomImageView.setItemViewer(this);
        this.zoomImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // With no listener set, the tap does nothing and false is returned.
                if (ItemViewer.this.epubViewClickListener != null) {
                    ViewerType viewerType = ItemViewer.this.zoomImageView.getViewerType();
                    float scale = ItemViewer.this.zoomImageView.getCurrentZoom();
                    float yPos = e.getY();
                    float xPos = e.getX();
                    // The matrix translation is the image's top-left corner in view coordinates,
                    // and it is subtracted from the touch point below.
                    float[] values = new float[9];
                    ItemViewer.this.zoomImageView.matrix.getValues(values);
                    float yOffset = values[Matrix.MTRANS_Y];
                    float xOffset = values[Matrix.MTRANS_X];
                    switch (viewerType) {
                        case HORIZONTAL_SINGLE_PAGER:
                        case VERTICAL_FREE: {
                            if (!CollectionUtils.isEmpty(ItemViewer.this.singlePageLinkInfoList)) {
                                // A tap at x 600 with xOffset 100 on an image 1000 wide gives 0.5.
                                float  scaledOffsetX = xPos - xOffset;
                                float  xPercentage = scaledOffsetX / ItemViewer.this.zoomImageView.getImageWidth();
                                float  scaledOffsetY = yPos - yOffset;
                                float  yPercentage = scaledOffsetY / ItemViewer.this.zoomImageView.getImageHeight();
                                String uri = ItemViewer.findLinkUri(xPercentage, yPercentage, ItemViewer.this.singlePageLinkInfoList);
                                if (!TextUtils.isEmpty(uri)) {
                                    ItemViewer.this.epubViewClickListener.onLinkClicked(uri);
                                    return true;
                                }
                            }
                        }
                        break;
                        case HORIZONTAL_DOUBLE_PAGER: {
                            if (!CollectionUtils.isEmpty(ItemViewer.this.singlePageLinkInfoList)) {
                                String singlePageUri = ItemViewer.findLinkUri((xPos - xOffset) / ItemViewer.this.zoomImageView.getImageWidth(), (yPos - yOffset) / ItemViewer.this.zoomImageView.getImageHeight(), (ArrayList) ItemViewer.this.singlePageLinkInfoList);
                                if (!TextUtils.isEmpty(singlePageUri)) {
                                    ItemViewer.this.epubViewClickListener.onLinkClicked(singlePageUri);
                                    return true;
                                }
                            } else if (!CollectionUtils.isEmpty(ItemViewer.this.leftPageLinkInfoList) && xPos <= ItemViewer.this.zoomImageView.getImageWidth() / 2.0F + xOffset) {
                                String leftPageUri = ItemViewer.findLinkUri((xPos - xOffset - ItemViewer.this.leftImageLeftBlankSpace) / (ItemViewer.this.zoomImageView.getImageWidth() / 2.0F - ItemViewer.this.leftImageLeftBlankSpace * scale), (yPos - yOffset - ItemViewer.this.leftImageTopBlankSpace) / (ItemViewer.this.zoomImageView.getImageHeight() - ItemViewer.this.leftImageTopBlankSpace * 2.0F * scale), (ArrayList) ItemViewer.this.leftPageLinkInfoList);
                                if (!TextUtils.isEmpty(leftPageUri)) {
                                    ItemViewer.this.epubViewClickListener.onLinkClicked(leftPageUri);
                                    return true;
                                }
                            } else if (!CollectionUtils.isEmpty(ItemViewer.this.rightPageLinkInfoList) && xPos >= ItemViewer.this.zoomImageView.getImageWidth() / 2.0F + xOffset) {
                            // With no margin and an image 1000 wide, a tap 750 pixels right of
                            // xOffset gives 750 / 500 - 1 = 0.5.
                            String rightPageUri = ItemViewer.findLinkUri((xPos - xOffset) / (ItemViewer.this.zoomImageView.getImageWidth() / 2.0F - ItemViewer.this.rightImageRightBlankSpace * scale) - 1.0F, (yPos - yOffset - ItemViewer.this.rightImageTopBlankSpace) / (ItemViewer.this.zoomImageView.getImageHeight() - ItemViewer.this.rightImageTopBlankSpace * 2.0F * scale), (ArrayList) ItemViewer.this.rightPageLinkInfoList);
                                if (!TextUtils.isEmpty(rightPageUri)) {
                                    ItemViewer.this.epubViewClickListener.onLinkClicked(rightPageUri);
                                    return true;
                                }
                            }
                        }
                        break;
                    }

                    // Taps on the left or right 35% of the view turn the page, the middle is a center tap.
                    if (!ItemViewer.this.zoomImageView.isZoomed() && ItemViewer.this.zoomImageView.getViewerType() != ViewerType.VERTICAL_FREE) {
                        // The product is computed in int before the cast: a width of 1080 gives
                        // boundaries 378 and 702.
                        if (e.getX() < (float) (ItemViewer.this.getWidth() * 7 / 20)) {
                            ItemViewer.this.epubViewClickListener.onPreviousPageRequested();
                        } else if (e.getX() > (float) (ItemViewer.this.getWidth() * 13 / 20)) {
                            ItemViewer.this.epubViewClickListener.onPageTapBlocked();
                        } else {
                            ItemViewer.this.epubViewClickListener.onCenterTapped();
                        }
                    } else {
                        // When the image is zoomed or in VERTICAL_FREE, any tap that hits no link
                        // counts as a center tap.
                        ItemViewer.this.epubViewClickListener.onCenterTapped();
                    }
                }

                // Only a link hit returns true; page and center callbacks still return false.
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A zoomed image never reports a side. Otherwise canChangeReadMode allows it;
                // without that flag, the device must not be a tablet and readDirection must not be
                // 1. The method returns false after reporting a side and true when it does not.
                if (!ItemViewer.this.zoomImageView.isZoomed() && (!Utils.isTablet(ItemViewer.this.context) || ItemViewer.this.canChangeReadMode) && (ItemViewer.this.canChangeReadMode || ItemViewer.this.readDirection != 1)) {
                    // shouldMoveLeft is true for a tap left of the view's midpoint.
                    ItemViewer.this.epubViewClickListener.onSideTapped(e.getX() < (float) (ItemViewer.this.getWidth() / 2));
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
        this.videoLayout = (FrameLayout) outerView.findViewById(jp.quatenex.linemanga.android.R.id.video_layout);
        this.videoView = (CustomTextureVideoView) outerView.findViewById(jp.quatenex.linemanga.android.R.id.video);
        if (videoLayout != null) {
            videoLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touches are consumed only while the video is visible. Events other than
                    // ACTION_UP return true, and the up event runs the link lookup, then the same
                    // 35% zones as a single tap.
                    if (ItemViewer.this.videoView != null && ItemViewer.this.videoView.getVisibility() == VISIBLE) {
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return true;
                        } else {
                            if (!CollectionUtils.isEmpty(ItemViewer.this.singlePageLinkInfoList)) {
                                float yPos = event.getY();
                                float xPos = event.getX();
                                float xPercentage = xPos / ItemViewer.this.zoomImageView.getImageWidth();
                                float yPercentage = yPos / ItemViewer.this.zoomImageView.getImageHeight();
                                String uri = ItemViewer.findLinkUri(xPercentage, yPercentage, ItemViewer.this.singlePageLinkInfoList);
                                if (!TextUtils.isEmpty(uri)) {
                                    ItemViewer.this.epubViewClickListener.onLinkClicked(uri);
                                    return true;
                                }
                            }

                            if (event.getX() < (float) (ItemViewer.this.getWidth() * 7 / 20)) {
                                ItemViewer.this.epubViewClickListener.onPreviousPageRequested();
                            } else if (event.getX() > (float) (ItemViewer.this.getWidth() * 13 / 20)) {
                                ItemViewer.this.epubViewClickListener.onPageTapBlocked();
                            } else {
                                ItemViewer.this.epubViewClickListener.onCenterTapped();
                            }

                            return false;
                        }
                    } else {
                        // A hidden or missing video lets the touch pass on.
                        return false;
                    }
                }
            });
        }

    }

    public void setCanChangeReadMode(boolean canChangeReadMode) {
        this.canChangeReadMode = canChangeReadMode;
    }

    public void setReadDirection(int readDirection) {
        this.readDirection = readDirection;
    }

    public void setEpubViewClickListener(EpubViewClickListener epubViewClickListener) {
        this.epubViewClickListener = epubViewClickListener;
    }

    public final void setPageImage(ViewerType viewerType, Bitmap bitmap) {
        // The viewer type is applied even for a null bitmap. The progress view stays visible until
        // a non-null bitmap arrives, and any exception from hiding it or setting the image is
        // ignored.
        this.zoomImageView.setViewerType(viewerType);

        if (bitmap != null) {
            try {
                this.imageProgress.setVisibility(GONE);
                this.zoomImageView.setImageBitmap(bitmap);
            } catch (Exception ignored) {
            }
        }
    }

    public void setParentView(RecyclerViewPager parentView) {
        this.zoomImageView.setParentView(parentView);
    }

    public ZoomImageView getZoomImageView() {
        return this.zoomImageView;
    }
}
