/*
 * Builds the parameter maps for the car and car-source endpoints and sends them through BaseDAL's
 * get, post and upload helpers. The caller's AjaxCallBack is passed along, so every result arrives
 * asynchronously and nothing is returned. The user cached at construction supplies the user id.
 * Some methods re-read the cached user before building their map, and that refresh stays on the
 * instance for later calls. Key spelling and casing differ between endpoints ("userid" against
 * "userId", "clbh" against "CLBH") and must stay exactly as written for each endpoint. A static
 * helper also supplies the fixed list of car length choices.
 */
package com.valrolor.android.com.dal;

import android.content.Context;

import com.valrolor.android.activity.CacheData;
import com.valrolor.android.com.entity.User;
import com.jalnedex.nox.android.http.BaseDAL;
import com.jalnedex.nox.android.http.entity.FormFile;
import com.jalnedex.nox.android.http.http.AjaxCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarDal extends BaseDAL {
    /**
     * Set from CacheData in the constructor and replaced by findMyCarSourceById, findMyOrder,
     * postGpsData and postCzStopData. Methods that do not refresh it use whatever user was read
     * last.
     */
    private User user;
    /**
     * Kept only so that the cached user can be read again later.
     */
    private Context mContext;

    public CarDal(Context context) {
        super(context);
        mContext = context;
        user = CacheData.getUser(context);
    }

    /**
     * 获取车列表信息
     *
     * @param pageNum
     * @param myCallBack
     */
    public void listMyCar(int pageNum, AjaxCallBack myCallBack) {
        // A new map is built for every call, so parameters never leak between requests.
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("userid", user.getUserId());
        // The page number is sent as decimal text, e.g. 2 becomes "2".
        mp.put("page", pageNum + "");
        get("http://www.freight.example/android/iwly/listClxxforAndroid", myCallBack, mp);
    }

    /**
     * 获取全部车列表信息
     *
     * @param myCallBack
     */
    public void listAllMyCar(AjaxCallBack myCallBack) {
        Map<String, String> mp = new HashMap<String, String>();
        // Sends no page parameter, unlike listMyCar.
        mp.put("userid", user.getUserId());
        get("http://www.freight.example/android/iwly/findMyClxxforAndroid", myCallBack, mp);
    }

    /**
     * 获取编码表参数
     *
     * @param myCallBack
     */
    public void listEnum(AjaxCallBack myCallBack) {
        // Only the user id is sent. The code-table contents come entirely from the reply.
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("userid", user.getUserId());
        get("http://www.freight.example/android/iwly/listParamsforAndroid", myCallBack, mp);
    }

    /**
     * 发布车信息
     *
     * @param myCallBack
     * @param fileList
     * @param city
     * @param carNo
     * @param carLong
     * @param CLKD
     * @param carWeight
     * @param carType
     * @param carBoard
     * @param carState
     * @param linkMan
     * @param linkPhone
     * @param idCard
     */
    public void postMyCarData(AjaxCallBack myCallBack, List<FormFile> fileList,
                              Map<String, String> city, String carNo, String carLong,
                              String CLKD, String carWeight, String carType, String carBoard,
                              String carState, String linkMan, String linkPhone, String idCard) {
        Map<String, String> mp = new HashMap<String, String>();
        // Text fields go under these exact keys ("userId", "CLKD", "IdCard") along with fileList
        // through BaseDAL.upload.
        mp.put("userId", user.getUserId());
        mp.put("carNo", carNo);
        mp.put("carLong", carLong);
        mp.put("CLKD", CLKD);
        mp.put("carWeight", carWeight);
        // The city map itself must not be null. A missing provinceName, cityName or areaName is
        // sent as an empty string rather than dropped.
        mp.put("province", city.get("provinceName") == null ? "" : city.get("provinceName"));
        mp.put("city", city.get("cityName") == null ? "" : city.get("cityName"));
        mp.put("area", city.get("areaName") == null ? "" : city.get("areaName"));
        mp.put("carType", carType);
        mp.put("carBoard", carBoard);
        mp.put("carState", carState);
        mp.put("linkMan", linkMan);
        mp.put("linkPhone", linkPhone);
        mp.put("IdCard", idCard);
        // Multipart upload, so the files in fileList travel in the same request as the fields.
        upload("http://www.freight.example/android/iwly/createUserCLxxAndroid", myCallBack, mp, fileList);
    }

    /**
     * 根据ID获取 车信息
     *
     * @param carId
     * @param myCallBack
     */
    public void findMyCarById(String carId, AjaxCallBack myCallBack) {
        // Reads one car by the id passed in, scoped to the cached user's id.
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("userid", user.getUserId());
        mp.put("id", carId);
        get("http://www.freight.example/android/iwly/viewCLxxInfoAndroid", myCallBack, mp);
    }

    /**
     * 修改车信息
     *
     * @param myCallBack
     * @param fileList
     * @param city
     * @param carNo
     * @param carLong
     * @param CLKD
     * @param carWeight
     * @param carType
     * @param carBoard
     * @param carState
     * @param linkMan
     * @param linkPhone
     * @param idCard
     * @param carId
     */
    public void editMyCarData(AjaxCallBack myCallBack, List<FormFile> fileList,
                              Map<String, String> city, String carNo, String carLong,
                              String CLKD, String carWeight, String carType, String carBoard,
                              String carState, String linkMan, String linkPhone, String idCard,
                              String carId) {
        // Same field set as postMyCarData. The only addition is the car being changed.
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("userId", user.getUserId());
        mp.put("carNo", carNo);
        mp.put("carLong", carLong);
        mp.put("CLKD", CLKD);
        mp.put("carWeight", carWeight);
        mp.put("province", city.get("provinceName") == null ? "" : city.get("provinceName"));
        mp.put("city", city.get("cityName") == null ? "" : city.get("cityName"));
        mp.put("area", city.get("areaName") == null ? "" : city.get("areaName"));
        mp.put("carType", carType);
        mp.put("carBoard", carBoard);
        mp.put("carState", carState);
        mp.put("linkMan", linkMan);
        mp.put("linkPhone", linkPhone);
        mp.put("IdCard", idCard);
        // The car id goes under lowercase "clbh", while the car-source methods send the car id as
        // "CLBH".
        mp.put("clbh", carId);
        upload("http://www.freight.example/android/iwly/doModifyUserCLxxAndroid", myCallBack, mp, fileList);
    }

    /**
     * 发布车源
     *
     * @param myCallBack
     * @param startCity
     * @param endCity
     * @param wayTo
     * @param carId
     * @param carNo
     * @param travelType
     * @param realTime
     * @param startDate
     * @param endDate
     * @param useFul
     * @param remark
     */
    public void postCarSource(AjaxCallBack myCallBack, Map<String, String> startCity,
                              Map<String, String> endCity, String wayTo, String carId,
                              String carNo, String travelType, String realTime,
                              String startDate, String endDate, String useFul, String remark) {
        // Sent with post, not get. Both city maps are read with the same provinceName, cityName
        // and areaName keys, and missing entries become empty strings.
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("userId", user.getUserId());
        mp.put("startProvince", startCity.get("provinceName") == null ? "" : startCity.get("provinceName"));
        mp.put("startCity", startCity.get("cityName") == null ? "" : startCity.get("cityName"));
        mp.put("startArea",startCity.get("areaName") == null ? "" : startCity.get("areaName"));
        mp.put("endProvince", endCity.get("provinceName") == null ? "" : endCity.get("provinceName"));
        mp.put("endCity", endCity.get("cityName") == null ? "" : endCity.get("cityName"));
        mp.put("endArea", endCity.get("areaName") == null ? "" : endCity.get("areaName"));
        mp.put("wayTo", wayTo);
        // The chosen car's id is sent as uppercase "CLBH".
        mp.put("CLBH", carId);
        mp.put("carNo", carNo);
        mp.put("travelType", travelType);
        mp.put("realTime", realTime);
        mp.put("startDate", startDate);
        mp.put("endDate", endDate);
        mp.put("useFul", useFul);
        mp.put("remark", remark);
        post("http://www.freight.example/android/iwly/createCyxxAndroid", myCallBack, mp);
    }

    /**
     * 查询我的车源
     *
     * @param pageNum
     * @param startDate
     * @param endDate
     * @param myCallBack
     */
    public void listMyCarSource(int pageNum, String startDate, String endDate, AjaxCallBack myCallBack) {
        // Used by CarSourceManageList, which passes its count of pages already requested, so the
        // first page goes out as "0". The two dates are sent as the text shown on its buttons.
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("userid", user.getUserId());
        mp.put("starDate", startDate);
        mp.put("endDate", endDate);
        mp.put("page", pageNum + "");
        get("http://www.freight.example/android/iwly/listMyCyxxforAndroid", myCallBack, mp);
    }

    /**
     * 删除车源信息
     *
     * @param sourceId
     * @param myCallBack
     */
    public void deleteMyCarSource(String sourceId, AjaxCallBack myCallBack) {
        // Both the user id and the sourceId are sent, and the result only reports success or
        // failure through the callback.
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("userid", user.getUserId());
        mp.put("sourceId", sourceId);
        get("http://www.freight.example/android/iwly/doRemoveCyxxAndroid", myCallBack, mp);
    }

    /**
     * 根据ID查询我的车源
     *
     * @param sourceId
     * @param myCallBack
     */
    public void findMyCarSourceById(String sourceId, AjaxCallBack myCallBack) {
        // The cached user is read again before its id is used, so this call sees the user stored
        // most recently.
        user = CacheData.getUser(mContext);
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("userid", user.getUserId());
        mp.put("sourceId", sourceId);
        get("http://www.freight.example/android/iwly/viewCyClxxInfoAndroid", myCallBack, mp);
    }

    /**
     * 修改发布车源
     *
     * @param myCallBack
     * @param sourceId
     * @param startCity
     * @param endCity
     * @param wayTo
     * @param carId
     * @param carNo
     * @param travelType
     * @param realTime
     * @param startDate
     * @param endDate
     * @param useFul
     * @param remark
     * @param cyzt
     */
    public void postEditCarSource(AjaxCallBack myCallBack, String sourceId, Map<String, String> startCity,
                                  Map<String, String> endCity, String wayTo, String carId,
                                  String carNo, String travelType, String realTime,
                                  String startDate, String endDate, String useFul, String remark, String cyzt) {
        // Mirrors postCarSource, adding the sourceId of the entry being changed and the cyzt
        // value.
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("userId", user.getUserId());
        mp.put("sourceId", sourceId);
        mp.put("startProvince", startCity.get("provinceName") == null ? "" : startCity.get("provinceName"));
        mp.put("startCity", startCity.get("cityName") == null ? "" : startCity.get("cityName"));
        mp.put("startArea", startCity.get("areaName") == null ? "" : startCity.get("areaName"));
        mp.put("endProvince", endCity.get("provinceName") == null ? "" : endCity.get("provinceName"));
        mp.put("endCity", endCity.get("cityName") == null ? "" : endCity.get("cityName"));
        mp.put("endArea", endCity.get("areaName") == null ? "" : endCity.get("areaName"));
        mp.put("wayTo", wayTo);
        mp.put("CLBH", carId);
        mp.put("carNo", carNo);
        mp.put("travelType", travelType);
        mp.put("realTime", realTime);
        mp.put("startDate", startDate);
        mp.put("endDate", endDate);
        mp.put("useFul", useFul);
        mp.put("remark", remark);
        // The cyzt argument goes under uppercase "CYZT".
        mp.put("CYZT", cyzt);
        post("http://www.freight.example/android/iwly/doModifyCyxxAndroid", myCallBack, mp);
    }

    /**
     * 查询车源信息
     *
     * @param pageNum
     * @param startCityNames
     * @param endCityNames
     * @param cylx
     * @param cllx
     * @param clzk
     * @param myCallBack
     */
    public void listCarSource(int pageNum, String startCityNames,
                              String endCityNames,
                              String cylx, String cllx, String clzk, AjaxCallBack myCallBack) {
        // Sends no user id, so the query is not limited to the current user. The start and end
        // city names go under the keys "cycfd" and "cyddd", which CarSourceManageList also reads
        // back from its own replies.
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("page", pageNum + "");
        mp.put("cycfd", startCityNames);
        mp.put("cyddd", endCityNames);
        mp.put("cylx", cylx);
        mp.put("cllx", cllx);
        mp.put("clzk", clzk);
        post("http://www.freight.example/android/iwly/listCyxxforAndroid", myCallBack, mp);
    }
    /**
     * 查询订单跟踪
     *
     * @param myCallBack
     */
    public void findMyOrder(AjaxCallBack myCallBack) {
        // The cached user is refreshed before use, and its id is the only parameter.
        user = CacheData.getUser(mContext);
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("userId", user.getUserId());
        get("http://www.freight.example/android/iwly/getBusInfoByUserId", myCallBack, mp);
    }
    /**
     * 车主上传GPS数据
     *
     * @param orderId
     * @param carId
     * @param latitude
     * @param longitude
     * @param province
     * @param city
     * @param area
     * @param addressString
     * @param myCallBack
     */
    public void postGpsData(String orderId, String carId,
                            String latitude, String longitude, String province,
                            String city, String area, String addressString,
                            AjaxCallBack myCallBack) {
        // The cached user is refreshed before use. Coordinates and address parts are passed
        // through as text, unchanged.
        user = CacheData.getUser(mContext);
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("userId", user.getUserId());
        mp.put("orderId", orderId);
        mp.put("carId", carId);
        mp.put("latitude", latitude);
        mp.put("longitude", longitude);
        mp.put("province", province);
        mp.put("city", city);
        mp.put("area", area);
        mp.put("address", addressString);
        post("http://www.freight.example/android/iwly/doCreateBusLocation", myCallBack, mp);
    }

    /**
     * Posts only the car id and sends no user id. Any location history comes back through the
     * callback.
     */
    public void queryHistoryGPS(String carId,AjaxCallBack myCallBack){
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("carId",carId);
        post("http://www.freight.example/android/iwly/getBusLocationById",myCallBack,mp);
    }

    /**
     * 车主上报停车信息
     *
     * @param orderId
     * @param carId
     * @param hzIds
     * @param latitude
     * @param longitude
     * @param addressString
     * @param myCallBack
     */
    public void postCzStopData(String orderId, String carId,
                            String hzIds, String latitude, String longitude,String addressString,
                            AjaxCallBack myCallBack) {
        // The cached user is refreshed before use, and this is the only request that also sends
        // the user's name and phone number.
        user = CacheData.getUser(mContext);
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("userId", user.getUserId());
        mp.put("userName", user.getUserName());
        mp.put("userTel", user.getUserTel());
        // The order id goes under lowercase "orderid", while postGpsData sends it as "orderId".
        mp.put("orderid", orderId);
        mp.put("carId", carId);
        mp.put("hzIds", hzIds);
        mp.put("latitude", latitude);
        mp.put("longitude", longitude);
        mp.put("address", addressString);
        post("http://www.freight.example/android/iwly/doBusTime", myCallBack, mp);
    }

    /**
     * gps 上传到货主页面
     *
     * @param lat
     * @param lng
     * @param address
     * @param id
     * @param myCallBack
     */
    public void postGpsDataToHz(String lat, String lng, String address,
                                String id, AjaxCallBack myCallBack) {
        // Sends no user id. The position is tied to the request only through the id argument.
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("lat", lat);
        mp.put("lng", lng);
        mp.put("address", address);
        mp.put("id", id);
        post("http://www.freight.example/android/iwly/responseLocation", myCallBack, mp);
    }

    /**
     * 车长
     */
    public static List<Map<String, String>> queryLong() {
        // Built locally with no network call, and a new list is returned each time, so callers may
        // change it freely.
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        // The first choice has an empty id with the label for "all". Passing that id as a filter
        // value sends an empty string.
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("id", "");
        mp.put("value", "全部");
        results.add(mp);

        mp = new HashMap<String, String>();
        // Each id is a length in metres written as text, and its label is the same number followed
        // by the metre sign, e.g. "4.2" with "4.2米".
        mp.put("id", "4.2");
        mp.put("value", "4.2米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "5");
        mp.put("value", "5米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "6.2");
        mp.put("value", "6.2米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "6.8");
        mp.put("value", "6.8米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "7.2");
        mp.put("value", "7.2米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "7.5");
        mp.put("value", "7.5米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "7.7");
        mp.put("value", "7.7米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "7.8");
        mp.put("value", "7.8米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "8");
        mp.put("value", "8米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "8.7");
        mp.put("value", "8.7米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "9.6");
        mp.put("value", "9.6米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "12");
        mp.put("value", "12米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "12.5");
        mp.put("value", "12.5米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "13");
        mp.put("value", "13米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "13.5");
        mp.put("value", "13.5米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "16");
        mp.put("value", "16米");
        results.add(mp);

        mp = new HashMap<String, String>();
        mp.put("id", "17.5");
        mp.put("value", "17.5米");
        results.add(mp);

        mp = new HashMap<String, String>();
        // The last choice uses the "other" text as both id and label. There are 19 choices in all,
        // in ascending length between the first and the last.
        mp.put("id", "其它");
        mp.put("value", "其它");
        results.add(mp);

        return results;
    }
}
