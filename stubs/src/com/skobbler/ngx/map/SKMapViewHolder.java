// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The layout that holds a map view and its scale bar. Once it has a listener and is resumed, it
 * reports its surface as created (once) on the main thread.
 */
public class SKMapViewHolder extends RelativeLayout {
    private final SKMapSurfaceView mapSurfaceView;
    private final SKMapScaleView scaleView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SKMapSurfaceListener listener;
    private boolean resumed;
    private boolean surfaceCreatedReported;

    public SKMapViewHolder(Context context) {
        this(context, null);
    }

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapSurfaceView = new SKMapSurfaceView(context);
        addView(mapSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scaleView = new SKMapScaleView(context);
        scaleView.setVisibility(View.GONE);
        addView(scaleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMapSurfaceListener(SKMapSurfaceListener listener) {
        this.listener = listener;
        mapSurfaceView.setMapSurfaceListener(listener);
        reportSurfaceCreatedIfReady();
    }

    public SKMapSurfaceView getMapSurfaceView() {
        return mapSurfaceView;
    }

    public SKMapScaleView getScaleView() {
        return scaleView;
    }

    public void setScaleViewEnabled(boolean enabled) {
        scaleView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /** Places the scale bar by the two RelativeLayout alignment rules with the given margins. */
    public void setScaleViewPosition(int x, int y, int horizontalAlignment, int verticalAlignment) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(horizontalAlignment);
        params.addRule(verticalAlignment);
        params.setMargins(x, y, x, y);
        scaleView.setLayoutParams(params);
    }

    public void onResume() {
        resumed = true;
        reportSurfaceCreatedIfReady();
    }

    public void onPause() {
        resumed = false;
    }

    private void reportSurfaceCreatedIfReady() {
        if (!resumed || listener == null || surfaceCreatedReported) {
            return;
        }
        surfaceCreatedReported = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSurfaceCreated(SKMapViewHolder.this);
                }
            }
        });
    }
}
