/*
 * One timed frame event: the image path and frame index to show and how long to show it.
 * VerticalFrameEventRunnable uses duration as its delay in whole milliseconds.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

public class LineMangaImageEventItem {
    public float duration;
    public int frameIndex;
    public String path;
    public float startTime;
    public String type;
    String url;

    @Override
    public String toString() {
        String urlLine = "url : " + this.url + "\n";
        String durationLine = "duration : " + this.duration + "\n";
        String startTimeLine = "startTime : " + this.startTime + "\n";
        String typeLine = "type : " + this.type + "\n";
        return "***** ToonImageItem *****\n" + urlLine + durationLine + startTimeLine + typeLine;
    }
}
