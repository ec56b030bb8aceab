/*
 * Checked, message-only exception, thrown by HotelbeCache.load on a non-200 status.
 */
package com.tallevia.hotelbesdk.utils;

/**
 * HOTEL-BE 业务异常
 */
public class Hotelbe_Biz_Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public Hotelbe_Biz_Exception(String message) {
        super(message);
    }
}
