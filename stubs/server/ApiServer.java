// Stand-in for the project's API server: STS credentials made per call (/getStsToken), the uploads
// reported for an order (/ossCallback) and listed back for it (/getOrderUploadFiles). Every request
// must carry the header "token". Runs by itself: ApiServer [port].
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiServer extends LoopbackServer {
    /** How long the STS credentials it hands out stay valid. */
    private static final long STS_VALIDITY_MILLIS = 60 * 60 * 1000;

    private final Map<String, List<JSONObject>> orderFiles = new ConcurrentHashMap<>();

    public ApiServer(int port) throws IOException {
        super(port);
    }

    @Override
    protected Response handle(Request request) {
        if (request.headers.get("token") == null) {
            return answer("1001", "token为空", null);
        }
        if (request.path.endsWith("/getStsToken")) {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject credentials = new JSONObject();
            credentials.put("AccessKeyId", "STS." + UUID.randomUUID());
            credentials.put("AccessKeySecret", UUID.randomUUID().toString());
            credentials.put("SecurityToken", UUID.randomUUID().toString());
            credentials.put("Expiration", utc.format(new Date(System.currentTimeMillis() + STS_VALIDITY_MILLIS)));
            return answer("0000", "成功", credentials);
        }
        if (request.path.endsWith("/getOrderUploadFiles")) {
            String orderNo = request.query.get("orderNo");
            return answer("0000", "成功", new ArrayList<>(orderFiles.getOrDefault(orderNo, List.of())));
        }
        if (request.path.endsWith("/ossCallback") && request.method.equals("POST")) {
            JSONObject file = JSON.parseObject(new String(request.body, StandardCharsets.UTF_8));
            orderFiles.computeIfAbsent(file.getString("orderNo"), k -> new CopyOnWriteArrayList<>()).add(file);
            return answer("0000", "成功", null);
        }
        return answer("0404", "无此接口", null);
    }

    private static Response answer(String code, String msg, Object data) {
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("msg", msg);
        body.put("data", data);
        return new Response(200, "application/json; charset=utf-8", body.toJSONString());
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API server stand-in at " + server.url());
        Thread.currentThread().join();
    }
}
