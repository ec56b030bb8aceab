/*
 * Reloads all eight hotel and rate kinds for the listed codes; an empty list sends no request.
 */
package com.tallevia.hotelbesdk.cache.job;

import com.tallevia.hotelbesdk.cache.HotelbeCache;

import java.util.List;

/**
 * 更新指定酒店的缓存：重新载入所列酒店的酒店信息和价格数据
 */
public class UpdateHotelsCacheJob {

    public static void work(List<String> hotelCodes) throws Exception {
        HotelbeCache.reload(hotelCodes, HotelbeCache.HOTEL_KINDS + "," + HotelbeCache.RATE_KINDS);
    }
}
