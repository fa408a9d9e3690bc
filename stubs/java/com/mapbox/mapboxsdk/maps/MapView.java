/*
 * Stand-in for the Mapbox Maps SDK for Android's map view (com.mapbox.mapboxsdk.maps.MapView). The real view draws
 * the map with a native GL engine that cannot run on a JVM; this one is a plain FrameLayout that draws nothing. It
 * hands out its MapboxMap on the main looper, and a tap or a long press on it reaches the map's click or
 * long-click listeners with the point under the finger.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A view showing a map.
 */
public class MapView extends FrameLayout {

    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private PointF down;
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            PointF pressed = down;
            down = null;
            mapboxMap.onLongClick(pressed);
        }
    };

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Hands the map to the callback on the main looper, once the current work there is done.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    /**
     * A finger lifted where it went down is a tap; one held there for the long-press time is a long press.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = new PointF(event.getX(), event.getY());
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (down != null && Math.hypot(event.getX() - down.x, event.getY() - down.y) > touchSlop) {
                    cancelPress();
                }
                break;
            case MotionEvent.ACTION_UP:
                PointF tapped = down;
                cancelPress();
                if (tapped != null) {
                    mapboxMap.onClick(tapped);
                }
                break;
            default:
                cancelPress();
                break;
        }
        return true;
    }

    private void cancelPress() {
        handler.removeCallbacks(longPress);
        down = null;
    }
}
