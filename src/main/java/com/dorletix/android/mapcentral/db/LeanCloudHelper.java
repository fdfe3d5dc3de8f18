/*
 * Builds LeanCloud queries and objects for city maps, search keywords, suggested cities, personal
 * POIs and users, without running or saving any of them. Callers execute the returned AVQuery or
 * save the returned AVObject or AVUser. The class holds no state besides its lazily created
 * singleton, so its methods can be called in any order. Several queries chain sub-queries to
 * filter city maps by fields of their country or continent, and they ask the server to include the
 * linked country and continent objects in each result.
 */
package com.dorletix.android.mapcentral.db;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.entities.PersonalPoi;
import com.dorletix.android.mapcentral.model.UserInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Database Helper for data in LeanCloud
 * 对于LeanCloud中查询数据的封装类
 */
public class LeanCloudHelper {


    private static LeanCloudHelper instance;

    /** 单例模式 */
    public static synchronized LeanCloudHelper getInstance() {
        // synchronized keeps two threads from each creating an instance on first use.
        if (instance == null) {
            instance = new LeanCloudHelper();
        }
        return instance;
    }

    /**get the whole list of city map*/
    public static final String MAP_LIST_TYPE_ALL = "*";
    /**
     * Any value other than MAP_LIST_TYPE_ALL is compared with the nameEn field of Continents.
     */
    public static final String MAP_LIST_TYPE_NORTH_AMERICA = "North America";
    public static final String MAP_LIST_TYPE_SOUTH_AMERICA = "South America";
    public static final String MAP_LIST_TYPE_AFRICA = "Africa";
    public static final String MAP_LIST_TYPE_EUROPE = "Europe";
    public static final String MAP_LIST_TYPE_ASIA = "Asia";
    public static final String MAP_LIST_TYPE_OCEANIA = "Oceania";

    /**
     * SOURCE retention drops the annotation at compile time; it only marks which strings queryMaps
     * expects.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MapListType {
    }

    /**
     * 查询项目中的所有城市地图
     *
     * @return 查询对象
     */
    public AVQuery<AVObject> queryMaps(@MapListType String continentName) {
        // Matching runs on three levels: continents filtered by name, then countries whose
        // continent is among them, then city maps whose country is among those. With
        // MAP_LIST_TYPE_ALL the continent query has no filter. continentName must not be null,
        // since equals is called on it.
        AVQuery<AVObject> superQuery = new AVQuery<>("Continents");
        if (!continentName.equals(MAP_LIST_TYPE_ALL)) {
            superQuery.whereEqualTo("nameEn", continentName);
        }

        AVQuery<AVObject> midQuery = new AVQuery<>("Countries");
        midQuery.whereMatchesQuery("continent", superQuery);

        AVQuery<AVObject> query = new AVQuery<>("CityMaps");
        query.whereMatchesQuery("country", midQuery);
        // Including country and country.continent fills those pointer fields in each returned map,
        // so callers can read country and continent data without more requests. Results are sorted
        // by pinyin in ascending order.
        query.include("country");
        query.include("country.continent");
        query.orderByAscending("pinyin");
        return query;
    }

