/*
 * Inflates the app's layouts in an AppCompat activity and checks each id that findViewById looks
 * up against the class listed for it in VIEWS. The same test also runs three view binders and a
 * view holder over their layouts, shows the loading dialog, inflates a menu, formats strings, pins
 * styleable indexes and decodes bitmaps. The second test drags the floating window of
 * activity_main and checks that a later layout pass leaves it where the drag put it.
 */
package com.dorletix.android.mapcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorletix.android.mapcentral.adapter.MapListAdapter;
import com.dorletix.android.mapcentral.ui.activity.MapActivity;
import com.dorletix.android.mapcentral.ui.activity.MapActivity$$ViewBinder;
import com.dorletix.android.mapcentral.ui.activity.PDFActivity;
import com.dorletix.android.mapcentral.ui.activity.PDFActivity$$ViewBinder;
import com.dorletix.android.mapcentral.ui.fragment.MapListFragment;
import com.dorletix.android.mapcentral.ui.fragment.MapListFragment$$ViewBinder;
import com.dorletix.android.mapcentral.view.DraggableImageView;
import com.dorletix.android.mapcentral.view.EmptyView;
import com.dorletix.android.mapcentral.view.LoadingDialog;
import com.dorletix.android.mapcentral.view.MyCoordinatorLayout;
import com.dorletix.android.mapcentral.view.PageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import butterknife.ButterKnife;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 布局在应用主题下能加载，代码查找的每个 view 都在且类型对得上；格式化字符串和位图资源可用。
 * activity_map、activity_pdf、fragment_map_list 经各自的 $$ViewBinder 绑定，item_map_list 经
 * MapListAdapter.ViewHolder。
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Each row is a layout id followed by pairs of view id and expected class; the loop reads
     * row[0] as the layout and walks the pairs two at a time.
     */
    private static final Object[][] VIEWS = {
            {R.layout.activity_logo, R.id.logoImage, ImageView.class, R.id.tv_splash_skip, TextView.class},
            {R.layout.activity_main, R.id.layout_root, MyCoordinatorLayout.class, R.id.toolbar, Toolbar.class,
                    R.id.tab_layout, TabLayout.class, R.id.view_pager, ViewPager.class,
                    R.id.text_toolbar, AppCompatTextView.class, R.id.image_toolbar, AppCompatImageView.class,
                    R.id.image_avatar, CircleImageView.class, R.id.float_win, DraggableImageView.class},
            {R.layout.activity_login, R.id.toolbar, Toolbar.class, R.id.scroll_view, NestedScrollView.class,
                    R.id.container, FrameLayout.class},
            {R.layout.fragment_login, R.id.input_username, EditText.class, R.id.image_delete_name, ImageView.class,
                    R.id.input_password, EditText.class, R.id.image_delete_password, ImageView.class,
                    R.id.forget_password, TextView.class, R.id.btn_submit, Button.class,
                    R.id.weibo_login, LinearLayout.class, R.id.action_register, TextView.class},
            {R.layout.fragment_register, R.id.input_username, EditText.class, R.id.input_password, EditText.class,
                    R.id.input_mobile, EditText.class, R.id.input_vcode, EditText.class,
                    R.id.text_protocol, TextView.class, R.id.btn_submit, Button.class, R.id.btn_login, TextView.class,
                    R.id.text_get_vcode, TextView.class, R.id.prompt, LinearLayout.class,
                    R.id.image_delete_name, ImageView.class, R.id.image_delete_password, ImageView.class,
                    R.id.image_delete_mobile, ImageView.class},
            {R.layout.activity_forget_password, R.id.toolbar, Toolbar.class,
                    R.id.input_mobile, AppCompatEditText.class, R.id.image_delete_mobile, ImageView.class,
                    R.id.input_vcode, AppCompatEditText.class, R.id.image_delete_vcode, ImageView.class,
                    R.id.text_get_vcode, AppCompatTextView.class,
                    R.id.input_password_new, AppCompatEditText.class, R.id.image_delete_password_new, ImageView.class,
                    R.id.input_password_confirm, AppCompatEditText.class,
                    R.id.image_delete_password_confirm, ImageView.class,
                    R.id.layout_new_password, LinearLayout.class, R.id.text, LinearLayout.class,
                    R.id.btn_submit, Button.class},
            {R.layout.activity_personal_info, R.id.toolbar, Toolbar.class, R.id.name, AppCompatTextView.class,
                    R.id.image_avatar, CircleImageView.class, R.id.logout, AppCompatButton.class},
            {R.layout.activity_search, R.id.toolbar, Toolbar.class, R.id.input_query, AppCompatEditText.class,
                    R.id.btn_clear, AppCompatImageView.class, R.id.layout_root, CoordinatorLayout.class,
                    R.id.container, FrameLayout.class},
            {R.layout.fragment_search_result, R.id.recycler_view, RecyclerView.class,
                    R.id.progress_bar, ContentLoadingProgressBar.class},
            {R.layout.activity_add_suggest_city, R.id.layout_root, CoordinatorLayout.class,
                    R.id.text_title, AppCompatTextView.class, R.id.text_content, AppCompatTextView.class,
                    R.id.input_name, AppCompatEditText.class, R.id.button, AppCompatButton.class,
                    R.id.toolbar, Toolbar.class},
            {R.layout.activity_marker, R.id.toolbar, Toolbar.class, R.id.input_name, AppCompatEditText.class,
                    R.id.map_view, com.mapbox.mapboxsdk.views.MapView.class, R.id.input_note, AppCompatEditText.class,
                    R.id.btn_save, AppCompatButton.class, R.id.btn_delete, AppCompatButton.class},
            {R.layout.activity_poi_info, R.id.toolbar, Toolbar.class, R.id.recycler_view, RecyclerView.class},
            {R.layout.item_poi_info_text, R.id.image, AppCompatImageView.class, R.id.text, AppCompatTextView.class},
            {R.layout.view_tooltip, R.id.text_title, AppCompatTextView.class,
                    R.id.text_description, AppCompatTextView.class, R.id.image_accessory, AppCompatImageView.class},
            {R.layout.activity_msg_dialog, R.id.dialog_title, TextView.class, R.id.dialog_content, TextView.class,
                    R.id.singleSchemaContainer, View.class, R.id.schema_cancel, View.class,
                    R.id.schema_confirm, TextView.class, R.id.doubleSchemaContainer, View.class,
                    R.id.all_cancel, View.class, R.id.first_schema, TextView.class, R.id.second_schema, TextView.class},
            {R.layout.activity_map_info_web, R.id.mapinfo_web, WebView.class},
            {R.layout.item_poi_info_images, R.id.view_pager, ViewPager.class, R.id.indicator, PageIndicator.class},
    };

    @Test
    public void layoutsHoldTheViewsTheCodeFinds() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // 清单里的应用主题
        TypedValue primary = new TypedValue();
        // Resolving colorPrimary through the theme and comparing it with the color resource shows
        // the activity runs under the app's theme, which the AppCompat views below need.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(activity.getResources().getColor(R.color.colorPrimary), primary.data);

        FrameLayout parent = new FrameLayout(activity);
        for (Object[] row : VIEWS) {
            // Inflated against the parent for its layout params but not attached (false), so one
            // parent serves every row.
            View root = activity.getLayoutInflater().inflate((Integer) row[0], parent, false);
            for (int i = 1; i < row.length; i += 2) {
                View view = root.findViewById((Integer) row[i]);
                // The failure message names the layout and the id, for example
                // activity_main/float_win.
                String name = activity.getResources().getResourceEntryName((Integer) row[0]) + "/"
                        + activity.getResources().getResourceEntryName((Integer) row[i]);
                // isInstance is false for null, so an id missing from the layout fails here as
                // well as a wrong class does.
                assertTrue(name, ((Class<?>) row[i + 1]).isInstance(view));
            }
        }
        // Without a parent, inflate returns the layout's root itself, which has to be an
        // AppCompatImageView.
        assertTrue(activity.getLayoutInflater().inflate(R.layout.item_image, null) instanceof AppCompatImageView);
        // EmptyView's retry button has to come out as an AppCompatButton.
        assertTrue(new EmptyView(activity).getButton() instanceof AppCompatButton);
        // 绑定器找不到 id 或类型不对时抛异常
        new MapActivity$$ViewBinder<MapActivity>().bind(ButterKnife.Finder.VIEW, new MapActivity(),
                activity.getLayoutInflater().inflate(R.layout.activity_map, parent, false));
        new PDFActivity$$ViewBinder<PDFActivity>().bind(ButterKnife.Finder.VIEW, new PDFActivity(),
                activity.getLayoutInflater().inflate(R.layout.activity_pdf, parent, false));
        new MapListFragment$$ViewBinder<MapListFragment>().bind(ButterKnife.Finder.VIEW, new MapListFragment(),
                activity.getLayoutInflater().inflate(R.layout.fragment_map_list, parent, false));
        new MapListAdapter.ViewHolder(activity.getLayoutInflater().inflate(R.layout.item_map_list, parent, false));
        LoadingDialog.INSTANCE.show(activity);
        // LoadingDialog.INSTANCE is one shared object, so it is dismissed right after the check.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        LoadingDialog.INSTANCE.dismiss();

        PopupMenu menu = new PopupMenu(activity, parent);
        menu.inflate(R.menu.menu_fragment_map_list);
        // The map list menu has to contain the action_search item.
        assertNotNull(menu.getMenu().findItem(R.id.action_search));

        // map_size puts its argument before " MB": "12" gives "12 MB".
        assertEquals("12 MB", activity.getString(R.string.map_size, "12"));
        // Only containment is checked for these two, so the wording around the number or the city
        // name may change.
        assertTrue(activity.getString(R.string.download_progress, 40).contains("40"));
        assertTrue(activity.getString(R.string.notification_content_download_error, "东京").contains("东京"));
        // ProgressButton 与 MyTextView 按下标读取属性
        assertEquals(1, R.styleable.ProgressButton_pb_progressColor);
        assertEquals(2, R.styleable.ProgressButton_pb_trackColor);
        assertEquals(4, R.styleable.ProgressButton_pb_padding);
        assertEquals(0, R.styleable.MyTextView_iconSize);
        assertEquals(4, R.styleable.MyTextView_iconRight);
        // decodeResource returns null for a resource it can't decode as a bitmap, so each id has
        // to be a real bitmap and not only a drawable.
        for (int id : new int[]{R.drawable.ic_map_pin_me, R.drawable.ic_map_pin_combine, R.mipmap.ic_launcher}) {
            assertNotNull(BitmapFactory.decodeResource(activity.getResources(), id));
        }
    }

    @Test
    public void draggedFloatWindowStaysAfterRelayout() {
        // visible() attaches the window, so layout passes really run on the content.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().visible().get();
        activity.setContentView(R.layout.activity_main);
        DraggableImageView floatWin = (DraggableImageView) activity.findViewById(R.id.float_win);
        floatWin.setImageResource(R.mipmap.ic_launcher);
        // The first layout places the window; its left and top are the baseline for the checks.
        ShadowLooper.idleMainLooper();
        int left = floatWin.getLeft();
        int top = floatWin.getTop();

        // All three events share one time, so the gesture takes 0 ms.
        long t = SystemClock.uptimeMillis();
        floatWin.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
        // The finger moves from (300,400) to (240,300): 60 px left and 100 px up.
        floatWin.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 240, 300, 0));
        floatWin.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 240, 300, 0));
        // The window has already moved during the drag itself, before any new layout.
        assertNotEquals(left, floatWin.getLeft());

        // Requests a new layout pass of the whole screen, starting from the root.
        activity.findViewById(R.id.layout_root).requestLayout();
        ShadowLooper.idleMainLooper();
        // After the pass the window is still 60 px left of and 100 px above where it began, the
        // same offsets as the drag.
        assertEquals(left - 60, floatWin.getLeft());
        assertEquals(top - 100, floatWin.getTop());
    }
}
