/*
 * Draws a running header into a clipped strip of a page canvas. It fetches the chapter's plain
 * text, adds the page number according to the page side, and wraps the result in a small HTML
 * document. That document is rendered through a WebView renderer onto the canvas. Callers set the
 * public fields, call draw, then call await, which blocks until finish restores the canvas and
 * counts down the latch, whether or not anything was drawn.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;

import com.talbeza.android.nfbookreader.ResultCallback;
import com.talbeza.android.nfbookreader.concurrent.SuccessCallback;
import com.talbeza.android.nfbookreader.rendering.ImageQuality;
import com.talbeza.android.nfbookreader.rendering.PhysicalPageSide;
import com.google.common.util.concurrent.Futures;

import java.util.concurrent.CountDownLatch;

final class HeaderDrawer {

	public RenderingController renderingController;
	public ChapterLayout chapterLayout;
	public Canvas canvas;
	public PhysicalPageSide pageSide;
	public int pageNumber;
	public int backgroundColor;
	public PaginationType paginationType;
	
	private int savedCanvasState;
	private Rect clipRect;
	private int fontSize;
	/**
	 * A latch of one cannot be reset, so after the first finish await returns at once; each
	 * instance serves one draw.
	 */
	protected final CountDownLatch drawnLatch = new CountDownLatch(1);

	public final void draw() {
		// Restored in finish, which undoes the clip and translate below.
		savedCanvasState = canvas.save();
		boolean draw = false;
		// The right page of a two-page spread without a page number gets no header.
		if (!chapterLayout.twoPageSpread || pageSide != PhysicalPageSide.RIGHT || pageNumber != Integer.MIN_VALUE) {
			clipRect = chapterLayout.croppedRect;
			if (clipRect != null) {
				// A false result means the clip is empty, so nothing is drawn and finish runs at
				// once.
				if (canvas.clipRect(clipRect)) {
					canvas.translate(clipRect.left, clipRect.top);
					draw = true;
				}
			}
		}
		if (!draw) {
			finish();
			return;
		}
		
		// The margin doubles as the font size; a negative value gives half the strip height
		// instead, further below.
		fontSize = chapterLayout.renderingParameter.margin;
		renderingController.requestPlainText(chapterLayout.renderingParameter, paginationType, new ResultCallback() {
			@Override
			public final void onResult(Object result) {
				String r = (String) result;
				if (r == null) r = "";
				switch (pageSide) {
				case LEFT:
				case SPREAD:
					if (pageNumber != Integer.MIN_VALUE) {
						// Example: left page 12 with text "Chapter 3" gives "12" followed by two
						// non-breaking spaces and "Chapter 3"; HTML does not collapse non-breaking
						// spaces into one.
						r = pageNumber + "\u00A0\u00A0" + r;
					}
					break;
				case RIGHT:
					// A spread's right page shows only the number; draw has already skipped that
					// page when it has no number, so reaching the else branch is an error.
					if (chapterLayout.twoPageSpread) {
						if (pageNumber != Integer.MIN_VALUE) {
							r = Integer.toString(pageNumber);
						} else {
							assert false;
							throw new AssertionError();
						}
					} else {
						if (pageNumber != Integer.MIN_VALUE) {
							r += "\u00A0\u00A0" + pageNumber;
						}
					}
					break;
				default:
					throw new AssertionError();
				}
				
				String align = pageSide == PhysicalPageSide.RIGHT ? "right" : "left";
				int fontSizePx;
				{
					int em = fontSize;
					if (em < 0) {
						// Example: a strip 40 pixels high gives a 20px font.
						fontSizePx = clipRect.height() / 2;
					} else {
						fontSizePx = em;
					}
				}
				// Ampersands go first, so the "&" in "&lt;" is not escaped again.
				String safeR = r.replaceAll("&", "&amp;").replaceAll("<", "&lt;");
				// The line height equals the strip height, so the single line fills the strip. The
				// colour mask drops the alpha byte to fit the six-digit CSS colour.
				String data = String
						.format("<!DOCTYPE html>"
								+ "<meta charset='UTF-8'>"
								+ "<title></title>"
								+ "<style>*{margin:0 1px;border:none;padding:0;background:#%06X;font-size:%dpx;line-height:%dpx;text-align:%s}</style>"
								+ "<p id='-acs-header'>%s",
								backgroundColor & 0xFFFFFF,
								fontSizePx,
								clipRect.height(),
								align,
								safeR
						);
				String encoded = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
				// Base64 in a data URL avoids escaping the markup for use in a URL.
				String url = "data:text/html;charset=UTF-8;base64," + encoded;
				// Sized to the clip strip, whose origin the earlier translate moved to the canvas
				// origin.
				RenderingParameter renderingParameter = new RenderingParameter(RenderingParameter.RendererType.WEBVIEW, url, null,
						clipRect.width(), clipRect.height(), false, 100,
						BookEPUB.FontFace.SERIF, chapterLayout.renderingParameter.fontFamily, "sans-serif",
						chapterLayout.renderingParameter.styleSheet, fontSize, false);
				Futures.addCallback(renderingController.requestRendererState(renderingParameter, PaginationType.NONE),
						new SuccessCallback() {
							@Override
							public final void onSuccess(Object result) {
								RenderingController.RendererState state;
								if ((state = (RenderingController.RendererState) result) != null) {
									state.drawPage(null, canvas, null, null, false, ImageQuality.GOOD);
									state.release();
								}
								// Runs even when the state is null, so await does not block
								// forever.
								finish();
							}
						}, RenderingController.getExecutor());
			}
		});
	}

	final void finish() {
		canvas.restoreToCount(savedCanvasState);
		drawnLatch.countDown();
	}

	public final void await() throws InterruptedException {
		drawnLatch.await();
	}

}
