/*
 * Decides when an inline ad inside an InlineAdWebView is shown, sized and reset. The page's
 * JavaScript reports the ad fragment's offset through applyInlineOffset, which scales it by
 * density into adBounds. Scroll and size callbacks then compare adBounds with the scrolled visible
 * window to class the ad as inside, outside or partially visible. A change of class drives
 * applyPosition, which reveals the ad once onCanShowAd has run, or in inline mode resets it after
 * it leaves view. Size requests from the page are checked against the screen in dp and applied to
 * the ad container on the UI thread.
 */
package com.garrotor.advert;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.JsBridgeWrapper;
import com.garrotor.advert.vrvtypes.ResizeBounds;

import org.json.JSONException;
import org.json.JSONObject;

class InlineAdController implements AdRequestNewBoundsCallback, VerveWebView.OnVerveWebViewScrollListener,
		InlineAdWebView.SizeChangeListener, JsBridgeWrapper.BridgeListener {

	private final InlineAdWebView webView;
	private final float density;
	private ResizeBounds resizeBounds = null;
	private Rect adBounds;
	// height of the visible part of the view
	private int visibleHeight, scrollX = 0, scrollY = 0;

	private boolean canShowAd = false;
	private boolean sizeApplied = false;
	private boolean shown = false;
	private boolean hasOverflow = false;
	/**
	 * Starts at -1, so the first computed position always differs and is applied.
	 */
	private int lastPosition = -1;
	private final boolean inlineMode;
	private boolean expandOnLoad = false;

	private BoundsListener boundsListener;
	private HideCallback hideCallback;

	public InlineAdController(InlineAdWebView webView, boolean expandOnLoad, boolean inlineMode) {
		this.webView = webView;
		this.expandOnLoad = expandOnLoad;
		this.inlineMode = inlineMode;
		density = webView.getContext().getResources().getDisplayMetrics().density;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldW, int oldH) {
		// Zero sizes from layout passes are ignored; a real size asks the page for a fresh
		// fragment offset.
		boolean updated = w > 0 && h > 0;
		if (updated) {
			requestFragmentOffset();
		}
	}

	@Override
	public void applyInlineOffset(String offset) {

		try {
			JSONObject json = new JSONObject(offset);
			// Values are read as integers and multiplied by density, so top 100 at density 2
			// becomes 200 px. A missing key throws JSONException, and then the whole update is
			// skipped.
			float top = json.getInt("top");
			float bottom = json.getInt("bottom");
			float left = json.getInt("left");
			float right = json.getInt("right");
			hasOverflow = bottom - top > 0;
			adBounds = new Rect((int) (left * density), (int) (top * density),
				(int) (right * density), (int) (bottom * density));
			updatePosition();
		} catch (JSONException e) {
			// skip
		}
	}

	@Override
	public synchronized void applySize(final int width, final int height) {
		// Sizes arrive in dp and are rounded to pixels on the UI thread; for example, 320x50 at
		// density 1.5 becomes 480x75. A null container is skipped.
		sizeApplied = true;
		final FrameLayout adContainer = webView.getAdContainer();
		webView.post(new Runnable() {
			@Override
			public void run() {
				if (adContainer != null) {
					adContainer.getLayoutParams().height = (int) (InlineAdController.this.density * height + 0.5f);
					adContainer.getLayoutParams().width = (int) (InlineAdController.this.density * width + 0.5f);
					adContainer.requestLayout();
				}
			}
		});
	}

	@Override
	public void clearSizeFlag() {
		sizeApplied = false;
	}

	@Override
	public void applyDefaultSize() {
		// The default is 300x250 dp unless the page has supplied accepted resize bounds.
		int h = 250;
		int w = 300;
		if (resizeBounds != null) {
			h = resizeBounds.getHeight();
			w = resizeBounds.getWidth();
		}
		final FrameLayout adContainer = webView.getAdContainer();
		final int finalW = w;
		final int finalH = h;

		webView.post(new Runnable() {
			@Override
			public void run() {
				adContainer.getLayoutParams().height = (int) (density * finalH + 0.5f);
				adContainer.getLayoutParams().width = (int) (density * finalW + 0.5f);
				adContainer.requestLayout();
			}
		});
	}

	@Override
	public void onScrollChanged(VerveWebView view, int l, int t, int oldl, int oldt) {
		scrollX = l;
		scrollY = t;
		// Until a fragment with positive height has been reported, a scroll asks the page again;
		// afterwards the position is recomputed directly from the stored bounds.
		if (!hasOverflow) {
			requestFragmentOffset();
		} else {
			notifyBounds();
			updatePosition();
		}
	}

	private void requestFragmentOffset() {
		if (webView != null) {
			// The result comes back asynchronously through applyInlineOffset.
			webView.loadUrl("javascript: getInlineFragmentOffset();");
		}
	}

	@Override
	public void onVerveWebViewSizeChanged(VerveWebView view, int w, int h, int oldw, int oldh) {
		boolean first = w > 0 && h > 0;

		if (first) {
			Rect r = new Rect();
			view.getLocalVisibleRect(r);
			visibleHeight = Math.abs(r.bottom - r.top);
			updatePosition();
		}
	}

	private void updatePosition() {
		if (adBounds == null) {
			return; // too early
		}
		notifyBounds();
		int newPosition;
		// Example with scrollY 0 and visibleHeight 1000: an ad spanning 200 to 400 passes all
		// three checks (0 < 200, 1000 > 400, 500 > 300) and is inside. An ad spanning 1200 to 1400
		// fails 1000 >= 1200 and is outside.
		if (scrollY < adBounds.top && (scrollY + visibleHeight > adBounds.bottom) && scrollY + visibleHeight/2 > (adBounds.top + (adBounds.bottom - adBounds.top)/2)) {
			// ad is fully inside the visible area and its center
			// is above the middle of the visible area
			newPosition = 1; // inside
		} else if (scrollY > adBounds.bottom || scrollY + visibleHeight < adBounds.top) {
			newPosition = 0; // outside
		} else {
			newPosition = 2; // partially visible
		}
		// Only changes of class are applied, so repeated scroll events within the same class do
		// nothing.
		if (newPosition != lastPosition) {
			applyPosition(newPosition);
			lastPosition = newPosition;
		}
	}

	private void applyPosition(int position) {
		// Outside inline mode, any change of class tries to show the ad.
		if (!inlineMode) { // ignore position in this case
			showAd();
		} else {
			// for inline mode we show only inside, and a shown ad that has left makes way for a new one
			if (position == 1) {
				showAd();
			} else if (position == 0 && shown) {
				// The reset is posted because it changes views, and it happens only for an ad that
				// was already shown.
				webView.post(new Runnable() {
					@Override
					public void run() {
						reset();
					}
				});
			}
		}
	}

	private void showAd() {
		// shown is set right away, before the posted runnable runs, so a second call cannot post
		// the reveal twice.
		if (canShowAd && !shown) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.getAdContainer().setVisibility(View.VISIBLE);
					webView.getAdView().setVisibility(View.VISIBLE);
					notifySizeLoaded(expandOnLoad);
				}
			});
			shown = true;
		}
	}

	private void notifySizeLoaded(boolean expand) {
		String sizeJson = null;
		if (resizeBounds != null) {
			try {
				sizeJson = resizeBounds.getJson();
			} catch (JSONException e) {
				// skip
			}
		}
		// The size JSON is passed as a quoted JavaScript string or as undefined. For example, with
		// no bounds and expand false the call is "javascript: setMiddleAdLoadedSize(undefined,
		// false);".
		webView.loadUrl(String.format("javascript: setMiddleAdLoadedSize(%s, %s);", sizeJson == null ?
			"undefined" : "'" + sizeJson + "'", String.valueOf(expand)));
	}

	void setBoundsListener(BoundsListener boundsListener) {
		this.boundsListener = boundsListener;
	}

	void setHideCallback(HideCallback hideCallback) {
		this.hideCallback = hideCallback;
	}

	public void onCanShowAd() {
		webView.loadUrl("javascript: setCanShowAd();");
		// Asking for the offset again lets the position be recomputed now that showing is allowed.
		canShowAd = true;
		requestFragmentOffset();
	}

	void clearCallbacks() {
		hideCallback = null;
		boundsListener = null;
	}

	private void notifyBounds() {
		if (adBounds != null && boundsListener != null) {
			// The coordinates are relative to the current scroll, and the valid flag is always
			// passed as false.
			boundsListener.onBoundsChanged(adBounds.left - scrollX, adBounds.top - scrollY, false);
		}
	}

	private void reset() {
		// Without a hide callback nothing is reset, so clearCallbacks also stops resets.
		if (hideCallback != null) {
			webView.loadUrl("javascript: resetForNewAd();");
			hasOverflow = false;
			shown = canShowAd = false;
			resizeBounds = null;
			webView.getAdContainer().setVisibility(View.GONE);
			hideCallback.onHidden();
		}
	}

	@Override
	public void onAdRequestNewBounds(ResizeBounds bounds, final boolean animate, AdRequestNewBoundsCallback.CompletionHandler completionHandler) {
		// Screen limits are converted to dp. At 1080x1920 px and density 3 they are 360x640, so a
		// 400-wide request is refused and completed with a ResizeBounds built from 0, 0, 360, 640.
		// Non-positive sizes are refused the same way.
		DisplayMetrics m = webView.getResources().getDisplayMetrics();
		int sw = m.widthPixels;
		int sh = (int) (m.heightPixels / density);
		int sdw = (int) (sw / density);
		if (bounds.getHeight() <= 0 || bounds.getWidth() <= 0 ||
				bounds.getHeight() > sh || bounds.getWidth() > sdw) {
			resizeBounds = null;
			completionHandler.complete(false, new ResizeBounds(0, 0, sdw, sh));
		} else {
			resizeBounds = bounds;
			// If the ad is already showing, the new size is sent to the page at once, using the
			// animate flag as the expand argument.
			if (shown) {
				webView.post(new Runnable() {
					@Override
					public void run() {
						notifySizeLoaded(animate);
					}
				});
			}
			completionHandler.complete(true, null);
		}
	}

	interface HideCallback {
		void onHidden();
	}

	interface BoundsListener {
		void onBoundsChanged(int x, int y, boolean valid);
	}
}