    /**
     * 搜索城市地图
     */
    public AVQuery<AVObject> queryCityMap(String keyword) {
        // 关键词匹配城市
        AVQuery<AVObject> mapQuery = new AVQuery<>("CityMaps");
        mapQuery.setCachePolicy(AVQuery.CachePolicy.IGNORE_CACHE);
        // The keyword goes into the pattern as is: hk gives .*hk.*, so a map matches when
        // searchKeys contains the keyword anywhere. Regex characters in the keyword act as pattern
        // syntax.
        mapQuery.whereMatches("searchKeys", ".*" + keyword + ".*");

        // 关键词匹配国家下的城市地图
        AVQuery<AVObject> countryQuery = new AVQuery<>("Countries");
        countryQuery.setCachePolicy(AVQuery.CachePolicy.IGNORE_CACHE);
        countryQuery.whereMatches("searchKeys", ".*" + keyword + ".*");
        AVQuery<AVObject> countryMapQuery = new AVQuery<>("CityMaps");
        countryMapQuery.setCachePolicy(AVQuery.CachePolicy.IGNORE_CACHE);
        countryMapQuery.whereMatchesQuery("country", countryQuery);

        // 关键词匹配洲下的城市地图
        AVQuery<AVObject> continentQuery = new AVQuery<>("Continents");
        continentQuery.setCachePolicy(AVQuery.CachePolicy.IGNORE_CACHE);
        continentQuery.whereMatches("searchKeys", ".*" + keyword + ".*");

        AVQuery<AVObject> continentCountryQuery = new AVQuery<>("Countries");
        continentCountryQuery.setCachePolicy(AVQuery.CachePolicy.IGNORE_CACHE);
        continentCountryQuery.whereMatchesQuery("continent", continentQuery);

        AVQuery<AVObject> continentMapQuery = new AVQuery<>("CityMaps");
        continentMapQuery.setCachePolicy(AVQuery.CachePolicy.IGNORE_CACHE);
        continentMapQuery.whereMatchesQuery("country", continentCountryQuery);

        List<AVQuery<AVObject>> queries = new ArrayList<>();
        queries.add(mapQuery);
        queries.add(countryMapQuery);
        queries.add(continentMapQuery);


        // A map is returned if any of the three branches matches it: its own searchKeys, its
        // country's, or its continent's. Including the country and continent pointers and sorting
        // by pinyin are set on this combined query.
        AVQuery<AVObject> mainQuery = AVQuery.or(queries);
        mainQuery.setCachePolicy(AVQuery.CachePolicy.IGNORE_CACHE);
        mainQuery.include("country");
        mainQuery.include("country.continent");
        mainQuery.orderByAscending("pinyin");
        return mainQuery;
    }

    /**
     * 增加地图下载次数
     */
    public AVObject increaseCityMapDownloadTimes(@NonNull CityMap cityMap) {
        // createWithoutData makes a reference to the existing row by its object id without
        // fetching it. increment records a +1 that takes effect only when the caller saves the
        // object.
        AVObject avObject = AVObject.createWithoutData("CityMaps", cityMap.getObjectId());
        avObject.increment("downloadedCount");
        return avObject;
    }

    /**
     * 查询热门关键字是否存在
     * @param keyword 搜索关键字
     * @return 查询结果，只需要全匹配就可以了，不需要返回城市地图的相关数据
     */
    public AVQuery<AVObject> searchKeyWords(String keyword) {
        AVQuery<AVObject> avQuery = new AVQuery<>("SearchKeywords");
        // NETWORK_ONLY sends each run of the query to the server rather than reading a local
        // cache.
        avQuery.setCachePolicy(AVQuery.CachePolicy.NETWORK_ONLY);
        // 全匹配就可以了
        avQuery.whereEqualTo("keyword",keyword);
        return avQuery;
    }

    /**
     * 插入热门关键字到远程
     */
    public AVObject insertSearchKeyword(String keyword) {
        AVObject keywords = new AVObject("SearchKeywords");
        keywords.put("keyword",keyword);
        // A new keyword starts at 0 hits; updateHitTimes raises the count later.
        keywords.put("hitTimes",0);
        return keywords;
    }

    /**
     * 更新搜索次数
     */
    public AVObject updateHitTimes(AVObject result) {
        // Changes the given object in place and returns the same instance. The +1 is applied only
        // when the object is saved.
        result.increment("hitTimes");
        return result;
    }

    /**
     * 查询可用的热门搜索词汇，按搜索次数降序排列
     */
    public AVQuery<AVObject> queryHotSearchKeywords() throws AVException {

        AVQuery<AVObject> avQuery = new AVQuery<>("SearchKeywords");
        avQuery.setCachePolicy(AVQuery.CachePolicy.NETWORK_ONLY);
        // Only keywords flagged usable are listed, most-searched first.
        avQuery.whereEqualTo("usable",true);
        avQuery.orderByDescending("hitTimes");
        return avQuery;
    }

