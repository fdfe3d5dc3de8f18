/*
 * Models one downloadable city map and moves it between storage forms: rows of the city_map table
 * joined with country and continent, cloud AVObject records, and Parcels. The download fields
 * (mapDir, downloadId, downloadProgress, state) carry local progress, and an empty mapDir means no
 * files are on disk. Path helpers build every on-disk location from objectId and checksum, so both
 * must be set before they are called. merge folds a fresh server copy into a stored one and flags
 * downloaded maps whose checksum or URL changed. save writes each map with its country and
 * continent through the content provider in one batch.
 */
package com.dorletix.android.mapcentral.entities;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.avos.avoscloud.AVObject;
import com.dorletix.android.mapcentral.db.CityPlaceHelper;
import com.dorletix.android.mapcentral.db.DatabaseProvider;
import com.dorletix.android.mapcentral.db.MapDatabaseHelper;
import com.dorletix.android.mapcentral.ui.LocalMapAttachEvent;
import com.dorletix.android.mapcentral.utils.AppUtils;
import com.dorletix.android.mapcentral.utils.SJBGlobalContext;
import com.squareup.sqlbrite.BriteContentResolver;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * Data model of city map info
 */
public class CityMap implements Parcelable {
    /**
     * Base table name, also used in SQL_CREATE; queries instead go through CONTENT_URI, whose
     * projection reaches the joined country and continent columns.
     */
    public static final String TABLE = "city_map";
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of city maps.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sjb.city_map";
    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single content.
     */
    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.sjb.city_map";
    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = DatabaseProvider.BASE_CONTENT_URI.buildUpon().appendPath("city_maps").build();
    /**
     * 加上country，continent
     */
    public static final String SQL_TABLES = "city_map LEFT JOIN country ON city_map_country_id = country_object_id" +
            " LEFT JOIN continent ON country_continent_id = continent_object_id";
    /**
     * The object id is the key, and the UNIQUE clause asks SQLite to replace a row on an id
     * conflict. save issues only inserts, so saving the same id again goes through this rule. The
     * column defaults match the Java field defaults: state 0 is STATE_NULL, and -1 in progress and
     * download id means nothing is downloading.
     */
    public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ( " +
            Columns.ID + " TEXT PRIMARY KEY, " +
            Columns.NAME_CN + " TEXT NOT NULL, " +
            Columns.NAME_EN + " TEXT, " +
            Columns.MAP_SIZE + " INTEGER NOT NULL, " +
            Columns.MAP_URL + " TEXT NOT NULL, " +
            Columns.PREPARING + " INTEGER DEFAULT 0, " +
            Columns.COUNTRY + " TEXT, " +
            Columns.PINYIN + " TEXT, " +
            Columns.CHECKSUM + " TEXT NOT NULL, " +
            Columns.STATE + " INTEGER DEFAULT 0, " +
            Columns.DOWNLOAD_PROGRESS + " INTEGER DEFAULT -1, " +
            Columns.MAP_DIR + " TEXT," +
            Columns.DOWNLOAD_ID + " INTEGER DEFAULT -1, " +
            "UNIQUE (" + Columns.ID + ") ON CONFLICT REPLACE)";
    /**
     * Projection for query. Every name here is read back by name, not by position, in the Cursor
     * constructor and in Country(cursor), so order does not matter but each column must be
     * present.
     */
    public static final String[] SQL_COLUMNS = new String[]{
            Columns.ID,
            Columns.NAME_CN,
            Columns.NAME_EN,
            Columns.MAP_SIZE,
            Columns.MAP_URL,
            Columns.PREPARING,
            "city_map_pinyin",
            Columns.MAP_DIR,
            Columns.CHECKSUM,
            Columns.STATE,
            Columns.DOWNLOAD_PROGRESS,
            Columns.DOWNLOAD_ID,
            "country_object_id",
            "country_name_cn",
            "country_name_en",
            "continent_object_id",
            "continent_name_cn",
            "continent_name_en"
    };

    private static final String TAG = "CityMap";
    public static final Creator<CityMap> CREATOR = new Creator<CityMap>() {
        @Override
        public CityMap createFromParcel(Parcel parcel) {
            return new CityMap(parcel);
        }

        @Override
        public CityMap[] newArray(int i) {
            return new CityMap[i];
        }
    };
    /**
     * Cloud object id; it is the identity used by equals, hashCode, the content Uri, and file and
     * directory names.
     */
    private String objectId;
    private String nameCn;
    private String nameEn;
    /**
     * Size in bytes, as getMapSizeMb divides it twice by 1024.
     */
    private long mapSize;
    private String mapUrl;
    private boolean isPreparing;
    private Country country;
    /**
     * Version marker of the map data; it forms part of every versioned file name, so a new
     * checksum means a new directory.
     */
    private String checksum;
    private String pinyin;
    //为null，就是没有下载
    private String mapDir;
    //为-1时，表示没有下载
    private int downloadId = -1;
    /**
     * -1 means no download progress has been recorded; update and merge reset it to that value.
     */
    private long downloadProgress = -1;
    /**
     * Holds one of the STATE_ constants below and is stored in the STATE column as a plain int.
     */
    private int state = STATE_NULL;
    public static final int STATE_NULL = 0;
    public static final int STATE_NORMAL = 1;
    public static final int STATE_DOWNLOAD_PROGRESS = 2;
    public static final int STATE_DOWNLOAD_STOP = 3;
    public static final int STATE_DOWNLOAD_FINISH = 4;
    public static final int STATE_NEED_UPDATE = 5;
    public static final int STATE_UPDATE_PROGRESS = 6;
    public static final int STATE_UPDATE_STOP = 7;
    public static final int STATE_UPDATE_FINISH = 8;
    public static final int STATE_FILE_UNZIP = 9;
    /**
     * Cached on first use by getMapCityProvider; it is not written to a Parcel, so copies rebuilt
     * from a Parcel start without it.
     */
    private CityPlaceHelper mCityPlaceProvider;

    /**
     * Appends the id as one more path segment, e.g. "abc" gives CONTENT_URI followed by "/abc".
     */
    public static Uri buildCityMapUri(@NonNull String mapId) {
        return CONTENT_URI.buildUpon().appendPath(mapId).build();
    }

    /**
     * Reads the current row by column name, so the cursor must carry the SQL_COLUMNS projection. A
     * preparing value of 1 means true and any other value false. The country is built from the
     * same joined row.
     */
    public CityMap(Cursor cursor) {
        objectId = cursor.getString(cursor.getColumnIndex(Columns.ID));
        nameCn = cursor.getString(cursor.getColumnIndex(Columns.NAME_CN));
        nameEn = cursor.getString(cursor.getColumnIndex(Columns.NAME_EN));
        mapSize = cursor.getLong(cursor.getColumnIndex(Columns.MAP_SIZE));
        mapUrl = cursor.getString(cursor.getColumnIndex(Columns.MAP_URL));
        isPreparing = cursor.getInt(cursor.getColumnIndex(Columns.PREPARING)) == 1 ? true : false;
        checksum = cursor.getString(cursor.getColumnIndex(Columns.CHECKSUM));
        pinyin = cursor.getString(cursor.getColumnIndex("city_map_pinyin"));
        state = cursor.getInt(cursor.getColumnIndex(Columns.STATE));
        downloadProgress = cursor.getInt(cursor.getColumnIndex(Columns.DOWNLOAD_PROGRESS));
        mapDir = cursor.getString(cursor.getColumnIndex(Columns.MAP_DIR));
        downloadId = cursor.getInt(cursor.getColumnIndex(Columns.DOWNLOAD_ID));

        country = new Country(cursor);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    protected CityMap(Parcel parcel) {
        objectId = parcel.readString();
        nameCn = parcel.readString();
        nameEn = parcel.readString();
        mapSize = parcel.readLong();
        mapUrl = parcel.readString();
        isPreparing = parcel.readByte() != 0;
        checksum = parcel.readString();
        state = parcel.readInt();
        downloadProgress = parcel.readLong();
        pinyin = parcel.readString();
        mapDir = parcel.readString();
        downloadId = parcel.readInt();
        country = parcel.readParcelable(Country.class.getClassLoader());
    }

    /**
     * Starts with the Java defaults (STATE_NULL, no country), then fills from the cloud object;
     * country stays null if the record has no country.
     */
    public CityMap(AVObject avObject) {
        update(avObject);
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getNameCn() {
        return nameCn;
    }

    public void setNameCn(String nameCn) {
        this.nameCn = nameCn;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public long getMapSize() {
        return mapSize;
    }

    public void setMapSize(long mapSize) {
        this.mapSize = mapSize;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public boolean isPreparing() {
        return isPreparing;
    }

    public void setIsPreparing(boolean isPreparing) {
        this.isPreparing = isPreparing;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public long getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(long downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setMapDir(String mapDir) {
        this.mapDir = mapDir;
    }

    /**
     * Empty or null gives null, which the rest of the class treats as "not downloaded", e.g.
     * getMbTiles returns an empty list.
     */
    public File getMapDir() {
        return TextUtils.isEmpty(mapDir) ? null : new File(mapDir);
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Copies the cloud fields and resets all download fields, so an updated object looks
     * not-downloaded; state is left untouched. The country is replaced only when the record
     * carries one, otherwise the previous one is kept.
     */
    public void update(AVObject avObject) {
        objectId = avObject.getObjectId();
        nameCn = avObject.getString("nameCn");
        nameEn = avObject.getString("nameEn");
        mapSize = avObject.getLong("mapSize");
        mapUrl = avObject.getString("mapURL");
        isPreparing = avObject.getBoolean("isPreparing");
        checksum = avObject.getString("mapChecksum");
        pinyin = avObject.getString("pinyin");

        mapDir = null;
        downloadProgress = -1l;
        downloadId = -1;

        AVObject countryObject = avObject.getAVObject("country");
        if (countryObject != null) {
            country = new Country(countryObject);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the object id alone, so two copies with different download state still
        // compare equal.
        return o instanceof CityMap && objectId.equals(((CityMap) o).getObjectId());
    }

    @Override
    public int hashCode() {
        // Consistent with equals: same id, same hash, and a null id hashes to 0.
        return objectId == null ? 0 : objectId.hashCode();
    }

    public String getMapSizeStr() {
        return String.valueOf(getMapSizeMb());
    }

    /**
     * Integer division truncates: 5,500,000 bytes / 1024 = 5371, then / 1024 = 5, so "5" is shown;
     * anything under 1 MiB shows 0.
     */
    public long getMapSizeMb() {
        return mapSize / 1024 / 1024;
    }

    /**
     * Versioned name "<objectId>-<checksum>", e.g. "x1-b2". trimOldFile splits on "-" and expects
     * two parts, so neither value may contain a dash.
     */
    public String getMapFileName() {
        return objectId + "-" + checksum;
    }

    public File getMapFileDir(@NonNull Context context) throws IOException {
        return new File(AppUtils.getMapDir(context), getMapFileName());
    }

    /**
     * Download target inside the "map-dl" cache directory; if getDownloadDir returns null,
     * java.io.File treats the name as a path relative to the working directory.
     */
    public String getMapDownloadFile(@NonNull Context context) {
        return new File(getDownloadDir(context), getDownloadedTmpFileName()).getAbsolutePath();
    }

    public String getDownloadedTmpFileName() {
        return getMapFileName();
    }

    /**
     * Returns null instead of throwing when the cache directory cannot be obtained; callers must
     * handle that null.
     */
    public static File getDownloadDir(@NonNull Context context) {
        File cacheDir = null;
        try {
            cacheDir = AppUtils.getDiskCacheDir(context, "map-dl");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cacheDir;
    }

    /**
     * Zip path "tmp/<objectId>/<objectId>-<checksum>.zip" inside the disk cache.
     */
    public File getZipFile(@NonNull Context context) throws IOException {
        File tmpFileDir = getTmpDir(context);
        return new File(tmpFileDir, getMapFileName() + ".zip");
    }

    /**
     * One scratch directory per map, not per version, so every version of the same map shares it.
     */
    public File getTmpDir(@NonNull Context context) throws IOException {
        File tmpDir = AppUtils.getDiskCacheDir(context, "tmp");
        return new File(tmpDir, objectId);
    }

    public File getPoiDbFile() throws IOException {
        File fileDir = getMapDir();
        return new File(fileDir, "poi.db");
    }

    /**
     * Deletes other versions of this map in the map directory and keeps the current one. With
     * checksum "b2", the entries "x1-a1", "x1-b2" and "y9-a1" lead to deleting only "x1-a1", since
     * "y9" is another map and "b2" is current.
     */
    public void trimOldFile(@NonNull Context context) throws IOException {
        File mapFileDir = AppUtils.getMapDir(context);
        File[] oldDirs = mapFileDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String fileName) {
                String[] nameArray = fileName.split("-");
                return nameArray.length == 2 && nameArray[0].equals(objectId) && !nameArray[1].equals(checksum);
            }
        });
        for (File oldDir : oldDirs) {
            AppUtils.deleteDirectory(oldDir);
        }
    }

    /**
     * Unlike trimOldFile, this removes every download of this map, current version included, by
     * matching only the part before the first dash. It then deletes the whole per-map scratch
     * directory.
     */
    public void trimTmpFiles(@NonNull Context context) throws IOException {
        File downloadDir = AppUtils.getDiskCacheDir(context, "map-dl");
        File[] oldDownloads = downloadDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String fileName) {
                String[] nameArray = fileName.split("-");
                return nameArray.length > 1 && nameArray[0].equals(objectId);
            }
        });
        for (File oldDir : oldDownloads) {
            AppUtils.deleteDirectory(oldDir);
        }

        //trim tmp files
        File tmpDir = getTmpDir(context);
        AppUtils.deleteDirectory(tmpDir);
    }

    /**
     * Returns the exact file if it exists, otherwise the "_big" variant path without checking that
     * it exists. For example "p1.jpg" becomes "p1_big.jpg". Returns null only when the images
     * directory lookup throws.
     */
    public File getImageFile(@NonNull String imageId) {
        try {
            File imageDir = getImagesDir();
            File imageFile = new File(imageDir, imageId);
            return imageFile.exists() ? imageFile : new File(imageDir, imageId.replace(".jpg", "_big.jpg")
                    .replace(".jpeg", "_big.jpeg"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public File getImagesDir() throws IOException {
        File mapDir = getMapDir();
        return new File(mapDir, "images");
    }

    /**
     * Null when the map has no metro.pdf, so callers can hide the metro view.
     */
    @Nullable
    public File getMetroFile() {
        File mapDir = getMapDir();
        File metroFile = new File(mapDir, "metro.pdf");
        return metroFile.exists() ? metroFile : null;
    }

    /**
     * Turns each .mbtiles file in the map directory into a Region, in listFiles order. The name is
     * split on '_' and '.', so "3_Central.mbtiles" gives ["3","Central","mbtiles"], i.e. number 3
     * and name "Central". A name without a numeric first part makes parseInt throw.
     */
    public List<Region> getMbTiles() {
        File mapDir = null;
        try {
            mapDir = getMapDir();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        List<Region> regionList = new ArrayList<>();
        if (mapDir != null && mapDir.exists()) {
            File[] tileFiles = mapDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(".mbtiles");
                }
            });
            // file names look like <number>_<name>.mbtiles
            for (File tileFile : tileFiles) {
                String[] nameParts = tileFile.getName().split("[_\\.]");
                regionList.add(new Region(Integer.parseInt(nameParts[0]), nameParts[1], tileFile.getName(), tileFile));
            }
        }
        return regionList;
    }

    /**
     * Removes the whole downloaded directory; mapDir and state are not changed here.
     */
    public boolean deleteMapFile() throws IOException {
        return AppUtils.deleteDirectory(getMapDir());
    }

    /**
     * Built once over poi.db in the current map directory and reused afterwards, even if mapDir is
     * later changed.
     */
    public CityPlaceHelper getMapCityProvider() throws IOException {
        if (mCityPlaceProvider == null) {
            mCityPlaceProvider = new CityPlaceHelper(new MapDatabaseHelper(getPoiDbFile()));
        }
        return mCityPlaceProvider;
    }

    @Override
    public String toString() {
        return "CityMap{" +
                "objectId='" + objectId + '\'' +
                ", nameCn='" + nameCn + '\'' +
                ", nameEn='" + nameEn + '\'' +
                ", mapSize=" + mapSize +
                ", mapUrl='" + mapUrl + '\'' +
                ", isPreparing=" + isPreparing +
                ", country=" + country +
                ", checksum='" + checksum + '\'' +
                ", pinyin='" + pinyin + '\'' +
                ", mapDir='" + mapDir + '\'' +
                ", downloadId=" + downloadId +
                ", downloadProgress=" + downloadProgress +
                ", state=" + state +
                ", mCityPlaceProvider=" + mCityPlaceProvider +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must mirror the Parcel constructor; the cached place helper is not written.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(objectId);
        parcel.writeString(nameCn);
        parcel.writeString(nameEn);
        parcel.writeLong(mapSize);
        parcel.writeString(mapUrl);
        parcel.writeByte((byte) (isPreparing ? 1 : 0));
        parcel.writeString(checksum);
        parcel.writeInt(state);
        parcel.writeLong(downloadProgress);
        parcel.writeString(pinyin);
        parcel.writeString(mapDir);
        parcel.writeInt(downloadId);
        parcel.writeParcelable(country, i);
    }

    /**
     * Takes the descriptive fields from the newer copy every time. When checksum or URL differ and
     * this map is downloaded (NORMAL or NEED_UPDATE), it switches to NEED_UPDATE, takes the new
     * checksum, URL and size, and clears the download id and progress. In any other state the old
     * checksum and URL stay. The argument's checksum and URL must not be null. Returns this for
     * chaining.
     */
    public CityMap merge(@NonNull CityMap cityMap) {
        nameCn = cityMap.nameCn;
        nameEn = cityMap.nameEn;
        mapSize = cityMap.mapSize;
        pinyin = cityMap.pinyin;
        country = cityMap.country;
        isPreparing = cityMap.isPreparing;

        if (!cityMap.getChecksum().equals(checksum) || !cityMap.getMapUrl().equals(mapUrl)) {
            if (state == CityMap.STATE_NORMAL || state == CityMap.STATE_NEED_UPDATE) {
                state = CityMap.STATE_NEED_UPDATE;
                checksum = cityMap.checksum;
                mapUrl = cityMap.mapUrl;
                mapSize = cityMap.mapSize;
                downloadId = -1;
                downloadProgress = -1;
            }
        }

        return this;
    }

    /**
     * Returns an Observable that emits a list of maps sorted by pinyin, each row mapped by the
     * Cursor constructor. BriteContentResolver re-runs the query when the Uri is notified, so
     * subscribers get fresh lists after each save.
     */
    public static Observable<List<CityMap>> query(@NonNull BriteContentResolver briteContentResolver,
                                                  String where, String[] selectArgs) {
        return briteContentResolver
                .createQuery(CityMap.CONTENT_URI, CityMap.SQL_COLUMNS, where, selectArgs, "city_map_pinyin ASC", false)
                .mapToList(new Func1<Cursor, CityMap>() {
                    @Override
                    public CityMap call(Cursor cursor) {
                        return new CityMap(cursor);
                    }
                });
    }

    /**
     * Same query with no filter, i.e. all stored maps.
     */
    public static Observable<List<CityMap>> query(@NonNull BriteContentResolver briteContentResolver) {
        return query(briteContentResolver, null, null);
    }

    /**
     * Class-wide lock, so concurrent saves run one after another. Each map is first passed through
     * LocalMapUtil.completeLocalData, and the returned instance is the one saved. Every map adds
     * three inserts (city, country, continent), so country and continent must be non-null. All
     * inserts go in a single applyBatch. The event is posted only after the batch returns and only
     * if some saved map has the local city's pinyin.
     */
    public static synchronized void save(ContentResolver contentResolver,
                                         List<CityMap> cityMapList) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        boolean containLocal = false;
        for (CityMap cityMap : cityMapList) {
            cityMap = LocalMapUtil.completeLocalData(SJBGlobalContext.getContext(), cityMap);
            // Pinyin must be non-null here, as equals is called on it.
            if (cityMap.getPinyin().equals(LocalMapUtil.getLocalPinYin())) {
                containLocal = true;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(Columns.ID, cityMap.getObjectId());
            contentValues.put(Columns.NAME_CN, cityMap.getNameCn());
            contentValues.put(Columns.NAME_EN, cityMap.getNameEn());
            contentValues.put(Columns.MAP_SIZE, cityMap.getMapSize());
            contentValues.put(Columns.MAP_URL, cityMap.getMapUrl());
            contentValues.put(Columns.PREPARING, cityMap.isPreparing());
            contentValues.put(Columns.CHECKSUM, cityMap.getChecksum());
            contentValues.put(Columns.STATE, cityMap.getState());
            contentValues.put(Columns.DOWNLOAD_PROGRESS, cityMap.getDownloadProgress());
            contentValues.put(Columns.PINYIN, cityMap.getPinyin());
            // Stored as an absolute path, or null when not downloaded, matching what getMapDir
            // expects when read back.
            contentValues.put(Columns.MAP_DIR, cityMap.getMapDir() != null ? cityMap.getMapDir().getAbsolutePath() : null);
            contentValues.put(Columns.DOWNLOAD_ID, cityMap.getDownloadId());
            contentValues.put(Columns.COUNTRY, cityMap.getCountry().getObjectId());
            operations.add(ContentProviderOperation.newInsert(CONTENT_URI)
                    .withValues(contentValues)
                    .build());

            // The same ContentValues object is cleared and refilled for the country row, then
            // again for the continent row.
            contentValues.clear();
            contentValues.put("country_object_id", cityMap.getCountry().getObjectId());
            contentValues.put("country_name_cn", cityMap.getCountry().getNameCn());
            contentValues.put("country_name_en", cityMap.getCountry().getNameEn());
            contentValues.put("country_continent_id", cityMap.getCountry().getContinent().getObjectId());
            operations.add(ContentProviderOperation.newInsert(Country.CONTENT_URI)
                    .withValues(contentValues)
                    .build());

            contentValues.clear();
            contentValues.put("continent_object_id", cityMap.getCountry().getContinent().getObjectId());
            contentValues.put("continent_name_cn", cityMap.getCountry().getContinent().getNameCn());
            contentValues.put("continent_name_en", cityMap.getCountry().getContinent().getNameEn());
            operations.add(ContentProviderOperation.newInsert(Continent.CONTENT_URI)
                    .withValues(contentValues)
                    .build());
        }
        // The batch goes to this authority string; a failed operation surfaces as
        // OperationApplicationException.
        contentResolver.applyBatch("com.dorletix.android.offlinemap.hongkong.AUTHORITY", operations);
        if (containLocal) {
            // 如果刚好处理到本地城市，发送广播通知本地地图加载成功
            EventBus.getDefault().post(new LocalMapAttachEvent());
        }
    }

    /**
     * Wraps this one map in a list, so it takes the same class lock and local-city check as a bulk
     * save.
     */
    public void save(@NonNull ContentResolver contentResolver) throws RemoteException, OperationApplicationException {
        List<CityMap> cityMapList = new ArrayList<>();
        cityMapList.add(this);
        save(contentResolver, cityMapList);
    }

    /**
     * Every name carries the table prefix, so the names stay distinct in the country and continent
     * join.
     */
    public interface Columns {
        String ID = "city_map_object_id";
        String NAME_CN = "city_map_name_cn";
        String NAME_EN = "city_map_name_en";
        String MAP_SIZE = "city_map_map_size";
        String MAP_URL = "city_map_map_url";
        String PREPARING = "city_map_preparing";
        String COUNTRY = "city_map_country_id";
        String PINYIN = "city_map_pinyin";
        String CHECKSUM = "city_map_checksum";
        String STATE = "city_map_state";
        String DOWNLOAD_PROGRESS = "city_map_download_progress";
        String MAP_DIR = "city_map_map_dir";
        String DOWNLOAD_ID = "city_map_download_id";
    }
}
