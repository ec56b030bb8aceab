/*
 * Fetches records as XML from the supplier's HTTP service and, when asked, upserts each one into
 * the CACHE_RECORD table; it also deletes old room rates. The URL and JdbcTemplate are static and
 * set through instance setters, so a setter must run before any static method that uses them. load
 * both stores records and collects the hotel codes they belong to. reload sends such a code list
 * back as a hotel= filter. reloadChanged chains a non-storing load of changed records into reload.
 */
package com.tallevia.hotelbesdk.cache;

import com.tallevia.hotelbesdk.utils.Hotelbe_Biz_Exception;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * 缓存的取数与存储：按条件从供应商酒店服务取数据(XML)，存入缓存数据库的 CACHE_RECORD 表。
 * 供应商地址和数据源由 Spring 配置注入，供各缓存任务的静态 work 方法共用。
 */
public class HotelbeCache {
    private static Logger logger = Logger.getLogger(HotelbeCache.class);

    /** 城市、地标和品牌 */
    public static final String CITY_KINDS = "city,landmark,brand";

    /** 酒店、房型、酒店设施、交通信息、接受的信用卡 */
    public static final String HOTEL_KINDS = "hotel,roomtype,facility,traffic,creditcard";

    /** 价格计划、房型价格和担保政策 */
    public static final String RATE_KINDS = "rateplan,roomrate,guarantee";

    /**
     * Base address; load appends "?" and the query, so it should carry no query string of its own.
     */
    private static String supplierUrl;

    /**
     * Stays null until setDataSource runs; load with store=false and reload of an empty list never
     * touch it.
     */
    private static JdbcTemplate jdbcTemplate;

    /**
     * Writes the static field, so every instance shares the value and the last call wins.
     */
    public void setSupplierUrl(String supplierUrl) {
        HotelbeCache.supplierUrl = supplierUrl;
    }

    public void setDataSource(DataSource dataSource) {
        HotelbeCache.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * 按查询条件从供应商取数据，store 为 true 时存入缓存(同种类同代码的记录被替换)，返回数据所属的酒店代码
     */
    public static Set<String> load(String query, boolean store) throws Exception {
        // The query is appended verbatim, so callers must pass values that are already valid in a
        // URL, such as comma lists of codes.
        HttpURLConnection conn = (HttpURLConnection) new URL(supplierUrl + "?" + query).openConnection();
        // Any status other than 200, redirects included, aborts before the body is read.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Hotelbe_Biz_Exception("供应商服务返回错误: " + conn.getResponseCode());
        }
        NodeList records;
        // parse builds the whole DOM before the stream closes, so the NodeList stays usable
        // afterwards.
        try (InputStream in = conn.getInputStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A response that contains a DOCTYPE declaration makes parse throw instead of being
            // read.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // "*" matches every descendant of the root in document order, not just its children,
            // so nested elements count as records too.
            records = factory.newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("*");
        }
        // Keeps first-seen order and drops repeats: nine records of hotel SOHOTO1001 yield one
        // entry.
        Set<String> hotels = new LinkedHashSet<String>();
        for (int i = 0; i < records.getLength(); i++) {
            Element record = (Element) records.item(i);
            String kind = record.getTagName();
            // A hotel element names itself by code, and other kinds point to a hotel through a
            // hotel attribute. A missing attribute reads as "", which trimToNull turns into null,
            // so a city or brand record adds nothing.
            String hotel = StringUtils.trimToNull("hotel".equals(kind) ? record.getAttribute("code") : record.getAttribute("hotel"));
            if (hotel != null) {
                hotels.add(hotel);
            }
            if (store) {
                StringBuilder data = new StringBuilder();
                NamedNodeMap attributes = record.getAttributes();
                for (int j = 0; j < attributes.getLength(); j++) {
                    data.append(attributes.item(j)).append(' ');
                }
                // H2's MERGE ... KEY (KIND, CODE) updates the row with the same kind and code or
                // inserts a new one. The same code under two kinds gives two rows. A record
                // without code gets CODE "", so such records overwrite each other within a kind.
                jdbcTemplate.update("MERGE INTO CACHE_RECORD (KIND, CODE, CITY, HOTEL, STAY_DATE, DATA) KEY (KIND, CODE) VALUES (?, ?, ?, ?, ?, ?)",
                        kind, record.getAttribute("code"), StringUtils.trimToNull(record.getAttribute("city")), hotel,
                        StringUtils.trimToNull(record.getAttribute("date")), data.toString().trim());
            }
        }
        // The count covers every element returned, stored or not.
        logger.info("供应商返回" + records.getLength() + "条数据: " + query);
        return hotels;
    }

    /**
     * 重新载入所列酒店的指定种类数据
     */
    public static void reload(Collection<String> hotels, String kinds) throws Exception {
        // An empty list sends no request. ["A","B"] with HOTEL_KINDS sends
        // kind=hotel,roomtype,facility,traffic,creditcard&hotel=A,B.
        if (!hotels.isEmpty()) {
            load("kind=" + kinds + "&hotel=" + StringUtils.join(hotels, ","), true);
        }
    }

    /**
     * 重新载入在 startTime 至 endTime(yyyyMMddHHmm)之间有指定种类数据变化的酒店的 kinds 数据
     */
    public static void reloadChanged(String changedKinds, String startTime, String endTime, String kinds) throws Exception {
        // The inner load stores nothing and only collects the hotels with changes. The outer
        // reload then stores the kinds for just those hotels, so two requests are made unless no
        // hotel changed.
        reload(load("kind=" + changedKinds + "&from=" + startTime + "&to=" + endTime, false), kinds);
    }

    /**
     * 删除入住日期在 endTime(yyyy-MM-dd)之前的房型价格
     */
    public static void clearRoomRates(String endTime) {
        // STAY_DATE holds text, and zero-padded yyyy-MM-dd strings sort in calendar order. Rows
        // with a null STAY_DATE never match, so they are kept.
        int count = jdbcTemplate.update("DELETE FROM CACHE_RECORD WHERE KIND = 'roomrate' AND STAY_DATE < ?", endTime);
        logger.info("清除" + endTime + "之前的房型价格" + count + "条");
    }
}
