/*
 * Turns an init type and mode into supplier requests. City, landmark and brand records are loaded
 * for all cities regardless of the cities argument. For hotel or rate data, one non-storing hotel
 * query filtered by the mode selects the hotel codes. That list is then reused to reload each
 * requested group. The cities string is passed verbatim, e.g. "PEK,SHA".
 */
package com.tallevia.hotelbesdk.cache.job;

import com.tallevia.hotelbesdk.cache.HotelbeCache;

import java.util.Set;

/**
 * 初始化缓存
 */
public class InitCacheJob {

    /**
     * 初始化模式：INCLUDE 导入所传城市的酒店数据，EXCLUDE 导入除所传城市外其他城市的酒店数据
     */
    public enum ENUM_INITMODE {
        INITMODE_INCLUDE, INITMODE_EXCLUDE
    }

    /**
     * 初始化类型：CITYLANDMARK 城市、地标和品牌；HOTELINFO 酒店、房型、酒店设施、交通信息、接受的信用卡；
     * PLANRATE 价格计划、房型价格和担保政策；组合的类型导入各部分之和
     */
    public enum ENUM_INITTYPE {
        /**
         * The three flags are independent switches, and each combined constant equals the OR of
         * its parts.
         */
        INITTYPE_CITYLANDMARK(true, false, false),
        INITTYPE_HOTELINFO(false, true, false),
        INITTYPE_PLANRATE(false, false, true),
        INITTYPE_CITYLANDMARK_HOTELINFO(true, true, false),
        INITTYPE_HOTELINFO_PLANRATE(false, true, true),
        INITTYPE_CITYLANDMARK_HOTELINFO_PLANRATE(true, true, true);

        private final boolean cityLandmark;
        private final boolean hotelInfo;
        private final boolean planRate;

        ENUM_INITTYPE(boolean cityLandmark, boolean hotelInfo, boolean planRate) {
            this.cityLandmark = cityLandmark;
            this.hotelInfo = hotelInfo;
            this.planRate = planRate;
        }
    }

    /**
     * @param cities 城市代码，以","分隔
     */
    public static void work(String cities, ENUM_INITMODE mode, ENUM_INITTYPE type) throws Exception {
        if (type.cityLandmark) {
            HotelbeCache.load("kind=" + HotelbeCache.CITY_KINDS, true);
        }
        if (type.hotelInfo || type.planRate) {
            String query = "kind=hotel";
            // A null mode adds no city filter, so every hotel the supplier returns is selected.
            if (mode == ENUM_INITMODE.INITMODE_INCLUDE) {
                query += "&city=" + cities;
            } else if (mode == ENUM_INITMODE.INITMODE_EXCLUDE) {
                query += "&exclude=" + cities;
            }
            // store=false means hotel records are stored only through HOTEL_KINDS, which includes
            // hotel. A rate-only type therefore stores no hotel rows.
            Set<String> hotels = HotelbeCache.load(query, false);
            if (type.hotelInfo) {
                HotelbeCache.reload(hotels, HotelbeCache.HOTEL_KINDS);
            }
            if (type.planRate) {
                HotelbeCache.reload(hotels, HotelbeCache.RATE_KINDS);
            }
        }
    }
}
