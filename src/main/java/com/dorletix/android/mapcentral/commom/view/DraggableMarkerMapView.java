/*
 * Extends the Mapbox MapView so a marker can be dragged. The wrapped MapViewListener records the
 * last tapped or long-pressed marker in markerFocus, and startDragging() then turns dragging on.
 * From then on, onTouchEvent converts each touch point to a LatLng, reports moves through
 * onDragged, and ends the drag with onDragEnd on up or cancel. While dragging, every touch is
 * consumed here, so the map itself does not pan. Adding, removing and clearing markers also
 * recompute clustering at once. Focus is only tracked when the listener is set through
 * setMapViewListener, and startDragging has no effect until a marker has been tapped or
 * long-pressed.
 */
package com.dorletix.android.mapcentral.commom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ClusterMarker;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.MapViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 可拖动标注的 MapView：长按标注后调用 startDragging()，之后手指移动回调 onDragged，
 * 抬起回调 onDragEnd，拖动期间地图本身不滚动。
 */
public class DraggableMarkerMapView extends MapView {

    /**
     * Receives drag positions already converted from screen pixels to map coordinates through the
     * current projection.
     */
    public interface DraggableMarkerEventListener {
        void onDragged(MapView mapView, LatLng latLng);

        void onDragEnd(MapView mapView, LatLng latLng);
    }

    /**
     * May be null; dragging still consumes touches then, but nobody is notified.
     */
    private DraggableMarkerEventListener dragEventListener;
    private Marker markerFocus;
    /**
     * True from a successful startDragging until the next ACTION_UP or ACTION_CANCEL; while it is
     * true, onTouchEvent bypasses the map's own handling.
     */
    private boolean dragging;

    public DraggableMarkerMapView(Context context) {
        super(context);
    }

    public DraggableMarkerMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragEventListener(DraggableMarkerEventListener listener) {
        dragEventListener = listener;
    }

    /**
     * 最近一次被点击或长按的标注，clearMarkerFocus() 后为 null
     */
    public Marker getMarkerFocus() {
        return markerFocus;
    }

    @Override
    public void clearMarkerFocus() {
        // Also drops our copy, so a later startDragging does nothing until another marker is
        // tapped or long-pressed.
        markerFocus = null;
        super.clearMarkerFocus();
    }

    /**
     * 地图上的全部标注（副本，遍历时可以删除）
     */
    public List<Marker> getMarkers() {
        // Collects from every itemized overlay, in overlay order and then by item index within
        // each overlay.
        List<Marker> markers = new ArrayList<>();
        for (ItemizedIconOverlay overlay : getItemizedOverlays()) {
            for (int i = 0; i < overlay.size(); i++) {
                markers.add(overlay.getItem(i));
            }
        }
        return markers;
    }

    /**
     * 增删标注后当即重算聚合：Mapbox 只在缩放时重算
     */
    @Override
    public Marker addMarker(Marker marker) {
        super.addMarker(marker);
        recomputeCluster();
        return marker;
    }

    @Override
    public void addMarkers(List<Marker> markers) {
        super.addMarkers(markers);
        recomputeCluster();
    }

    @Override
    public void removeMarker(Marker marker) {
        super.removeMarker(marker);
        recomputeCluster();
    }

    @Override
    public void clear() {
        super.clear();
        recomputeCluster();
    }

    /**
     * Mapbox 到 minimumZoomLevel 为止都画聚合，却只在低于它时重算；略抬一点，让这一级也重算
     */
    @Override
    public void setClusteringEnabled(boolean enabled, ClusterMarker.OnDrawClusterListener listener, float minimumZoomLevel) {
        // Example: for a level of 12, Math.nextUp(12f) is the smallest float above 12, so zoom
        // level 12 itself now lies below the threshold and gets recomputed.
        super.setClusteringEnabled(enabled, listener, Math.nextUp(minimumZoomLevel));
    }

    /**
     * 在长按标注的回调里调用，直到手指抬起
     */
    public void startDragging() {
        // With no focused marker this leaves dragging false, so the call has no effect.
        dragging = markerFocus != null;
    }

    /**
     * 记下点中的标注，再交给原来的监听
     */
    @Override
    public void setMapViewListener(final MapViewListener listener) {
        // The listener must not be null, because every callback forwards to it without a check.
        super.setMapViewListener(new MapViewListener() {
            @Override
            public void onShowMarker(MapView mapView, Marker marker) {
                listener.onShowMarker(mapView, marker);
            }

            @Override
            public void onHideMarker(MapView mapView, Marker marker) {
                listener.onHideMarker(mapView, marker);
            }

            @Override
            public void onTapMarker(MapView mapView, Marker marker) {
                // Set before forwarding, so the caller's callback can already read getMarkerFocus
                // or call startDragging.
                markerFocus = marker;
                listener.onTapMarker(mapView, marker);
            }

            @Override
            public void onLongPressMarker(MapView mapView, Marker marker) {
                markerFocus = marker;
                listener.onLongPressMarker(mapView, marker);
            }

            @Override
            public void onTapMap(MapView mapView, ILatLng iLatLng) {
                listener.onTapMap(mapView, iLatLng);
            }

            @Override
            public void onLongPressMap(MapView mapView, ILatLng iLatLng) {
                listener.onLongPressMap(mapView, iLatLng);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        // Converted for every event, including ACTION_DOWN, although only move, up and cancel are
        // reported.
        ILatLng point = getProjection().fromPixels(event.getX(), event.getY());
        LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            if (dragEventListener != null) {
                dragEventListener.onDragged(this, latLng);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Cleared before the listener is told, so normal map touch handling resumes with the
            // very next event.
            dragging = false;
            if (dragEventListener != null) {
                dragEventListener.onDragEnd(this, latLng);
            }
        }
        // Redraws after each event, so marker changes made by the listener show at once.
        invalidate();
        // Returning true consumes the event, so the map does not scroll during a drag.
        return true;
    }
}
