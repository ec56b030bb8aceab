// 供应商酒店服务的替身(stand-in)，不是真正的供应商服务：供本机试用和测试 hotelbe SDK 的取数。
// 用法: java stubs/SupplierStub.java <数据文件> <端口>
// 每次请求重新读取数据文件，按查询条件筛选其中的记录，以 XML 返回：
//   kind=种类,...    city=城市代码,...    exclude=城市代码,...(排除这些城市)
//   hotel=酒店代码,...    from=yyyyMMddHHmm&to=yyyyMMddHHmm(changed 在此区间内)
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SupplierStub {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            try {
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
                }
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]));
                Element root = doc.getDocumentElement();
                NodeList records = root.getElementsByTagName("*");
                for (int i = records.getLength() - 1; i >= 0; i--) {
                    if (!matches((Element) records.item(i), query)) {
                        root.removeChild(records.item(i));
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
                exchange.sendResponseHeaders(200, out.size());
                exchange.getResponseBody().write(out.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("供应商服务替身已启动: http://localhost:" + args[1] + "/ 数据文件 " + args[0]);
    }

    static boolean matches(Element record, Map<String, String> query) {
        String kind = record.getTagName();
        String city = record.getAttribute("city");
        String changed = record.getAttribute("changed");
        return in(query.get("kind"), kind) && in(query.get("city"), city)
                && (query.get("exclude") == null || !in(query.get("exclude"), city))
                && in(query.get("hotel"), record.getAttribute("hotel".equals(kind) ? "code" : "hotel"))
                && (query.get("from") == null || changed.compareTo(query.get("from")) >= 0 && changed.compareTo(query.get("to")) <= 0);
    }

    // 没有该条件时不筛选
    static boolean in(String list, String value) {
        return list == null || Arrays.asList(list.split(",")).contains(value);
    }
}
