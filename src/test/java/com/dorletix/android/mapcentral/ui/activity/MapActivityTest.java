/*
 * Robolectric tests that drive MapActivity over a city map saved during setup. Each test opens the
 * screen, waits for the Mapbox markers' background clustering to settle, then taps buttons, pins,
 * tooltips and panels. It checks the drawn markers, clusters, zoom, started intents and the
 * favourites stored through PersonalPoi. The fields controller, activity and mapView are shared
 * state that open() replaces, so open() must run before any helper that reads mapView. Touch
 * helpers send synthetic MotionEvents and then advance the main looper so that long-press and
 * single-tap timers fire; cluster state is read by reflection from the overlay's private fields.
 */
package com.dorletix.android.mapcentral.ui.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.commom.view.DraggableMarkerMapView;
import com.dorletix.android.mapcentral.db.DBThread;
import com.dorletix.android.mapcentral.db.DatabaseHelper;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.entities.LocalMapUtil;
import com.dorletix.android.mapcentral.entities.LocalMapUtilTest;
import com.dorletix.android.mapcentral.entities.PersonalPoi;
import com.dorletix.android.mapcentral.view.RegionView;
import com.github.clans.fab.FloatingActionMenu;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ClusterMarker;
import com.mapbox.mapboxsdk.overlay.ItemizedOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The map screen of the installed bundled city (Hong Kong: regions Island and Kowloon, zooms 13-15). */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * The Robolectric application; its content resolver receives the saved map and its shadow
     * holds the granted or denied permissions.
     */
    private Application app;
    /**
     * After setup this is the row read back from the provider, so tests use the stored values
     * (object id, map dir, MBTiles) rather than the bundled object.
     */
    private CityMap map;
    /**
     * Set by open(); a second open() in the same test replaces it along with activity and mapView,
     * so later helper calls act on the newest screen.
     */
    private ActivityController<MapActivity> controller;
    private MapActivity activity;
    private DraggableMarkerMapView mapView;

    @Before
    public void installTheBundledCity() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestApp.server();
        map = LocalMapUtilTest.bundledCity();
        LocalMapUtil.initAccessFile(app);
        // initAccessFile finishes off the calling thread, so the setup polls until its temp file
        // exists before saving the map.
        TestApp.waitUntil(() -> LocalMapUtil.getlocalTempFile(app).exists());
        map.save(app.getContentResolver());
        // screens left open by earlier tests query the saved list again on the database thread;
        // they finish before the favourites, which close the shared database after each use
        ShadowLooper.idleMainLooper();
        shadowOf(DBThread.getHandler().getLooper()).idle();
        // Reading the map back by object id proves the save stored the row; moveToFirst is false
        // if nothing was inserted.
        Cursor cursor = app.getContentResolver().query(CityMap.buildCityMapUri(map.getObjectId()), CityMap.SQL_COLUMNS, null, null, null);
        assertTrue(cursor.moveToFirst());
        map = new CityMap(cursor);
        cursor.close();
        // Permissions are granted up front so the locate button can use the simulated fix;
        // locateWithoutAFixSaysNoLocation overrides this with a denial.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    @Test
    public void openedMapShowsFirstRegionPinsClustersAndAdsAndItsButtonsWork() throws Exception {
        // The fix is simulated before open() so the screen already has a last known location; its
        // latitude 22.285 is what the locate check at the end of this block compares against.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.285);
        fix.setLongitude(114.165);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        open();
        // first launch: the interstitial (Show_Ad_Divide 3, Show_Ad_Mod 1) and the server's banner
        TestApp.waitUntil(() -> activity.findViewById(R.id.rl_banner).getVisibility() == View.VISIBLE
                && ShadowDialog.getLatestDialog() != null);
        // The interstitial is a dialog whose layout holds iv_inter.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.iv_inter));
        RegionView regions = (RegionView) activity.findViewById(R.id.region_view);
        assertEquals("Island", ((TextView) regions.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_metro).getVisibility());
        // Titles come in mapView.getMarkers() order, so this also pins down the order in which
        // places are added.
        assertEquals("[太平山顶, 九记牛腩, 海港城, 兰桂坊, 半岛酒店, 庙街夜市]", titles());
        // zoom 13: the two pairs of near places are drawn as clusters
        assertEquals("[[九记牛腩, 兰桂坊], [半岛酒店, 海港城], [太平山顶], [庙街夜市]]", clusters());
        FloatingActionMenu menu = (FloatingActionMenu) activity.findViewById(R.id.fab_menu_poi);
        assertNotNull(menu.getMenuButton().getDrawable());
        // shopping at zoom 13: only its pins are drawn, without a zoom first
        menu.getMenuButton().performClick();
        activity.findViewById(R.id.fab_poi_item_shopping).performClick();
        // The filter restarts the cluster task, so the test polls until the new list is in place.
        TestApp.waitUntil(() -> clusters().equals("[[庙街夜市], [海港城]]"));

        View locate = activity.findViewById(R.id.btn_map_locate);
        assertTrue(locate.isEnabled());
        locate.performClick();
        idle();
        // Locating recentres on the fix; 1e-3 degrees leaves room for projection rounding.
        assertEquals(22.285, mapView.getCenter().getLatitude(), 1e-3);
        activity.findViewById(R.id.btn_zoom_in).performClick();
        idle();
        // One zoom-in step from 13 lands exactly on 14.
        assertEquals(14f, mapView.getZoomLevel(), 0);

        menu.getMenuButton().performClick();
        activity.findViewById(R.id.fab_poi_item_food).performClick();
        idle();
        // At zoom 14 the two food places are far enough apart that each forms its own cluster.
        assertEquals("[九记牛腩, 庙街夜市]", titles());
        TestApp.waitUntil(() -> clusters().equals("[[九记牛腩], [庙街夜市]]"));
        // a finger on the zoom-out button, where the banner lies too
        View zoomOut = activity.findViewById(R.id.btn_zoom_out);
        int[] at = new int[2];
        zoomOut.getLocationInWindow(at);
        // The tap goes to the decor view in window coordinates at the button's centre, so whatever
        // lies on top there gets it; zoom going back from 14 to 13 and no started activity show
        // that the button, not the banner, took it.
        tapView(activity.getWindow().getDecorView(), at[0] + zoomOut.getWidth() / 2f, at[1] + zoomOut.getHeight() / 2f);
        idle();
        assertEquals(13f, mapView.getZoomLevel(), 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A click on the current region then on the second one switches regions; the looper is
        // idled between clicks so each animation finishes.
        regions.getChildAt(0).performClick();
        idle();
        regions.getChildAt(1).performClick();
        idle();
        assertEquals("Kowloon", ((TextView) regions.getChildAt(0)).getText().toString());
        // The switch is checked both in the region bar, whose first child now reads Kowloon, and
        // in the name of the tile source the map draws.
        assertEquals("Kowloon", mapView.getTileProvider().getTileSource().getName());

        activity.findViewById(R.id.iv_close_banner).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_banner).getVisibility());
    }

    @Test
    public void locateWithoutAFixSaysNoLocation() throws Exception {
        // Permissions are denied before launch so the screen asks for them; after the grant,
        // pause().resume() runs the resume path again with the new permission.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        open();
        // RxPermissions asked the system; the user grants
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        controller.pause().resume();
        activity.findViewById(R.id.btn_map_locate).performClick();
        // With permission but no simulated fix, locate only shows the no_location toast.
        assertEquals(app.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void placeTooltipOpensItsDetailsWithPicturesAndRowActions() throws Exception {
        open();
        // a place without info: no details arrow, and a tap on its tooltip opens nothing
        View tooltip = tooltip("庙街夜市");
        assertEquals(View.GONE, tooltip.findViewById(R.id.image_accessory).getVisibility());
        // (5, 5) is in the tooltip view's own coordinates, just inside its top-left corner.
        tapView(tooltip, 5, 5);
        assertNull(shadowOf(activity).getNextStartedActivity());

        tooltip = tooltip("太平山顶");
        assertEquals("The Peak", ((TextView) tooltip.findViewById(R.id.text_description)).getText().toString());
        tapView(tooltip, 5, 5);
        // The details screen is built from the intent the tooltip tap started, as the system would
        // launch it.
        PoiInfoActivity info = Robolectric.buildActivity(PoiInfoActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().visible().get();
        RecyclerView rows = (RecyclerView) info.findViewById(R.id.recycler_view);
        ViewPager pictures = (ViewPager) rows.getChildAt(0).findViewById(R.id.view_pager);
        assertEquals(2, pictures.getAdapter().getCount());
        ImageView picture = (ImageView) pictures.getChildAt(0);
        TestApp.waitUntil(() -> picture.getDrawable() != null);
        ViewGroup indicator = (ViewGroup) rows.getChildAt(0).findViewById(R.id.indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // The page indicator has one child per picture, two here.
        assertEquals(2, indicator.getChildCount());
        assertEquals(9, rows.getChildCount());
        List<String> actions = new ArrayList<>();
        // Row 0 holds the pictures, so the loop starts at 1; rows whose click starts nothing are
        // skipped, leaving only the dial and web actions.
        for (int i = 1; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).performClick();
            Intent action = shadowOf(info).getNextStartedActivity();
            if (action != null) {
                actions.add(action.getAction() + " " + action.getData());
            }
        }
        assertEquals("[" + Intent.ACTION_DIAL + " tel:+852 2849 7654, "
                + Intent.ACTION_VIEW + " http://www.thepeak.com.hk]", actions.toString());
    }

    @Test
    public void longPressOnTheMapSavesANamedFavouriteAndRefusesNoName() throws Exception {
        open();
        LatLng pressed = mapView.getCenter();
        // A 1500 ms press at the map centre with no move is a long press, which starts the
        // favourite form for a result.
        touch(mapView.getWidth() / 2f, mapView.getHeight() / 2f, 1500, 0);
        ShadowActivity.IntentForResult form = shadowOf(activity).getNextStartedActivityForResult();
        FavoriteMarkerActivity favorite = Robolectric.buildActivity(FavoriteMarkerActivity.class, form.intent).setup().get();
        favorite.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.error_empty_poi_name), ShadowToast.getTextOfLatestToast());
        // An empty name gives a toast and the form stays open.
        assertFalse(favorite.isFinishing());

        ((TextView) favorite.findViewById(R.id.input_name)).setText("Hotel J9");
        favorite.findViewById(R.id.btn_save).performClick();
        // Saving ends asynchronously, so the test waits until the form finishes.
        TestApp.waitUntil(favorite::isFinishing);
        PersonalPoi saved = PersonalPoi.query(map.getObjectId()).get(0);
        assertEquals("Hotel J9", saved.name);
        // The favourite is stored at the pressed point, within 1e-3 degrees.
        assertEquals(pressed.getLatitude(), saved.latitude, 1e-3);
        assertEquals(pressed.getLongitude(), saved.longitude, 1e-3);
        // The form's result is passed to the map by hand with receiveResult, since each activity
        // here is built on its own.
        shadowOf(activity).receiveResult(form.intent, shadowOf(favorite).getResultCode(), shadowOf(favorite).getResultIntent());
        assertTrue(titles(), titles().contains("Hotel J9"));
        TestApp.waitUntil(() -> clusters().contains("Hotel J9"));
    }

    /** 收藏写不进数据库（如存储已满）：保存和删除的进度框都关掉并提示，表单留着 */
    @Test
    public void favouriteThatCannotBeWrittenClosesTheProgressAndSaysSo() throws Exception {
        // One favourite is saved first, then the trigger makes every INSERT into the favourites
        // table fail with the given message.
        saveFavourite("Spot J16", 22.29, 114.14);
        PersonalPoi poi = PersonalPoi.query(map.getObjectId()).get(0);
        DatabaseHelper.getInstance().getWritableDatabase().execSQL("CREATE TRIGGER refuse BEFORE INSERT ON "
                + PersonalPoi.TABLE + " BEGIN SELECT RAISE(FAIL, 'database or disk is full'); END");
        // The form edits the saved favourite on the map's first MBTiles layer.
        FavoriteMarkerActivity form = Robolectric.buildActivity(FavoriteMarkerActivity.class,
                FavoriteMarkerActivity.makeIntent(app, poi, map.getMbTiles().get(0))).setup().get();
        form.findViewById(R.id.btn_save).performClick();
        // The progress dialog closing marks the end of the failed save; the toast is checked only
        // after that.
        TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.error_save_poi), ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.btn_delete).performClick();
        TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.error_delete_poi), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void favouritePinCanBeDraggedEditedAndDeleted() throws Exception {
        // The two favourites lie about 0.003 degrees apart in each direction, so they cluster
        // together at zoom 13.
        saveFavourite("Spot J9", 22.29, 114.14);
        saveFavourite("Corner J9", 22.293, 114.137);
        open();
        // The Marker object is taken before zooming and used throughout, so the test relies on the
        // same instance surviving the zoom changes.
        Marker pin = marker("Spot J9");
        // zoom 15 shows each pin alone; the user moves the map to it
        activity.findViewById(R.id.btn_zoom_in).performClick();
        idle();
        activity.findViewById(R.id.btn_zoom_in).performClick();
        idle();
        mapView.setCenter(pin.getPoint());

        PointF p = pin(pin);
        // A 2000 ms hold followed by a 40 px move in x and y drags the pin.
        touch(p.x, p.y, 2000, 40);
        // the new place is written on the database thread
        shadowOf(DBThread.getHandler().getLooper()).idle();
        // The pin has left its old spot (more than 1e-4 degrees away) and the database holds its
        // new latitude to 1e-9.
        assertNotEquals(22.29, pin.getPoint().getLatitude(), 1e-4);
        assertEquals(pin.getPoint().getLatitude(), PersonalPoi.query(map.getObjectId()).get(0).latitude, 1e-9);

        FavoriteMarkerActivity form = editForm(pin);
        ((TextView) form.findViewById(R.id.input_name)).setText("Spot J9 renamed");
        form.findViewById(R.id.btn_save).performClick();
        // The result must reach the map before the pin shows the new name.
        finishInto(form);
        assertEquals("Spot J9 renamed", pin.getTitle());
        assertEquals("Spot J9 renamed", PersonalPoi.query(map.getObjectId()).get(0).name);

        form = editForm(pin);
        form.findViewById(R.id.btn_delete).performClick();
        finishInto(form);
        assertFalse(titles().contains("Spot J9"));
        // Only Corner J9 remains after the delete.
        assertEquals(1, PersonalPoi.query(map.getObjectId()).size());

        // the other one is deleted from its panel, and stays gone in the favourites and in all
        pin = marker("Corner J9");
        mapView.setCenter(pin.getPoint());
        PointF c = pin(pin);
        // A 50 ms tap on the pin opens its panel rather than a tooltip.
        touch(c.x, c.y, 50, 0);
        assertEquals("Corner J9", ((TextView) activity.findViewById(R.id.text_name)).getText().toString());
        activity.findViewById(R.id.btn_delete).performClick();
        TestApp.waitUntil(() -> !titles().contains("Corner J9"));
        assertTrue(PersonalPoi.query(map.getObjectId()).isEmpty());
        FloatingActionMenu menu = (FloatingActionMenu) activity.findViewById(R.id.fab_menu_poi);
        menu.getMenuButton().performClick();
        activity.findViewById(R.id.fab_poi_item_favourite).performClick();
        idle();
        // With the favourite filter on and no favourites left, no pins are drawn.
        assertEquals("[]", titles());
        // Two presses of the menu button bring back the full set of places; the check is that a
        // bundled place is present and the deleted favourite is not.
        menu.getMenuButton().performClick();
        menu.getMenuButton().performClick();
        idle();
        assertTrue(titles(), titles().contains("太平山顶") && !titles().contains("Corner J9"));
    }

    @Test
    public void metroButtonOpensTheMetroPdfAndIsHiddenWithoutOne() throws Exception {
        open();
        activity.findViewById(R.id.btn_metro).performClick();
        PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // In this test setup pdf_view is a TextView holding the file name and page count.
        assertEquals("metro.pdf\n1 page", ((TextView) pdf.findViewById(R.id.pdf_view)).getText().toString());

        // With metro.pdf gone from the map dir, a fresh screen hides the metro button.
        assertTrue(new File(map.getMapDir(), "metro.pdf").delete());
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_metro).getVisibility());
    }

    /**
     * Saves a favourite tied to the current map; callers do this before open() so the screen loads
     * it with the other pins.
     */
    private void saveFavourite(String name, double latitude, double longitude) {
        PersonalPoi poi = new PersonalPoi();
        poi.name = name;
        poi.latitude = latitude;
        poi.longitude = longitude;
        poi.cityMapId = map.getObjectId();
        poi.update();
    }

    /** Opens the map and waits for its pins' clusters (worked out in the background) at the zoom of its
     *  first layout: each zoom change starts a new cluster task, and the list of the last one is drawn. */
    private void open() throws Exception {
        // visible() attaches and lays out the window, which gives the views the sizes and
        // positions that the touch helpers compute from.
        controller = Robolectric.buildActivity(MapActivity.class, MapActivity.makeIntent(app, map)).setup().visible();
        activity = controller.get();
        mapView = (DraggableMarkerMapView) activity.findViewById(R.id.map_view);
        // Both conditions are needed: a non-empty list alone could be left over from an earlier
        // task while a newer one is still running.
        TestApp.waitUntil(() -> !clusters().equals("[]") && clusterTask().getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Lets animations and delayed posts run. */
    private static void idle() {
        // Advances the looper clock by 1000 ms, running every post due in that time.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    /**
     * The marker titles in mapView.getMarkers() order, as a List.toString string.
     */
    private String titles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : mapView.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles.toString();
    }

    private Marker marker(String title) {
        for (Marker marker : mapView.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        // The failure message lists the titles that are present, to show what was drawn instead.
        throw new AssertionError(title + " not in " + titles());
    }

    /** The clusters the markers' overlay draws up to zoom 14, by their places' titles (Mapbox keeps
     *  them in a private list). */
    @SuppressWarnings("unchecked")
    private String clusters() throws Exception {
        Field field = ItemizedOverlay.class.getDeclaredField("mInternalClusterList");
        field.setAccessible(true);
        List<String> clusters = new ArrayList<>();
        for (ClusterMarker cluster : (List<ClusterMarker>) field.get(mapView.getItemizedOverlays().get(0))) {
            List<String> titles = new ArrayList<>();
            for (Marker marker : cluster.getMarkersReadOnly()) {
                titles.add(marker.getTitle());
            }
            Collections.sort(titles);
            clusters.add(titles.toString());
        }
        Collections.sort(clusters);
        return clusters.toString();
    }

    /** The markers' overlay's latest cluster task (Mapbox keeps it in a private field). */
    private AsyncTask<?, ?, ?> clusterTask() throws Exception {
        Field field = ItemizedOverlay.class.getDeclaredField("mCalculateClusterTask");
        field.setAccessible(true);
        return (AsyncTask<?, ?, ?>) field.get(mapView.getItemizedOverlays().get(0));
    }

    /** Where the marker's pin is on the map view: drawn above its point, bottom in the middle. */
    private PointF pin(Marker marker) {
        // marker positions are worked out when the map draws
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        // toPixels gives the screen position of the marker's point.
        PointF point = mapView.getProjection().toPixels(marker.getPoint(), null);
        // The point is moved up by half the icon height to reach the middle of the pin, so a 48 px
        // icon moves the touch 24 px up.
        point.offset(0, -marker.getMarker(0).getIntrinsicHeight() / 2f);
        return point;
    }

    /** A finger down on the map at (x, y), held holdMs, moved by d in x and y if d isn't 0 (a first move
     *  where it is, as a finger makes one), then lifted. */
    private void touch(float x, float y, long holdMs, float d) {
        // All events share the down time t and end at t + holdMs, as one gesture.
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper by the hold time lets the long-press timer fire while the finger is
        // still down.
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        if (d != 0) {
            // The first move stays at the down point, as a real finger's does, before moving by d.
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_MOVE, x, y, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_MOVE, x + d, y + d, 0));
        }
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x + d, y + d, 0));
        // a single tap is confirmed once the double-tap time has passed
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private View tooltip(String title) {
        PointF p = pin(marker(title));
        touch(p.x, p.y, 50, 0);
        assertEquals(title, ((TextView) mapView.getCurrentTooltip().getView().findViewById(R.id.text_title)).getText().toString());
        return mapView.getCurrentTooltip().getView();
    }

    /**
     * Sends a down and, 50 ms later, an up at (x, y) in the view's own coordinates; it does not
     * advance the looper, so callers idle when they need posted work to run.
     */
    private static void tapView(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the favourite's pin, and the edit button of the panel that shows it. */
    private FavoriteMarkerActivity editForm(Marker pin) {
        PointF p = pin(pin);
        touch(p.x, p.y, 50, 0);
        // The panel names the tapped favourite.
        assertEquals(pin.getTitle(), ((TextView) activity.findViewById(R.id.text_name)).getText().toString());
        // and no Mapbox bubble (a view added to the map) beside the panel
        assertEquals(0, mapView.getChildCount());
        activity.findViewById(R.id.btn_edit).performClick();
        // peek leaves the request in place, so finishInto can take the same request and deliver
        // its result.
        return Robolectric.buildActivity(FavoriteMarkerActivity.class,
                shadowOf(activity).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Waits for the form to close and hands its result back to the map, as the system does. */
    private void finishInto(final FavoriteMarkerActivity form) throws Exception {
        TestApp.waitUntil(form::isFinishing);
        // Takes the request that editForm only peeked, so the result goes to the matching intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }
}
