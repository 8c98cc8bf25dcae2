// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.realreach.SKRealReachListener;
import com.skobbler.ngx.map.realreach.SKRealReachSettings;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.routing.SKRouteManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The map view. It keeps a camera (centre, zoom, bearing) and projects with Web Mercator over
 * the view size, so centre, bounding boxes, screen points and fitting agree. It holds the
 * annotations by unique id (drawn from their views in insertion order, the last on top),
 * polylines, the reach area and the current route, on a plain background without map tiles.
 * Gestures pan and zoom the camera; a tap on an annotation's view selects it.
 */
public class SKMapSurfaceView extends View {
    public enum SKOrientationIndicatorType { CUSTOM_IMAGE }

    public static final float MINIMUM_ZOOM_LEVEL = 1;
    public static final float MAXIMUM_ZOOM_LEVEL = 19;
    private static final double MAX_MERCATOR_LATITUDE = 85.05112878;
    private static final double EARTH_CIRCUMFERENCE_METERS = 2 * Math.PI * 6378137;

    private final float tileSize;
    private final SKMapSettings mapSettings = new SKMapSettings();
    private final LinkedHashMap<Integer, SKAnnotation> annotations = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, SKPolyline> polylines = new LinkedHashMap<>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SKMapSurfaceListener listener;
    private SKRealReachListener realReachListener;
    private SKRealReachSettings realReachSettings;
    private SKBoundingBox realReachBoundingBox;
    private double centerLatitude;
    private double centerLongitude;
    private float zoom = MINIMUM_ZOOM_LEVEL;
    private float bearing;
    private boolean regionChanging;