    /**
     * 提交推荐城市
     * @param keyword 关键词，如香港
     * @param androidId 设备ID
     * @param userId 用户ID
     * @return 推荐城市对象
     */
    public AVObject insertSuggestCity(String keyword,String androidId,String userId) {
        AVObject avObject = new AVObject("SuggestCity");
        avObject.put("keyword",keyword);
        avObject.put("deviceId",androidId);
        avObject.put("userId",userId);
        return avObject;
    }

    /**
     * 查询推荐城市
     */
    public AVQuery<AVObject> querySuggestCity(String keyword,String androidId,String userId) {
        AVQuery<AVObject> avQuery = new AVQuery<>("SuggestCity");
        avQuery.setCachePolicy(AVQuery.CachePolicy.NETWORK_ONLY);
        // All three fields must match, so the same keyword sent from another device or by another
        // user is a separate entry.
        avQuery.whereEqualTo("keyword",keyword);
        avQuery.whereEqualTo("deviceId",androidId);
        avQuery.whereEqualTo("userId",userId);
        return avQuery;
    }

    /**
     * 更新已提交推荐城市的用户ID
     */
    public AVObject updateSuggestCity(String objectId,String userId) {

        // Only userId is set on the reference, so saving it changes that one field of the existing
        // row.
        AVObject avObject = AVObject.createWithoutData("SuggestCity",objectId);
        avObject.put("userId",userId);
        return avObject;
    }

    // ------------------------------ 个人Poi --------------------------------------
    /**
     * 查询个人poi
     * @param userId 用户id
     * @return 个人poi查询对象
     */
    public AVQuery<AVObject> queryPersonalPoi(@NonNull String userId) {
        AVQuery<AVObject> avQuery=new AVQuery<>("PersonalPOIs");
        avQuery.setCachePolicy(AVQuery.CachePolicy.NETWORK_ONLY);
        // Personal POIs are filtered by the sjbUserId field. The cityMapId pointer is included so
        // each result carries its city map.
        avQuery.whereEqualTo("sjbUserId",userId);
        avQuery.include("cityMapId");
        return avQuery;
    }

    /**
     * 插入个人poi
     * @param poi 个人poi对象
     * @return 返回插入个人poi对象
     */
    public AVObject insertPersonalPoi(@NonNull PersonalPoi poi) {
        // The entity builds its own AVObject; this method only passes it through.
        return poi.getAVObject();
    }

    // --------------------------------- 用户登录 ------------------------------------
    /**
     * 按昵称查询LeanCloud后台是否已存在该用户
     * @param userInfo 登录用户信息
     * @return 用户是否存在查询对象
     */
    public AVQuery<AVUser> queryUser(@NonNull UserInfo userInfo) {
        AVQuery<AVUser> avQuery=AVUser.getQuery();
        // Users are found by username, which insertUserInfo sets to the same nick, so a non-empty
        // result means this nick is already registered.
        avQuery.whereEqualTo("username", userInfo.nick);
        return avQuery;
    }

    /**
     * 向LeanCloud后台注册用户，存放其昵称、邮箱和电话
     * @param userInfo 登录用户信息
     * @return 用户信息对象
     */
    public AVUser insertUserInfo(@NonNull UserInfo userInfo) {
        // 用户注册
        AVUser user=new AVUser();
        user.setUsername(userInfo.nick);
        user.setPassword("<user-password>");
        // Email and mobile are set only when non-empty. The mobile number is stored twice, in the
        // built-in mobile phone field and in a custom phone field.
        if (!TextUtils.isEmpty(userInfo.email)) {
            user.setEmail(userInfo.email);
        }
        if (!TextUtils.isEmpty(userInfo.mobile)) {
            user.setMobilePhoneNumber(userInfo.mobile);
            user.put("phone",userInfo.mobile);
        }
        // The returned user is not registered yet; the caller must sign it up.
        user.put("platform","android");
        return user;
    }
}
