/*
 * One page image with its url, dimensions, size and neighbouring urls, plus an optional video and
 * clickable epub link areas whose rectangles are given as percentages of the page.
 */
package jp.quatenex.linemanga.android.data;

import android.graphics.RectF;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import jp.quatenex.linemanga.android.epub.EpubLinkInfo;

public class Image extends BaseImageItem implements Serializable {
    
    private static final long serialVersionUID = 7036762038976019773L;
    
    public int splitIndex;
	public String url;
	public int width;
	public int height;
	public int size;
	public String previousUrl;
	public String nextUrl;

    public Video video;

    //epub
    public ArrayList<Link> links;

	/**
	 * Leaves every field at its default (null or 0) for later assignment.
	 */
	public Image(){
	}

    /**
     * Needs both a video object and a non-empty url, so a video with an empty url counts as no
     * video.
     */
    public boolean hasVideo(){
    	return video != null && !TextUtils.isEmpty(video.getUrl());
    }

    /**
     * As a non-static inner class, each Link keeps a reference to its enclosing Image. Its
     * rectangle turns origin and size into edges: left 10 and width 30 give right 40.
     */
    public class Link extends EpubLinkInfo {
        public String uri;
        public float top;
        public float left;
        public float width;
        public float height;

        @Override
        public RectF getTargetRectPercentage() {
            final RectF rect = new RectF();
            rect.left = left;
            rect.right = left + width;
            rect.top = top;
            rect.bottom = top + height;
            return rect;
        }
    }

	public Image(String url, int width, int height, int size) {
		this.url = url;
		this.width = width;
		this.height = height;
		this.size = size;
	}
}