    public SKMapSurfaceView(Context context) {
        super(context);
        tileSize = 256 * context.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9));
        gestureDetector = new GestureDetector(context, new Gestures());
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestures());
    }

    void setMapSurfaceListener(SKMapSurfaceListener listener) {
        this.listener = listener;
    }

    public SKMapSettings getMapSettings() {
        return mapSettings;
    }

    //-- annotations and overlays

    public void addAnnotation(SKAnnotation annotation, int animation) {
        annotations.remove(annotation.getUniqueID());
        annotations.put(annotation.getUniqueID(), annotation);
        invalidate();
    }

    public boolean deleteAnnotation(int uniqueId) {
        boolean removed = annotations.remove(uniqueId) != null;
        invalidate();
        return removed;
    }

    public boolean updateAnnotation(SKAnnotation annotation) {
        if (!annotations.containsKey(annotation.getUniqueID())) {
            return false;
        }
        annotations.put(annotation.getUniqueID(), annotation);
        invalidate();
        return true;
    }

    public boolean bringToFrontAnnotationWithID(int uniqueId) {
        SKAnnotation annotation = annotations.remove(uniqueId);
        if (annotation == null) {
            return false;
        }
        annotations.put(uniqueId, annotation);
        invalidate();
        return true;
    }

    public void deleteAllAnnotationsAndCustomPOIs() {
        annotations.clear();
        invalidate();
    }

    /** Removes polylines and the reach area. */
    public void clearAllOverlays() {
        polylines.clear();
        clearRealReachDisplay();
    }

    public void addPolyline(SKPolyline polyline) {
        polylines.put(polyline.getIdentifier(), polyline);
        invalidate();
    }

    //-- reach area: a circle of the range around the location

    public void setRealReachListener(SKRealReachListener listener) {
        realReachListener = listener;
    }

    public void displayRealReachWithSettings(SKRealReachSettings settings) {
        realReachSettings = settings;
        SKCoordinate center = settings.getLocation();
        double latitudeDelta = settings.getRange() / 111320.0;
        double longitudeDelta = latitudeDelta / Math.max(0.01, Math.cos(Math.toRadians(center.getLatitude())));
        realReachBoundingBox = new SKBoundingBox(
                new SKCoordinate(center.getLatitude() + latitudeDelta, center.getLongitude() - longitudeDelta),
                new SKCoordinate(center.getLatitude() - latitudeDelta, center.getLongitude() + longitudeDelta));
        invalidate();
        if (realReachListener != null) {
            realReachListener.onRealReachCalculationCompleted(realReachBoundingBox);
        }
    }

    public void clearRealReachDisplay() {
        realReachSettings = null;
        realReachBoundingBox = null;
        invalidate();
    }

    public SKBoundingBox getRealReachBoundingBox() {
        return realReachBoundingBox;
    }

    //-- camera

    public SKCoordinate getMapCenter() {
        return new SKCoordinate(centerLatitude, centerLongitude);
    }

    public SKCoordinateRegion getCurrentMapRegion() {
        return new SKCoordinateRegion(getMapCenter(), zoom);
    }

    public float getZoomLevel() {
        return zoom;
    }

    public void setZoom(float zoomLevel) {
        moveCamera(centerLatitude, centerLongitude, zoomLevel);
    }

    public void setZoomSmooth(float zoomLevel, int durationMs) {
        moveCamera(centerLatitude, centerLongitude, zoomLevel);
    }

    public void animateToLocation(SKCoordinate location, int durationMs) {
        moveCamera(location.getLatitude(), location.getLongitude(), zoom);
    }

    public void animateToBearing(float bearing, boolean animate, int durationMs) {
        this.bearing = bearing;
        invalidate();
        if (listener != null) {
            listener.onRotateMap();
        }
    }

    /** In the rotating heading mode the map turns with the heading. */
    public void reportNewHeading(double heading) {
        if (mapSettings.headingMode == SKMapSettings.SKHeadingMode.ROTATING_MAP) {
            animateToBearing((float) heading, false, 0);
        }
    }

    public void setPositionAsCurrent(SKCoordinate position, float accuracy, boolean animate) {
        SKPositionerManager.getInstance().reportNewGPSPosition(new com.skobbler.ngx.positioner.SKPosition(position));
        invalidate();
    }

    /** Centres the box and picks the largest zoom at which it fits inside the padded view. */
    public void fitBoundingBox(SKBoundingBox box, int paddingX, int paddingY, int unused1, int unused2) {
        double north = Math.max(box.getTopLeft().getLatitude(), box.getBottomRight().getLatitude());
        double south = Math.min(box.getTopLeft().getLatitude(), box.getBottomRight().getLatitude());
        double west = Math.min(box.getTopLeft().getLongitude(), box.getBottomRight().getLongitude());
        double east = Math.max(box.getTopLeft().getLongitude(), box.getBottomRight().getLongitude());
        double spanX = mercatorX(east, 0) - mercatorX(west, 0);
        double spanY = mercatorY(south, 0) - mercatorY(north, 0);
        double availableWidth = Math.max(1, viewWidth() - 2 * paddingX);
        double availableHeight = Math.max(1, viewHeight() - 2 * paddingY);
        double fitZoom = MAXIMUM_ZOOM_LEVEL;
        if (spanX > 0) {
            fitZoom = Math.min(fitZoom, log2(availableWidth / spanX));
        }
        if (spanY > 0) {
            fitZoom = Math.min(fitZoom, log2(availableHeight / spanY));
        }
        double midX = (mercatorX(west, 0) + mercatorX(east, 0)) / 2;
        double midY = (mercatorY(north, 0) + mercatorY(south, 0)) / 2;
        moveCamera(latitudeAt(midY, 0), longitudeAt(midX, 0), (float) fitZoom);
    }

    /**
     * The box seen at the region's centre and zoom over this view's size. It widens as the zoom
     * drops; once the view is larger than the world it spans the whole globe.
     */
    public SKBoundingBox getBoundingBoxForRegion(SKCoordinateRegion region) {
        float regionZoom = region.getZoomLevel();
        double world = worldSize(regionZoom);
        double cx = mercatorX(region.getCenter().getLongitude(), regionZoom);
        double cy = mercatorY(region.getCenter().getLatitude(), regionZoom);
        double halfWidth = viewWidth() / 2.0;
        double halfHeight = viewHeight() / 2.0;
        double west = halfWidth * 2 >= world ? -180 : Math.max(-180, longitudeAt(cx - halfWidth, regionZoom));
        double east = halfWidth * 2 >= world ? 180 : Math.min(180, longitudeAt(cx + halfWidth, regionZoom));
        double north = cy - halfHeight <= 0 ? 90 : latitudeAt(cy - halfHeight, regionZoom);
        double south = cy + halfHeight >= world ? -90 : latitudeAt(cy + halfHeight, regionZoom);
        return new SKBoundingBox(new SKCoordinate(north, west), new SKCoordinate(south, east));
    }

    public SKScreenPoint coordinateToPoint(SKCoordinate coordinate) {
        double x = mercatorX(coordinate.getLongitude(), zoom) - mercatorX(centerLongitude, zoom) + viewWidth() / 2.0;
        double y = mercatorY(coordinate.getLatitude(), zoom) - mercatorY(centerLatitude, zoom) + viewHeight() / 2.0;
        return new SKScreenPoint((float) x, (float) y);
    }

    public SKCoordinate pointToCoordinate(SKScreenPoint point) {
        double world = worldSize(zoom);
        double x = mercatorX(centerLongitude, zoom) + point.getX() - viewWidth() / 2.0;
        double y = Math.max(0, Math.min(world, mercatorY(centerLatitude, zoom) + point.getY() - viewHeight() / 2.0));
        return new SKCoordinate(latitudeAt(y, zoom), wrapLongitude(longitudeAt(x, zoom)));
    }

    private void moveCamera(double latitude, double longitude, float zoomLevel) {
        centerLatitude = Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latitude));
        centerLongitude = wrapLongitude(longitude);
        zoom = Math.max(MINIMUM_ZOOM_LEVEL, Math.min(MAXIMUM_ZOOM_LEVEL, zoomLevel));
        invalidate();
        if (listener == null) {
            return;
        }
        if (regionChanging) {
            listener.onMapRegionChanged(getCurrentMapRegion());
        } else {
            listener.onMapRegionChangeStarted(getCurrentMapRegion());
            listener.onMapRegionChanged(getCurrentMapRegion());
            listener.onMapRegionChangeEnded(getCurrentMapRegion());
        }
    }

    //-- projection helpers

    private double worldSize(float zoomLevel) {
        return tileSize * Math.pow(2, zoomLevel);
    }

    private double mercatorX(double longitude, float zoomLevel) {
        return (longitude + 180) / 360 * worldSize(zoomLevel);
    }

    private double mercatorY(double latitude, float zoomLevel) {
        double lat = Math.toRadians(Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize(zoomLevel);
    }

    private double longitudeAt(double x, float zoomLevel) {
        return x / worldSize(zoomLevel) * 360 - 180;
    }

    private double latitudeAt(double y, float zoomLevel) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize(zoomLevel)))));
    }

    private static double wrapLongitude(double longitude) {
        double wrapped = ((longitude + 180) % 360 + 360) % 360 - 180;
        return wrapped == -180 && longitude > 0 ? 180 : wrapped;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /** Before the first layout the display size stands in for the view size. */
    private int viewWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    private int viewHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    //-- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (SKPolyline polyline : polylines.values()) {
            float[] rgba = polyline.getColor();
            paint.setColor(Color.argb((int) (rgba[3] * 255), (int) (rgba[0] * 255), (int) (rgba[1] * 255), (int) (rgba[2] * 255)));
            paint.setStrokeWidth(Math.max(1, polyline.getLineSize()));
            drawLine(canvas, polyline.getNodes());
        }
        List<SKCoordinate> route = SKRouteManager.getInstance().getCurrentRouteCoordinates();
        if (route != null) {
            paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
            paint.setStrokeWidth(8);
            drawLine(canvas, route);
        }
        paint.setStyle(Paint.Style.FILL);
        if (realReachSettings != null && realReachSettings.getLocation() != null) {
            SKScreenPoint center = coordinateToPoint(realReachSettings.getLocation());
            double metersPerPixel = EARTH_CIRCUMFERENCE_METERS * Math.cos(Math.toRadians(realReachSettings.getLocation().getLatitude())) / worldSize(zoom);
            paint.setColor(Color.argb(0x30, 0x21, 0x96, 0xF3));
            canvas.drawCircle(center.getX(), center.getY(), (float) (realReachSettings.getRange() / metersPerPixel), paint);
        }
        SKCoordinate position = SKPositionerManager.getInstance().getCurrentCoordinate();
        if (mapSettings.currentPositionShown && position != null) {
            SKScreenPoint point = coordinateToPoint(position);
            paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
            canvas.drawCircle(point.getX(), point.getY(), 12, paint);
        }
        for (SKAnnotation annotation : annotations.values()) {
            View view = annotationView(annotation);
            if (view == null) {
                continue;
            }
            RectF bounds = annotationBounds(annotation, view);
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            view.draw(canvas);
            canvas.restore();
        }
    }

    private void drawLine(Canvas canvas, List<SKCoordinate> nodes) {
        Path path = new Path();
        for (int i = 0; i < nodes.size(); i++) {
            SKScreenPoint point = coordinateToPoint(nodes.get(i));
            if (i == 0) {
                path.moveTo(point.getX(), point.getY());
            } else {
                path.lineTo(point.getX(), point.getY());
            }
        }
        canvas.drawPath(path, paint);
    }

    /** The measured view of a shown annotation, or null (no view, or zoomed out below its minimum). */
    private View annotationView(SKAnnotation annotation) {
        SKAnnotationView annotationView = annotation.getAnnotationView();
        if (annotationView == null || annotationView.getView() == null || zoom < annotation.getMininumZoomLevel()) {
            return null;
        }
        View view = annotationView.getView();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    /** The view centred on the coordinate, moved right by the offset's x and up by its y. */
    private RectF annotationBounds(SKAnnotation annotation, View view) {
        SKScreenPoint point = coordinateToPoint(annotation.getLocation());
        SKScreenPoint offset = annotation.getOffset();
        float x = point.getX() + (offset != null ? offset.getX() : 0);
        float y = point.getY() - (offset != null ? offset.getY() : 0);
        float halfWidth = view.getMeasuredWidth() / 2f;
        float halfHeight = view.getMeasuredHeight() / 2f;
        return new RectF(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
    }

    /** The topmost shown annotation whose view (at least 48 dp square) holds the point. */
    private SKAnnotation findAnnotationAt(float x, float y) {
        float minimumHalfSize = 24 * getResources().getDisplayMetrics().density;
        List<SKAnnotation> ordered = new ArrayList<>(annotations.values());
        for (int i = ordered.size() - 1; i >= 0; i--) {
            SKAnnotation annotation = ordered.get(i);
            View view = annotationView(annotation);
            if (view == null) {
                continue;
            }
            RectF bounds = annotationBounds(annotation, view);
            float halfWidth = Math.max(bounds.width() / 2, minimumHalfSize);
            float halfHeight = Math.max(bounds.height() / 2, minimumHalfSize);
            if (Math.abs(x - bounds.centerX()) <= halfWidth && Math.abs(y - bounds.centerY()) <= halfHeight) {
                return annotation;
            }
        }
        return null;
    }

    //-- touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onMapActionUp(new SKScreenPoint(event.getX(), event.getY()));
            if (regionChanging) {
                regionChanging = false;
                listener.onMapRegionChangeEnded(getCurrentMapRegion());
            }
        }
        return true;
    }

    private void startGestureRegionChange() {
        if (!regionChanging && listener != null) {
            regionChanging = true;
            listener.onMapRegionChangeStarted(getCurrentMapRegion());
        }
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (listener != null) {
                listener.onMapActionDown(new SKScreenPoint(e.getX(), e.getY()));
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (listener == null) {
                return true;
            }
            SKAnnotation annotation = findAnnotationAt(e.getX(), e.getY());
            if (annotation != null) {
                listener.onAnnotationSelected(annotation);
            } else {
                listener.onSingleTap(new SKScreenPoint(e.getX(), e.getY()));
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (listener != null) {
                listener.onDoubleTap(new SKScreenPoint(e.getX(), e.getY()));
            }
            moveCamera(centerLatitude, centerLongitude, zoom + 1);
            if (listener != null) {
                listener.onActionZoom();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (listener != null) {
                listener.onLongPress(new SKScreenPoint(e.getX(), e.getY()));
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mapSettings.mapPanningEnabled || scaleDetector.isInProgress()) {
                return false;
            }
            startGestureRegionChange();
            SKCoordinate center = pointToCoordinate(new SKScreenPoint(viewWidth() / 2f + distanceX, viewHeight() / 2f + distanceY));
            moveCamera(center.getLatitude(), center.getLongitude(), zoom);
            if (listener != null) {
                listener.onActionPan();
            }
            return true;
        }
    }

    private class ScaleGestures extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            startGestureRegionChange();
            moveCamera(centerLatitude, centerLongitude, zoom + (float) log2(detector.getScaleFactor()));
            if (listener != null) {
                listener.onActionZoom();
            }
            return true;
        }
    }
}
