package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import jxl.Workbook;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the company's app server (MainActivity's APPSERVER), which can't be had here: a
 * small HTTP server on this machine's loopback.
 * GET PATH?yblsh=S answers {"Code":"0000","Result":[S's roll from rolls.json beside this file]}; a
 * serial that the file doesn't hold comes back as a row with 面料编码 null, a blank one as Code
 * "1001" with a Msg.
 * POST PATH/Upload reads the multipart part "file" as an .xls workbook and answers with the number
 * of stock-take rows under its header row; no such part is Code "1002", an unreadable file "9999".
 */
public class AppServer {

    public static final String PATH = "/api/YnDyeFabPanCun";
    private static final File ROLLS = new File("stubs/server/rolls.json");

    private final HttpServer server;

    /** Starts on the given loopback port, 0 for a free one. */
    public AppServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            answer = exchange.getRequestURI().getPath().equals(PATH + "/Upload")
                    ? upload(exchange) : query(exchange.getRequestURI().getRawQuery());
        } catch (Exception e) {
            answer = error("9999", "请求无法处理：" + e.getMessage());
        }
        byte[] body = answer.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject query(String rawQuery) throws Exception {
        String yblsh = "";
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            if (pair.startsWith("yblsh=")) {
                yblsh = URLDecoder.decode(pair.substring("yblsh=".length()), "UTF-8");
            }
        }
        if (yblsh.trim().isEmpty()) {
            return error("1001", "验布流水号不能为空！");
        }
        JSONArray rolls = new JSONArray(new String(Files.readAllBytes(ROLLS.toPath()), UTF_8));
        JSONObject row = new JSONObject().put("验布流水号", yblsh).put("面料编码", JSONObject.NULL);
        for (int i = 0; i < rolls.length(); i++) {
            if (rolls.getJSONObject(i).getString("验布流水号").equals(yblsh)) {
                row = rolls.getJSONObject(i);
            }
        }
        return new JSONObject().put("Code", "0000").put("Result", new JSONArray().put(row));
    }

    private JSONObject upload(final HttpExchange exchange) throws Exception {
        RequestContext request = new RequestContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            public int getContentLength() {
                return -1;
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        };
        List<FileItem> files = new FileUpload(new DiskFileItemFactory()).parseParameterMap(request).get("file");
        if (files == null) {
            return error("1002", "未收到上传的盘存表格！");
        }
        Workbook workbook = Workbook.getWorkbook(files.get(0).getInputStream());
        int rows = workbook.getSheet(0).getRows() - 1;
        workbook.close();
        return new JSONObject().put("Code", "0000").put("Result", "上传成功，共接收盘存记录 " + rows + " 条！");
    }

    private static JSONObject error(String code, String msg) {
        return new JSONObject(Map.of("Code", code, "Msg", msg));
    }
}
