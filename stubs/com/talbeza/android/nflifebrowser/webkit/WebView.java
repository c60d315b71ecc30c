// Stand-in for the book engine's own WebKit browser ("nflifebrowser", a native renderer that
// can't be had). It runs no scripts and draws no HTML: it reads the document at the loaded URL
// (through the ContentResolver), keeps its text, breaks it into lines of the page width and
// pages of the page height set in WebSettings, and draws those lines in document coordinates.
// Script calls, selection, images and media answer with nothing.
package com.talbeza.android.nflifebrowser.webkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.util.Pair;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebView extends View {
    public enum ExtrasType {
        NONE, SELECTION, FIND
    }

    public interface FileScrambleListener {
    }

    public interface PictureListener {
        void onNewPicture(WebView view, Picture picture);
    }

    public interface SelectionHandlesCallback {
        boolean onHitTestSelectionStart(float x, float y);

        boolean onHitTestSelectionEnd(float x, float y);

        void onHandlePositionChanged(Rect startHandlePosition, Rect endHandlePosition);
    }

    public static class BookmarkData {
        public final int nodeIndex;
        public final int offset;
        public final String caption;

        public BookmarkData(int nodeIndex, int offset, String caption) {
            this.nodeIndex = nodeIndex;
            this.offset = offset;
            this.caption = caption;
        }
    }

    public static class ViewportData {
        public final int width;
        public final int height;
        public final float initialScale;
        public final float minimumScale;
        public final float maximumScale;
        public final boolean userScalable;
        public final int densityDpi;

        public ViewportData(int width, int height, float initialScale, float minimumScale,
                            float maximumScale, boolean userScalable, int densityDpi) {
            this.width = width;
            this.height = height;
            this.initialScale = initialScale;
            this.minimumScale = minimumScale;
            this.maximumScale = maximumScale;
            this.userScalable = userScalable;
            this.densityDpi = densityDpi;
        }
    }

    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");
    private static final Pattern POSITION = Pattern.compile("-acs-position-(\\d+)-(\\d+)");

    private final WebSettings settings = new WebSettings();
    private final Handler handler = new Handler();
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private WebViewClient webViewClient;
    private String url;
    private String text = "";
    /** start offsets of the lines in {@link #text}, and the line that ends the text */
    private final List<Integer> lineStarts = new ArrayList<>();
    private int lineHeight;
    private int linesPerPage;
    private int width;
    private final List<Integer> matches = new ArrayList<>();
    private int matchIndex;

    public WebView(Context context) {
        super(context);
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void setWebViewClient(WebViewClient client) {
        webViewClient = client;
    }

    public void setWebChromeClient(WebChromeClient client) {
    }

    /** Loads the document and reports onPageFinished from this view's looper. */
    public void loadUrl(final String url) {
        this.url = url;
        text = "about:blank".equals(url) ? "" : readText(url);
        layoutText();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webViewClient != null) {
                    webViewClient.onPageFinished(WebView.this, url);
                }
            }
        });
    }

    private String readText(String url) {
        InputStream in = null;
        try {
            in = getContext().getContentResolver().openInputStream(Uri.parse(url));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            String html = out.toString(StandardCharsets.UTF_8.name());
            Matcher body = BODY.matcher(html);
            return Html.fromHtml(body.find() ? body.group(1) : html).toString().trim();
        } catch (IOException | RuntimeException e) {
            if (webViewClient != null) {
                webViewClient.onReceivedLoadError(this, url, url);
            }
            return "";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException | RuntimeException e) {
                // the text has been read
            }
        }
    }

    /** Breaks the text into lines of the page width; a page holds whole lines only. */
    private void layoutText() {
        paint.setTextSize(16f * settings.textZoom / 100f);
        lineHeight = Math.round(paint.getTextSize() * 1.5f);
        width = settings.pageWidth > 0 ? settings.pageWidth : Math.max(1, getWidth());
        linesPerPage = settings.pageHeight > 0 ? Math.max(1, settings.pageHeight / lineHeight) : Integer.MAX_VALUE;
        lineStarts.clear();
        int start = 0;
        while (start < text.length()) {
            lineStarts.add(start);
            int newline = text.indexOf('\n', start);
            int paragraphEnd = newline < 0 ? text.length() : newline;
            int count = Math.max(1, paint.breakText(text, start, paragraphEnd, true, width, null));
            start = start + count >= paragraphEnd ? paragraphEnd + 1 : start + count;
        }
        lineStarts.add(text.length());
    }

    private int lineCount() {
        return lineStarts.size() - 1;
    }

    private int lineTop(int line) {
        if (linesPerPage == Integer.MAX_VALUE) {
            return line * lineHeight;
        }
        return (line / linesPerPage) * settings.pageHeight + (line % linesPerPage) * lineHeight;
    }

    private int lineAt(int offset) {
        int line = 0;
        while (line + 1 < lineCount() && lineStarts.get(line + 1) <= offset) {
            line++;
        }
        return line;
    }

    private String lineText(int line) {
        return text.substring(lineStarts.get(line), lineStarts.get(line + 1)).trim();
    }

    public Rect getDocumentRect() {
        int lines = lineCount();
        int height;
        if (lines == 0) {
            height = 0;
        } else if (linesPerPage == Integer.MAX_VALUE) {
            height = lines * lineHeight;
        } else {
            height = ((lines + linesPerPage - 1) / linesPerPage) * settings.pageHeight;
        }
        return new Rect(0, 0, width, height);
    }

    public void drawPageWithExtras(Canvas canvas, float scale, boolean drawBackground, ExtrasType extras) {
        if (drawBackground) {
            canvas.drawColor(Color.WHITE);
        }
        paint.setColor(Color.BLACK);
        for (int line = 0; line < lineCount(); line++) {
            canvas.drawText(lineText(line), 0, lineTop(line) + paint.getTextSize(), paint);
        }
    }

    /** The text of the lines whose top lies in the given document rectangle. */
    public String getAllText(Rect rect) {
        StringBuilder builder = new StringBuilder();
        for (int line = 0; line < lineCount(); line++) {
            int top = lineTop(line);
            if (rect == null || (rect.top <= top && top < rect.bottom)) {
                builder.append(builder.length() == 0 ? "" : "\n").append(lineText(line));
            }
        }
        return builder.toString();
    }

    public String getTitle() {
        return url;
    }

    public boolean isHorizontalDocument() {
        return true;
    }

    public int getContentBackgroundColor() {
        return Color.WHITE;
    }

    public ViewportData getViewportData() {
        return null;
    }

    public float getScale() {
        return getResources().getDisplayMetrics().density;
    }

    public int getNavSlop() {
        return 0;
    }

    private static void reply(Message message, Object result) {
        if (message != null) {
            message.obj = result;
            message.sendToTarget();
        }
    }

    /** No script engine: every script answers null. */
    public void runJavaScript(String script, Message message) {
        reply(message, null);
    }

    public void sendAfterPendingInternalMessages(Message message) {
        message.sendToTarget();
    }

    /** Answers the position of a "-acs-position-node-offset" fragment; other fragments are not known. */
    public void getFragmentPosition(String fragment, Message message) {
        Matcher position = fragment == null ? null : POSITION.matcher(fragment);
        reply(message, position != null && position.find()
                ? new Point(0, lineTop(lineAt(Integer.parseInt(position.group(2))))) : null);
    }

    /** The bookmark of the first line whose top lies in the rectangle: its text offset and text. */
    public void requestBookmarkData(Rect rect, Message message) {
        for (int line = 0; line < lineCount(); line++) {
            int top = lineTop(line);
            if (rect.top <= top && top < rect.bottom) {
                reply(message, new BookmarkData(0, lineStarts.get(line), lineText(line)));
                return;
            }
        }
        reply(message, null);
    }

    public void requestBookmarkPoint(int nodeIndex, int offset, Message message) {
        reply(message, new Point(0, lineTop(lineAt(offset))));
    }

    public void requestAnchorHref(int x, int y, Message message) {
        reply(message, null);
    }

    public void requestAnchorRects(int x, int y, Message message) {
        reply(message, null);
    }

    public void requestImageSource(int x, int y, Message message) {
        reply(message, null);
    }

    public void requestClassAttrOfSpan(int x, int y, Message message) {
        reply(message, null);
    }

    public int findAll(String query, String pageUrl) {
        matches.clear();
        matchIndex = 0;
        for (int at = text.indexOf(query); query.length() > 0 && at >= 0; at = text.indexOf(query, at + query.length())) {
            matches.add(at);
        }
        return matches.size();
    }

    public int findIndex() {
        return matchIndex;
    }

    public void findNext(boolean forward) {
        if (!matches.isEmpty()) {
            matchIndex = (matchIndex + (forward ? 1 : matches.size() - 1)) % matches.size();
        }
    }

    public Rect getMatchRect(int index) {
        int top = lineTop(lineAt(matches.get(index)));
        return new Rect(0, top, width, top + lineHeight);
    }

    public void setFindIsUp(boolean isUp) {
    }

    public boolean wordSelection(int x, int y) {
        return false;
    }

    public boolean isInSelectMode() {
        return false;
    }

    public boolean selectDialogIsUp() {
        return false;
    }

    public void selectionDone() {
    }

    public void sendSelectionRange() {
    }

    public Pair<Rect, Rect> getSelectionHandlePositions() {
        return null;
    }

    public void setSelectionHandlesCallback(SelectionHandlesCallback callback) {
    }

    public void setSelectionHighlightColor(int color) {
    }

    public void setPictureListener(PictureListener listener) {
    }

    public void setJpegScrambleKey(int key) {
    }

    public void setFileScrambleListener(FileScrambleListener listener) {
    }

    public void setEnableSlop(boolean enabled) {
    }

    public void setCurrentFontSet(String fontSet) {
    }

    public void pauseAudio() {
    }

    public void abortAnimation() {
    }
}
