package com.garsavex.map;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garsavex.R;
import com.garsavex.activities.MapActivity;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;

import java.time.Duration;

/** Finding and tapping what a user sees on the map screens. */
public final class MapScreens {

    private MapScreens() {
    }

    public static SKMapSurfaceView mapView(MapActivity activity) {
        SKMapViewHolder holder = activity.findViewById(R.id.MapActivity_SkobblerMapView);
        return holder == null ? null : holder.getMapSurfaceView();
    }

    /** A finger tap on the map at the coordinate, confirmed as a single tap. */
    public static void tapMapAt(SKMapSurfaceView map, double latitude, double longitude) {
        SKScreenPoint point = map.coordinateToPoint(new SKCoordinate(latitude, longitude));
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point.getX(), point.getY(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, point.getX(), point.getY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger drag across the map that brings the coordinate to the middle of the map. */
    public static void dragMapTo(SKMapSurfaceView map, double latitude, double longitude) {
        SKScreenPoint point = map.coordinateToPoint(new SKCoordinate(latitude, longitude));
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f, dx = (point.getX() - x) / 2, dy = (point.getY() - y) / 2;
        float[] steps = {1, 0, -1, -1};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < steps.length; i++) {
            map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * i, actions[i], x + dx * steps[i], y + dy * steps[i], 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
