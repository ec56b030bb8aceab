/*
 * Starts a separate process from stubs/SupplierStub.java that serves a generated XML file on a
 * free port. Each test then runs HotelbeLoaderMain.main in-process with a command string, captures
 * its stdout and counts rows in a shared H2 in-memory database. All tests share the one supplier
 * process and the NOW timestamp. The CACHE_RECORD table is dropped before each test. Two tests
 * bypass main: one drives the update tools against a local HttpServer that holds a request, the
 * other triggers a Quartz job that main's auto command scheduled.
 */
package com.tallevia.hotelbeloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tallevia.hotelbeloader.tools.UpdateCacheTool;
import com.tallevia.hotelbeloader.tools.UpdateRoomRateCacheTool;
import com.tallevia.hotelbeloader.tools.UpdateRoomTypeCacheTool;
import com.tallevia.hotelbesdk.cache.HotelbeCache;

import hirondelle.date4j.DateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * 以 HotelbeLoaderMain.main 运行各命令，取数自供应商服务替身(stubs/SupplierStub.java)，存入内存数据库
 */
public class HotelbeLoaderMainTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive with no open connection, so rows
     * written by main are still there for later count() connections.
     */
    static final String DB_URL = "jdbc:h2:mem:hotelbe;DB_CLOSE_DELAY=-1";

    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    /**
     * Captured once, so the data's changed and date attributes and the date-relative expectations
     * agree.
     */
    static final DateTime NOW = DateTime.now(TimeZone.getDefault());

    static Process supplier;

    @BeforeClass
    public static void startSupplier() throws Exception {
        // SOHOTO1001(北京)刚有变化，SOHOTO2001(上海)五天前有变化
        Path data = Paths.get("target", "supplier-test.xml");
        // 2 cities + 1 landmark + 1 brand = 4 records for all cities, plus 9 per hotel, 22 records
        // in all.
        Files.write(data, ("<supplier><city code='PEK'/><city code='SHA'/><landmark code='PEK-L01' city='PEK'/><brand code='B01'/>"
                + hotel("SOHOTO1001", "PEK", NOW) + hotel("SOHOTO2001", "SHA", NOW.minusDays(5)) + "</supplier>")
                .getBytes(StandardCharsets.UTF_8));
        int port;
        // Binding port 0 makes the system pick a free port, which is released at once for the
        // child to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The java launcher runs a single .java source file directly, so the child needs no
        // compile step.
        supplier = new ProcessBuilder(JAVA, "stubs/SupplierStub.java", data.toString(), String.valueOf(port)).inheritIO().start();
        // Polls every 100 ms and rethrows the last connect error after about 30 seconds.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                if (i > 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("hotelbe.supplier.url", "http://localhost:" + port + "/");
        System.setProperty("hotelbe.db.url", DB_URL);
    }

    /** 一家酒店的 9 条数据，其中房型价格一条入住日期为五天前，一条为明天 */
    static String hotel(String code, String city, DateTime changed) {
        // Each record, the hotel element included, carries hotel and changed. Only the hotel
        // element has city, so a city filter can select only hotel records.
        String attributes = " hotel='" + code + "' changed='" + changed.format("YYYYMMDDhhmm") + "'";
        StringBuilder records = new StringBuilder("<hotel code='" + code + "' city='" + city + "'" + attributes + "/>");
        for (String kind : "roomtype,facility,traffic,creditcard,rateplan,guarantee".split(",")) {
            records.append("<" + kind + " code='" + code + "-" + kind + "'" + attributes + "/>");
        }
        for (DateTime date : new DateTime[] { NOW.minusDays(5), NOW.plusDays(1) }) {
            // The date in the code keeps the two rates apart under the (KIND, CODE) key, and date
            // fills STAY_DATE.
            records.append("<roomrate code='" + code + "-" + date.format("YYYYMMDD") + "' date='" + date.format("YYYY-MM-DD") + "'" + attributes + "/>");
        }
        return records.toString();
    }

    @AfterClass
    public static void stopSupplier() {
        supplier.destroy();
    }

    @Before
    public void emptyCache() throws Exception {
        // count returns 0 for statements without a result set, such as this DDL.
        count("DROP TABLE IF EXISTS CACHE_RECORD");
    }

    /**
     * System.out and System.in are restored in finally even if main throws. Output is decoded as
     * UTF-8 because the expected messages are Chinese.
     */
    static String run(String command, String input) throws Exception {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try {
            HotelbeLoaderMain.main(new String[] { command });
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return buffer.toString("UTF-8");
    }

    /** 执行 SQL，查询时返回第一列的值 */
    static int count(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(DB_URL); Statement statement = conn.createStatement()) {
            // execute returns true only when a result set exists; COUNT(*) always yields exactly
            // one row.
            if (!statement.execute(sql)) {
                return 0;
            }
            ResultSet rs = statement.getResultSet();
            rs.next();
            return rs.getInt(1);
        }
    }

    static int records(String where) throws Exception {
        return count("SELECT COUNT(*) FROM CACHE_RECORD WHERE " + where);
    }

    @Test
    public void initIncludesCitiesAndReloadReplaces() throws Exception {
        // Running twice and still finding 9 rows for SOHOTO1001 shows that MERGE replaces rows.
        // The SHA hotel stays absent, and the 4 records for all cities are there.
        assertTrue(run("-i--typeall--citiesPEK--modeY", "").contains("数据已导完！"));
        run("-i--typeall--citiesPEK--modeY", "");
        assertEquals(4, records("KIND IN ('city', 'landmark', 'brand')"));
        assertEquals(9, records("HOTEL = 'SOHOTO1001'"));
        assertEquals(0, records("HOTEL = 'SOHOTO2001'"));
        assertNull("单次命令不启动定时任务", SchedulerRepository.getInstance().lookup("startQuartz"));
    }

    @Test
    public void initExcludesCitiesAndLoadsOnlyItsType() throws Exception {
        // Only SOHOTO2001's 5 hotel-info rows are expected. The later city run adds the 4 records
        // for all cities and keeps them: 5 + 4 = 9.
        run("-i--typehotel--citiesPEK--modeN", "");
        assertEquals(5, records("HOTEL = 'SOHOTO2001' AND KIND IN ('hotel', 'roomtype', 'facility', 'traffic', 'creditcard')"));
        assertEquals(5, records("1 = 1"));
        run("-i--typecity", "");
        assertEquals(9, records("1 = 1"));
    }

    @Test
    public void updateReloadsHotelsChangedInSpan() throws Exception {
        // Only SOHOTO1001 changed recently. Its 8 kinds give 9 rows because roomrate has two;
        // SOHOTO2001, changed five days ago, is expected untouched.
        assertTrue(run("-u--span2", "").contains("数据已更新！"));
        assertEquals(9, records("HOTEL = 'SOHOTO1001'"));
        assertEquals(9, records("1 = 1"));
    }

    @Test
    public void clearDeletesRoomRatesBeforeSpan() throws Exception {
        // 2 hotels × (rateplan + guarantee + 2 roomrates) = 8 rows, 4 of them room rates. Clearing
        // is expected to drop the two dated five days ago, leaving 6.
        run("-i--typerate--citiesPEK.SHA--modeY", "");
        assertEquals(4, records("KIND = 'roomrate'"));
        assertTrue(run("-c--span3", "").contains("数据已清除！"));
        assertEquals(2, records("KIND = 'roomrate' AND STAY_DATE > CURRENT_DATE"));
        assertEquals(6, records("1 = 1"));
    }

    @Test
    public void updateHotelsReloadsListedHotels() throws Exception {
        // A listed hotel is reloaded whatever its change time, giving its 9 rows.
        assertTrue(run("-s--hotelsSOHOTO2001", "").contains("数据已更新！"));
        assertEquals(9, records("HOTEL = 'SOHOTO2001'"));
        assertEquals(9, records("1 = 1"));
    }

    @Test
    public void helpPrintsTheAskedCommand() throws Exception {
        // The help command reads the asked command name from stdin.
        assertTrue(run("-h", "help i\n").contains("导入数据类型"));
    }

    @Test
    public void rejectsMalformedCommand() throws Exception {
        assertTrue(run("-u--spanx", "").contains("您输入的命令不是内部命令或外部命令"));
    }

    @Test
    public void exitEndsWithStatusOne() throws Exception {
        // Runs in a child JVM with the test classpath, since the command is expected to end its
        // process with status 1.
        Process child = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"),
                HotelbeLoaderMain.class.getName(), "-e").inheritIO().start();
        assertEquals(1, child.waitFor());
    }

    @Test
    public void updateToolsSkipRunsWhileTheirJobRuns() throws Exception {
        UpdateCacheTool update = new UpdateCacheTool();
        UpdateRoomTypeCacheTool roomType = new UpdateRoomTypeCacheTool();
        UpdateRoomRateCacheTool roomRate = new UpdateRoomRateCacheTool();
        update.setSpan("1");
        roomType.setSpan("1");
        roomRate.setSpan("1");
        // The server answers <supplier/>, so a run's first load finds no hotels and reload sends
        // nothing: exactly one request per run.
        for (Runnable work : new Runnable[] { update::work, roomType::work, roomRate::work }) {
            // 供应商服务对第一次请求等到 release 才回答
            AtomicInteger requests = new AtomicInteger();
            CountDownLatch release = new CountDownLatch(1);
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // A thread pool lets later requests be answered while the first is held, so a run that
            // was not skipped raises the count instead of hanging.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                try {
                    if (requests.incrementAndGet() == 1) {
                        release.await();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                byte[] body = "<supplier/>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            // The URL is static, so every HotelbeCache call in this JVM goes to this server until
            // it is set again.
            new HotelbeCache().setSupplierUrl("http://localhost:" + server.getAddress().getPort() + "/");
            Thread first = new Thread(work);
            try {
                first.start();
                // Waits up to 10 s for the background run to reach the held request.
                for (int i = 0; i < 100 && requests.get() == 0; i++) {
                    Thread.sleep(100);
                }
                work.run();
                work.run();
                assertEquals("任务未完时再次运行应跳过", 1, requests.get());
            } finally {
                // Releasing in finally keeps the background run and the server thread from staying
                // blocked when an assertion fails.
                release.countDown();
                first.join();
            }
            work.run();
            server.stop(0);
            // One held request plus one after release: 2.
            assertEquals("任务完成后可再运行", 2, requests.get());
        }
    }

    @Test
    public void autoSchedulesTheToolsAndRunsThem() throws Exception {
        // auto is expected to leave a started scheduler named startQuartz with 4 triggers.
        run("auto", "");
        Scheduler scheduler = SchedulerRepository.getInstance().lookup("startQuartz");
        try {
            assertTrue(scheduler.isStarted());
            assertEquals(4, scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup()).size());
            scheduler.triggerJob(new JobKey("updateRoomTypeCacheJob"));
            for (int i = 0; i < 100 && records("1 = 1") == 0; i++) {
                Thread.sleep(100);
            }
            // Only roomtype is reloaded, and only for the recently changed SOHOTO1001, so exactly
            // one row appears.
            assertEquals(1, records("KIND = 'roomtype' AND HOTEL = 'SOHOTO1001'"));
            assertEquals(1, records("1 = 1"));
        } finally {
            // shutdown(true) waits for running jobs before returning.
            scheduler.shutdown(true);
        }
    }
}
