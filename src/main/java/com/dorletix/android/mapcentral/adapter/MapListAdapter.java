/*
 * Shows a list of city maps and lets the user download, update, stop, cancel, open or delete each
 * one. Each row is bound to its CityMap, and the map's state decides which size text, use button
 * and popup menu the row shows. Button and menu actions never change the list themselves: they
 * either open MapActivity or start CityMapDownloadService with an action and the map under the
 * "city_map" extra. Failed checks (network, Wi-Fi, disk space, a running SyncMapDataService, a
 * missing map directory) go to an optional OnErrorListener as integer codes. The list mutators
 * lock on the adapter and send the matching RecyclerView change notification.
 */
package com.dorletix.android.mapcentral.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.entities.LocalMapUtil;
import com.dorletix.android.mapcentral.service.CityMapDownloadService;
import com.dorletix.android.mapcentral.service.SyncMapDataService;
import com.dorletix.android.mapcentral.ui.activity.MapActivity;
import com.dorletix.android.mapcentral.utils.AppUtils;
import com.dorletix.android.mapcentral.utils.NetUtil;
import com.dorletix.android.mapcentral.utils.ToastUtils;
import com.dorletix.android.mapcentral.view.ProgressButton;
import com.dorletix.android.mapcentral.view.UltimateRecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MapListAdapter extends UltimateRecyclerView.Adapter<MapListAdapter.ViewHolder> {
    /**
     * Used for string resources, startService and startActivity; the network checks and
     * MapActivity.makeIntent receive its application context instead.
     */
    private Context context;
    /**
     * Package-private and also returned by getAll, so changes made through those paths bypass both
     * the lock and the change notifications.
     */
    List<CityMap> cityMaps;
    /**
     * May stay null; every report site checks for null first, so with no listener set, failures go
     * unreported, apart from onUseClick's toast.
     */
    private OnErrorListener errorListener;

    public MapListAdapter(@NonNull Context context) {
        this.context = context;
        cityMaps = new ArrayList<>();
    }

    public void setOnErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Shares the adapter lock with the mutators, so a read never interleaves with a change made
     * through them. An out-of-range position throws IndexOutOfBoundsException from List.get.
     */
    public CityMap getItem(int position) {
        synchronized (this) {
            return cityMaps.get(position);
        }
    }

    /**
     * Uses notifyDataSetChanged because every row is gone and no single range describes the
     * change.
     */
    public void clear() {
        synchronized (this) {
            cityMaps.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * The insert start is computed after the add, so if getItemCount reports the list size, 3
     * existing items plus 2 new ones give start 5 - 2 = 3 and count 2. An empty collection
     * notifies a range of zero items.
     */
    public void addAll(Collection<CityMap> maps) {
        synchronized (this) {
            cityMaps.addAll(maps);
            notifyItemRangeInserted(getItemCount() - maps.size(), maps.size());
        }
    }

    /**
     * Returns the live list itself, not a copy, and without taking the lock.
     */
    public List<CityMap> getAll() {
        return cityMaps;
    }

    /**
     * After the append, the new item's index is the last one, so the notified position is the item
     * count minus one.
     */
    public void add(@NonNull CityMap map) {
        synchronized (this) {
            cityMaps.add(map);
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * Replaces the entry in place and redraws only that row; pos must already be within the list.
     */
    public void set(int pos, @NonNull CityMap map) {
        synchronized (this) {
            cityMaps.set(pos, map);
            notifyItemChanged(pos);
        }
    }

    /**
     * Removes by index and notifies that index, so the rows below shift up by one.
     */
    public void remove(int position) {
        synchronized (this) {
            cityMaps.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Matches by objectId, not by object identity, so a fresh CityMap carrying the same id removes
     * the listed entry. Only the first match is removed, and if nothing matches the list and the
     * view are left unchanged.
     */
    public void remove(@NonNull CityMap map) {
        synchronized (this) {
            for (int i = 0; i < cityMaps.size(); i++) {
                if (cityMaps.get(i).getObjectId().equals(map.getObjectId())) {
                    cityMaps.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because the RecyclerView attaches the row itself, while
        // the parent still supplies layout params.
        LayoutInflater inflater = (LayoutInflater)
                parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return new ViewHolder(inflater.inflate(R.layout.item_map_list, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Reads the list without the adapter lock, unlike getItem.
        final CityMap cityMap = cityMaps.get(position);
        holder.textCity.setText(cityMap.getNameCn());
        holder.textNation.setText(cityMap.getCountry().getNameCn());

        // Text is reset on every bind because the unzip, download and update states overwrite
        // textSize, and holders are recycled.
        holder.textSize.setText(context.getString(R.string.map_size, cityMap.getMapSizeStr()));
        // Cleared because recycled holders may carry a long-click listener from an earlier bind.
        holder.cardView.setOnLongClickListener(null);
        holder.downloadButton.setCityMap(cityMap);
        // Hidden by default on each bind; only the branches that want the menu make it visible
        // again. STATE_NULL leaves it hidden.
        holder.actionMenu.setVisibility(View.INVISIBLE);

        // A new listener is set on each bind, so the callbacks always act on the CityMap handed
        // over by the button and never on the row that last used this holder.
        holder.downloadButton.setOnButtonClickListener(new ProgressButton.OnButtonClickListener() {
            @Override
            public void onUseClick(View v, CityMap cityMap) {
                // Opening is refused while SyncMapDataService runs or while the map has no
                // directory; the listener gets code 256 and a toast is shown in either case.
                if (AppUtils.isServiceRunning(context, SyncMapDataService.class.getName())
                        || cityMap.getMapDir() == null) {
                    if (errorListener != null) {
                        errorListener.onError(MapListAdapter.this, 256);
                    }
                    ToastUtils.showToast(context, "文件加载中，请稍候");
                    return;
                }
                Intent intent = MapActivity.makeIntent(context.getApplicationContext(), cityMap);
                context.startActivity(intent);
            }

            @Override
            public void onDownloadClick(View v, CityMap cityMap) {
                // The checks run in order (network, then Wi-Fi, then disk space), and only the
                // first failure is reported. For example, with a connection that is not Wi-Fi,
                // code 16 is sent and disk space is never checked.
                if (!NetUtil.checkNetworkConnection(context.getApplicationContext())) {
                    if (errorListener != null) {
                        errorListener.onError(MapListAdapter.this, 1);
                    }
                } else if (!NetUtil.checkWifiConnection(context.getApplicationContext())) {
                    if (errorListener != null) {
                        errorListener.onError(MapListAdapter.this, 16);
                    }
                } else if (!AppUtils.checkDiskSpace(cityMap.getMapSizeMb())) {
                    if (errorListener != null) {
                        errorListener.onError(MapListAdapter.this, 17);
                    }
                } else {
                    // Hands the whole CityMap to the service as the "city_map" extra with
                    // ACTION_DOWNLOAD; the row learns about progress only when the adapter is
                    // later given an updated map.
                    Intent intent = new Intent(context, CityMapDownloadService.class);
                    intent.setAction(CityMapDownloadService.ACTION_DOWNLOAD);
                    intent.putExtra("city_map", cityMap);
                    context.startService(intent);
                }
            }

            @Override
            public void onResumeClick(View v, CityMap cityMap) {
                // Same network and Wi-Fi checks as a new download, but without the disk-space
                // check, before the same ACTION_DOWNLOAD request.
                if (!NetUtil.checkNetworkConnection(context.getApplicationContext())) {
                    if (errorListener != null) {
                        errorListener.onError(MapListAdapter.this, 1);
                    }
                } else if (!NetUtil.checkWifiConnection(context.getApplicationContext())) {
                    if (errorListener != null) {
                        errorListener.onError(MapListAdapter.this, 16);
                    }
                } else {
                    Intent intent = new Intent(context, CityMapDownloadService.class);
                    intent.putExtra("city_map", cityMap);
                    intent.setAction(CityMapDownloadService.ACTION_DOWNLOAD);
                    context.startService(intent);
                }
            }

            @Override
            public void onStopClick(View v, CityMap cityMap) {
                // Stopping needs no connectivity check and always sends ACTION_STOP.
                Intent intent = new Intent(context, CityMapDownloadService.class);
                intent.putExtra("city_map", cityMap);
                intent.setAction(CityMapDownloadService.ACTION_STOP);
                context.startService(intent);
            }

            @Override
            public void onErrorClick(View v, CityMap cityMap) {

            }

            @Override
            public void onUpdateClick(View v, CityMap cityMap) {
                // Uses the same three checks and error codes as onDownloadClick, and sends the
                // same ACTION_DOWNLOAD request.
                if (!NetUtil.checkNetworkConnection(context.getApplicationContext())) {
                    if (errorListener != null) {
                        errorListener.onError(MapListAdapter.this, 1);
                    }
                } else if (!NetUtil.checkWifiConnection(context.getApplicationContext())) {
                    if (errorListener != null) {
                        errorListener.onError(MapListAdapter.this, 16);
                    }
                } else if (!AppUtils.checkDiskSpace(cityMap.getMapSizeMb())) {
                    if (errorListener != null) {
                        errorListener.onError(MapListAdapter.this, 17);
                    }
                } else {
                    Intent intent = new Intent(context, CityMapDownloadService.class);
                    intent.setAction(CityMapDownloadService.ACTION_DOWNLOAD);
                    intent.putExtra("city_map", cityMap);
                    context.startService(intent);
                }
            }
        });

        // The use button opens the installed map, in STATE_NEED_UPDATE and in the update states.
        View.OnClickListener openMapListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as onUseClick (sync running or no map directory gives code 256), but
                // this path shows no toast.
                if (AppUtils.isServiceRunning(context, SyncMapDataService.class.getName())
                        || cityMap.getMapDir() == null) {
                    if (errorListener != null) {
                        errorListener.onError(MapListAdapter.this, 256);
                    }
                    return;
                }
                Intent intent = MapActivity.makeIntent(context.getApplicationContext(), cityMap);
                context.startActivity(intent);
            }
        };

        // These states share this layout: no size text, no use button, and a menu whose only
        // item is 100 (delete downloaded map).
        if (cityMap.getState() == CityMap.STATE_NORMAL
                || cityMap.getState() == CityMap.STATE_DOWNLOAD_FINISH
                || cityMap.getState() == CityMap.STATE_UPDATE_FINISH) {
            holder.textSize.setVisibility(View.GONE);
            holder.useButton.setVisibility(View.GONE);
            // the currently used local map cannot be deleted
            if (cityMap.getPinyin().equals(LocalMapUtil.getLocalPinYin())) {
                holder.actionMenu.setVisibility(View.INVISIBLE);
            } else {
                holder.actionMenu.setVisibility(View.VISIBLE);
            }
            holder.actionMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new PopupMenu is built on each click, anchored to the menu icon, with the
                    // single item added at runtime.
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                    popupMenu.getMenu().add(Menu.NONE, 100,
                            Menu.NONE, R.string.delete_downloaded_map);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The boolean from handleMenuAction tells the popup whether the item
                            // click was consumed.
                            return handleMenuAction(cityMap, item);
                        }
                    });
                    popupMenu.show();
                }
            });
        } else if (cityMap.getState() == CityMap.STATE_NULL) {
            // A map that is not downloaded shows only its size next to the download button, with
            // no use button and no menu.
            holder.textSize.setVisibility(View.VISIBLE);
            holder.useButton.setVisibility(View.GONE);
        } else if (cityMap.getState() == CityMap.STATE_NEED_UPDATE) {
            // Unlike the finished states, the menu here is always visible, even for the map
            // matching the local pinyin, and the use button opens the installed copy.
            holder.textSize.setVisibility(View.VISIBLE);
            holder.useButton.setVisibility(View.VISIBLE);
            holder.useButton.setOnClickListener(openMapListener);
            holder.actionMenu.setVisibility(View.VISIBLE);
            holder.actionMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                    popupMenu.getMenu().add(Menu.NONE, 100,
                            Menu.NONE, R.string.delete_downloaded_map);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return handleMenuAction(cityMap, item);
                        }
                    });
                    popupMenu.show();
                }
            });
        } else if (cityMap.getState() == CityMap.STATE_FILE_UNZIP) {
            // During unzip, the label replaces the size text, which the next bind in another state
            // restores through the reset at the top.
            holder.textSize.setText(R.string.unzip);
            holder.textSize.setVisibility(View.VISIBLE);
            // setCityMap enables downloadButton on every bind, so only an unzipping row stays disabled.
            holder.downloadButton.setEnabled(false);
            holder.useButton.setVisibility(View.GONE);
            holder.actionMenu.setVisibility(View.VISIBLE);
            holder.actionMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(v.getContext(),v);
                    popupMenu.getMenu().add(Menu.NONE, 100,
                            Menu.NONE, R.string.delete_downloaded_map);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return handleMenuAction(cityMap, item);
                        }
                    });
                    popupMenu.show();
                }
            });
        } else if (cityMap.getState() == CityMap.STATE_DOWNLOAD_PROGRESS
                || cityMap.getState() == CityMap.STATE_DOWNLOAD_STOP
                || cityMap.getState() == CityMap.STATE_UPDATE_PROGRESS
                || cityMap.getState() == CityMap.STATE_UPDATE_STOP) {
            holder.textSize.setVisibility(View.VISIBLE);
            // remaining size in MB
            int progress = (int) ((cityMap.getMapSize() - cityMap.getDownloadProgress())
                    / 1048576L);
            holder.textSize.setText(context.getString(R.string.download_progress, progress));
            holder.actionMenu.setVisibility(View.VISIBLE);
            // The update states differ from the download states only in showing the use button,
            // which opens the installed map as in STATE_NEED_UPDATE.
            if (cityMap.getState() == CityMap.STATE_UPDATE_PROGRESS
                    || cityMap.getState() == CityMap.STATE_UPDATE_STOP) {
                holder.useButton.setVisibility(View.VISIBLE);
                holder.useButton.setOnClickListener(openMapListener);
                // While a job is in progress or stopped, the only menu item is 101, which cancels
                // the job instead of deleting files.
                holder.actionMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(v.getContext(),v);
                        popupMenu.getMenu().add(Menu.NONE, 101,
                                Menu.NONE, R.string.delete_download_job);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                return handleMenuAction(cityMap, item);
                            }
                        });
                        popupMenu.show();
                    }
                });
            } else {
                // A first-time download has no installed copy, so the use button stays hidden.
                holder.useButton.setVisibility(View.GONE);
                holder.actionMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                        popupMenu.getMenu().add(Menu.NONE, 101,
                                Menu.NONE, R.string.delete_download_job);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                return handleMenuAction(cityMap, item);
                            }
                        });
                        popupMenu.show();
                    }
                });
            }
        }
    }

    // menu item 101 cancels the download job, 100 deletes the downloaded map
    private boolean handleMenuAction(CityMap cityMap, MenuItem item) {
        // Starts as true and is set to false only when deletion is refused or the item id is not
        // 101 or 100.
        boolean handled = true;
        if (item.getItemId() == 101) {
            // Cancelling does not check SyncMapDataService; only file deletion below does.
            Intent intent = new Intent(context, CityMapDownloadService.class);
            intent.setAction(CityMapDownloadService.ACTION_CANCEL);
            intent.putExtra("city_map", cityMap);
            context.startService(intent);
        } else if (item.getItemId() == 100) {
            // Deletion is refused while SyncMapDataService runs; the listener gets code 256 and
            // the click is reported as not consumed.
            if (!AppUtils.isServiceRunning(context, SyncMapDataService.class.getName())) {
                Intent intent = new Intent(context, CityMapDownloadService.class);
                intent.setAction(CityMapDownloadService.ACTION_DELETE_FILE);
                intent.putExtra("city_map", cityMap);
                context.startService(intent);
            } else {
                if (errorListener != null) {
                    errorListener.onError(MapListAdapter.this, 256);
                }
                handled = false;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public int getCount() {
        // Reports the list size without taking the lock.
        return cityMaps.size();
    }

    /**
     * Receives the codes sent above: 1 when checkNetworkConnection fails, 16 when
     * checkWifiConnection fails, 17 when checkDiskSpace fails, and 256 when SyncMapDataService is
     * running or the map directory is null.
     */
    public interface OnErrorListener {
        void onError(MapListAdapter adapter, int errorType);
    }

    /**
     * Looks up the row views once per inflated layout, so binding never calls findViewById. A
     * layout whose views have other types would throw ClassCastException here.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView textCity;
        AppCompatTextView textNation;
        AppCompatTextView textSize;
        ProgressButton downloadButton;
        CardView cardView;
        AppCompatButton useButton;
        AppCompatImageView actionMenu;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            textCity = (AppCompatTextView) itemView.findViewById(R.id.text_city);
            textNation = (AppCompatTextView) itemView.findViewById(R.id.text_nation);
            textSize = (AppCompatTextView) itemView.findViewById(R.id.text_size);
            downloadButton = (ProgressButton) itemView.findViewById(R.id.btn_download);
            useButton = (AppCompatButton) itemView.findViewById(R.id.btn_use);
            actionMenu = (AppCompatImageView) itemView.findViewById(R.id.action_menu);
        }
    }
}
