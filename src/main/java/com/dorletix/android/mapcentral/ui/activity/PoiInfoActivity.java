/*
 * Shows the details of one place on a city map as a vertical list. makeIntent packs the CityMap
 * and CityPlace into the launching intent, and onCreate reads them back, sets the map name as
 * title and collects which info keys the place's JSON contains. InfoAdapter then draws an optional
 * first row with a swipeable pager of the place's images, followed by one icon-and-text row per
 * collected key; phone and website rows open the dialer or a browser when tapped. Image files are
 * resolved through the CityMap, and page visits are reported to MobclickAgent.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.entities.CityPlace;
import com.dorletix.android.mapcentral.view.PageIndicator;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PoiInfoActivity extends BaseActivity {

    private static final String TAG = PoiInfoActivity.class.getSimpleName();

    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;

    private CityMap cityMap;
    private CityPlace cityPlace;
    /**
     * Keys of the place's info JSON that are present, in fixed display order; filled by
     * buildInfoList before the adapter is created.
     */
    private List<String> infoItems;

    /**
     * The extra keys written here must match the ones onCreate reads back with getParcelableExtra.
     */
    public static Intent makeIntent(@NonNull Context packageContext,
                                    @NonNull CityMap cityMap,
                                    @NonNull CityPlace cityPlace) {
        Intent intent = new Intent(packageContext, PoiInfoActivity.class);
        intent.putExtra("city_map", cityMap);
        intent.putExtra("city_place", cityPlace);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_info);
        ButterKnife.bind(this);

        // An intent lacking these extras leaves both fields null, and the getNameCn call below
        // then throws.
        cityMap = getIntent().getParcelableExtra("city_map");
        cityPlace = getIntent().getParcelableExtra("city_place");

        setSupportActionBar(mToolbar);
        setTitle(cityMap.getNameCn());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must run before the adapter is attached, because getItemCount and onBindViewHolder read
        // infoItems.
        buildInfoList();

        InfoAdapter infoAdapter = new InfoAdapter();
        mRecyclerView.setAdapter(infoAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getString(R.string.page_name_poi_info));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.page_name_poi_info));
    }

    /**
     * The order of these checks is the order of the text rows; keys absent from the JSON get no
     * row, so an object with none of them yields an empty list.
     */
    private void buildInfoList() {
        infoItems = new ArrayList<>();
        JSONObject jo = cityPlace.getInfoObject();
        if (jo.has("description")) infoItems.add("description");
        if (jo.has("address")) infoItems.add("address");
        if (jo.has("traffic")) infoItems.add("traffic");
        if (jo.has("openTime")) infoItems.add("openTime");
        if (jo.has("phoneNumber")) infoItems.add("phoneNumber");
        if (jo.has("ticketInfo")) infoItems.add("ticketInfo");
        if (jo.has("website")) infoItems.add("website");
        if (jo.has("tips")) infoItems.add("tips");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the image row's pager and its page indicator.
     */
    class ImagesHolder extends RecyclerView.ViewHolder {

        PageIndicator indicator;
        ViewPager viewPager;

        public ImagesHolder(View itemView) {
            super(itemView);
            viewPager = (ViewPager) itemView.findViewById(R.id.view_pager);
            indicator = (PageIndicator) itemView.findViewById(R.id.indicator);
        }
    }

    /**
     * Holds the icon and text views of one info row.
     */
    class TextItemHolder extends RecyclerView.ViewHolder {

        AppCompatImageView icon;
        AppCompatTextView text;

        public TextItemHolder(View itemView) {
            super(itemView);
            icon = (AppCompatImageView) itemView.findViewById(R.id.image);
            text = (AppCompatTextView) itemView.findViewById(R.id.text);
        }
    }

    /**
     * One page per entry in cityPlace.images, each loaded from the file the CityMap resolves for
     * its fileName.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return cityPlace.images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key object, so identity
            // comparison is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            // Inflated without a parent and then added to the container explicitly, so destroyItem
            // can remove the same view.
            AppCompatImageView imageView = (AppCompatImageView) inflater.inflate(R.layout.item_image, null);
            File imgFile = cityMap.getImageFile(cityPlace.images.get(position).fileName);
            Glide.with(imageView.getContext())
                    .load(imgFile)
                    .asBitmap()
                    .into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Uses view type 1000 for the image row and 1001 for text rows; getItemViewType only ever
     * returns these two.
     */
    class InfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder holder = null;

            // The pager and indicator are set up here once, since onBindViewHolder does nothing
            // for an image holder; the indicator shows only when there are two or more images.
            if (viewType == 1000) {
                View view = inflater.inflate(R.layout.item_poi_info_images, parent, false);
                ImagesHolder imagesHolder = new ImagesHolder(view);
                holder = imagesHolder;
                ImagePagerAdapter adapter = new ImagePagerAdapter();
                imagesHolder.viewPager.setAdapter(adapter);
                imagesHolder.indicator.setViewPager(imagesHolder.viewPager);
                if (adapter.getCount() > 1) {
                    imagesHolder.indicator.setVisibility(View.VISIBLE);
                } else {
                    imagesHolder.indicator.setVisibility(View.GONE);
                }
            } else if (viewType == 1001) {
                View view = inflater.inflate(R.layout.item_poi_info_text, parent, false);
                holder = new TextItemHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ImagesHolder) {

            } else if (holder instanceof TextItemHolder) {
                // Skips the image row when present: with images, position 1 reads infoItems index
                // 0; without, position 0 reads index 0.
                int pos = position - (hasImages() ? 1 : 0);
                String infoType = infoItems.get(pos);
                final String info = cityPlace.getInfoObject().optString(infoType);
                TextItemHolder tih = (TextItemHolder) holder;
                tih.text.setText(info);

                // Holders are recycled, so a row that was once a phone or website row would
                // otherwise stay clickable and still fire its old listener.
                tih.itemView.setClickable(false);

                if (infoType.equals("description")) {
                    tih.icon.setImageResource(R.drawable.ic_map_poi_detail_item_icon_description);
                } else if (infoType.equals("address")) {
                    tih.icon.setImageResource(R.drawable.ic_map_poi_detail_item_icon_address);
                } else if (infoType.equals("openTime")) {
                    tih.icon.setImageResource(R.drawable.ic_map_poi_detail_item_icon_open_time);
                } else if (infoType.equals("phoneNumber")) {
                    tih.icon.setImageResource(R.drawable.ic_map_poi_detail_item_icon_phone);
                    tih.itemView.setClickable(true);
                    tih.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DIAL only fills in the dialer with the number, and the catch
                            // keeps a device with no app for the intent from crashing.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + info));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (infoType.equals("ticketInfo")) {
                    tih.icon.setImageResource(R.drawable.ic_map_poi_detail_item_icon_ticket_info);
                } else if (infoType.equals("tips")) {
                    tih.icon.setImageResource(R.drawable.ic_map_poi_detail_item_icon_tips);
                } else if (infoType.equals("traffic")) {
                    tih.icon.setImageResource(R.drawable.ic_map_poi_detail_item_icon_arrive_method);
                } else if (infoType.equals("website")) {
                    tih.icon.setImageResource(R.drawable.ic_map_poi_detail_item_icon_website);
                    tih.itemView.setClickable(true);
                    tih.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = info.startsWith("http") ? info : "http://" + info;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            // One row per info key plus the image row: 3 keys and some images give 4 rows, 3 keys
            // and no images give 3.
            return infoItems.size() + (hasImages() ? 1 : 0);
        }

        public boolean hasImages() {
            return cityPlace.images.size() > 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the image row only when the place has images; otherwise every position
            // is a text row.
            return position == 0 && hasImages() ? 1000 : 1001;
        }
    }
}
