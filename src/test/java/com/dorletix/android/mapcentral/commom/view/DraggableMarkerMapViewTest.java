/*
 * Checks that DraggableMarkerMapView turns a long press on a marker into a drag. The marker
 * long-press callback calls startDragging, and the test then expects one onDragged for the move
 * and one onDragEnd on lift. The events list records the listener calls in order, so the final
 * string also proves that onLongPressMap never fired. The marker is placed at the map's centre and
 * drawn once so that its screen position is known before the touch.
 */
package com.dorletix.android.mapcentral.commom.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dorletix.android.mapcentral.R;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.MapViewListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DraggableMarkerMapViewTest {

    /** 长按标注开始拖动：移动回调 onDragged，抬起回调 onDragEnd，焦点是长按的标注 */
    @Test
    public void longPressThenMoveDragsTheMarker() {
        // visible() attaches the activity's window, so the map view set as content gets a real
        // size for drawing and hit-testing.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        final DraggableMarkerMapView mapView = new DraggableMarkerMapView(activity);
        activity.setContentView(mapView);
        final List<String> events = new ArrayList<>();
        mapView.setMapViewListener(new MapViewListener() {
            public void onShowMarker(MapView v, Marker m) { }
            public void onHideMarker(MapView v, Marker m) { }
            public void onTapMarker(MapView v, Marker m) { }
            // This callback is the only link from the long-press gesture to drag mode. Without it,
            // the move would pan the map instead of reporting onDragged.
            public void onLongPressMarker(MapView v, Marker m) {
                ((DraggableMarkerMapView) v).startDragging();
            }
            public void onTapMap(MapView v, ILatLng p) { }
            // Recorded so that a press landing off the marker shows up as an extra entry and fails
            // the final assertion.
            public void onLongPressMap(MapView v, ILatLng p) {
                events.add("longPressMap");
            }
        });
        mapView.setDragEventListener(new DraggableMarkerMapView.DraggableMarkerEventListener() {
            public void onDragged(MapView v, LatLng latLng) {
                events.add("dragged");
            }
            public void onDragEnd(MapView v, LatLng latLng) {
                // Rounding pins only the integer part of the end latitude. Starting from 22.3, a
                // 40-pixel move at zoom 12 must still round to 22.
                events.add("end " + Math.round(latLng.getLatitude()));
            }
        });
        LatLng position = new LatLng(22.3, 114.17);
        Marker marker = new Marker("fav", "note", position);
        marker.setMarker(activity.getResources().getDrawable(R.drawable.ic_map_pin_favourite_normal));
        // Zoom and centre are set before the marker is added, so its position projects to the
        // middle of the view.
        mapView.setZoom(12);
        mapView.setCenter(position);
        mapView.addMarker(marker);
        // Runs the posted work so that the marker is in place before it is counted and drawn.
        ShadowLooper.idleMainLooper();
        assertEquals(1, mapView.getMarkers().size());
        // 标注的屏幕位置在绘制时算出
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));

        // 图钉画在位置点上方（锚点在底边中点），按在图钉中间
        PointF p = mapView.getProjection().toPixels(position, null);
        float x = p.x, y = p.y - 9;
        // All three events share t as their down time, and their event times follow it by 0, 900
        // and 1000 ms.
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the finger down for 2000 ms of looper time lets the long-press timeout fire.
        // That calls onLongPressMarker, which starts the drag and focuses the pressed marker.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertSame(marker, mapView.getMarkerFocus());
        // A 40-pixel diagonal move made while dragging yields exactly one onDragged, then the lift
        // yields onDragEnd at the moved point.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, x + 40, y + 40, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x + 40, y + 40, 0));
        assertEquals("[dragged, end 22]", events.toString());
    }
}
