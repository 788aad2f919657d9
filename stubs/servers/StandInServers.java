/*
 * Stand-in for the outside HTTP servers that the settings name, on localhost. It is not a
 * rebuild of any of them: it answers as the program's callers expect, from small local files.
 *
 * - /user-center/ : the sign-in / user centre (project.loginUserUrl): userinfo, sysAuth/getUsers,
 *   checkLogin, with the users and tokens of users.tsv (token, id, name, roles, department).
 * - /product-admin/ : the production service (project.automatic-image-product-url,
 *   project.push-image-product-url): rs/unattended/unattendedSource and rs/unattended/storeCallback
 *   keep each JSON body they receive and answer code 200; GET received?name=... (unattendedSource
 *   or storeCallback) answers the bodies received so far as a JSON array. It is also the SC image
 *   receiver (project.push-image-product-url): rs/dataSource/add keeps the pushed JSON the same way
 *   (received?name=dataSource/add).
 * - /interpret/ : the JY interpretation system (project.push-image-interpret-url):
 *   openApi/outsideSampleImport and openApi/imageDataImportNew keep each pushed JSON body and answer
 *   code 200; GET received?name=outsideSampleImport|imageDataImportNew answers them.
 * - /watermark/ : the watermark / encryption service (project.watermark-url):
 *   open-api/v1/task/watermark/addEmbedTask and open-api/v1/task/securityControl/addEncryptTask
 *   (form parameters) take the folder inPath and mark every file in it in place, appending a line
 *   that names the task (WATERMARK code userInfor, or ENCRYPTED code beginTime~endTime); it is not
 *   a real watermark. The task is done when the call returns: open-api/v1/task/getTask?id= answers
 *   it with status success (fail when inPath was no folder). Answers carry code 0 as the service's.
 *
 * Run: java stubs/servers/StandInServers.java [port] [users.tsv]   (Java 11+ source launcher)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

public class StandInServers {

    record User(String token, String id, String name, List<String> roles, String department) {
    }

    private static final List<User> USERS = new ArrayList<>();
    private static final Map<String, List<String>> RECEIVED = new HashMap<>();
    private static final Map<String, String> WATERMARK_TASKS = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        Path usersFile = Path.of(args.length > 1 ? args[1] : "stubs/servers/users.tsv");
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] c = line.split("\t", -1);
            USERS.add(new User(c[0], c[1], c[2], List.of(c[3].split(",")), c.length > 4 ? c[4] : ""));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/user-center/", StandInServers::userCenter);
        server.createContext("/product-admin/", StandInServers::productService);
        server.createContext("/interpret/", StandInServers::interpretService);
        server.createContext("/watermark/", StandInServers::watermarkService);
        server.start();
        System.out.println("stand-in servers listening on 127.0.0.1:" + port);
    }

    private static void userCenter(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/user-center/".length());
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        switch (path) {
            case "userinfo" -> {
                User user = byToken(ex.getRequestHeaders().getFirst("Satoken"));
                if (user == null) {
                    reply(ex, error("token无效"));
                    return;
                }
                reply(ex, ok(userJson(user)));
            }
            case "checkLogin" -> reply(ex, byToken(query.get("satoken")) == null ? error("当前用户未登录！") : ok("true"));
            case "sysAuth/getUsers" -> {
                if (byToken(ex.getRequestHeaders().getFirst("Satoken")) == null) {
                    reply(ex, error("token无效"));
                    return;
                }
                String key = query.getOrDefault("key", "");
                List<String> found = new ArrayList<>();
                for (User u : USERS) {
                    if (!u.name().contains(key)) continue;
                    String deps = u.department().isEmpty() ? "[]" : "[{\"name\":" + str(u.department()) + "}]";
                    found.add("{\"id\":" + str(u.id()) + ",\"name\":" + str(u.name()) + ",\"departments\":" + deps + "}");
                }
                reply(ex, ok("[" + String.join(",", found) + "]"));
            }
            default -> {
                ex.sendResponseHeaders(404, -1);
                ex.close();
            }
        }
    }

    private static void productService(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/product-admin/".length());
        if (path.equals("received")) {
            String name = query(ex.getRequestURI().getRawQuery()).getOrDefault("name", "");
            synchronized (RECEIVED) {
                reply(ex, "[" + String.join(",", RECEIVED.getOrDefault(name, List.of())) + "]");
            }
            return;
        }
        if (!path.equals("rs/unattended/unattendedSource") && !path.equals("rs/unattended/storeCallback")
                && !path.equals("rs/dataSource/add")) {
            reply(ex, "{\"code\":404,\"msg\":" + str("no such service: " + path) + "}");
            return;
        }
        keep(ex, path.substring(path.startsWith("rs/unattended/") ? "rs/unattended/".length() : "rs/".length()));
    }

    private static void interpretService(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/interpret/".length());
        if (path.equals("received")) {
            String name = query(ex.getRequestURI().getRawQuery()).getOrDefault("name", "");
            synchronized (RECEIVED) {
                reply(ex, "[" + String.join(",", RECEIVED.getOrDefault("interpret/" + name, List.of())) + "]");
            }
            return;
        }
        if (!path.equals("openApi/outsideSampleImport") && !path.equals("openApi/imageDataImportNew")) {
            reply(ex, "{\"code\":404,\"msg\":" + str("no such service: " + path) + "}");
            return;
        }
        keep(ex, "interpret/" + path.substring("openApi/".length()));
    }

    /** Keeps the JSON body under name and answers code 200. */
    private static void keep(HttpExchange ex, String name) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            synchronized (RECEIVED) {
                RECEIVED.computeIfAbsent(name, k -> new ArrayList<>()).add(body);
            }
        }
        reply(ex, "{\"code\":200,\"msg\":\"success\"}");
    }

    private static void watermarkService(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/watermark/".length());
        if (path.equals("open-api/v1/task/getTask")) {
            String task;
            synchronized (WATERMARK_TASKS) {
                task = WATERMARK_TASKS.get(query(ex.getRequestURI().getRawQuery()).getOrDefault("id", ""));
            }
            reply(ex, task == null ? "{\"code\":1,\"msg\":\"任务不存在\"}" : "{\"code\":0,\"data\":" + task + "}");
            return;
        }
        String type = switch (path) {
            case "open-api/v1/task/watermark/addEmbedTask" -> "embed";
            case "open-api/v1/task/securityControl/addEncryptTask" -> "encrypt";
            default -> null;
        };
        if (type == null) {
            reply(ex, "{\"code\":404,\"msg\":" + str("no such service: " + path) + "}");
            return;
        }
        Map<String, String> form;
        try (InputStream in = ex.getRequestBody()) {
            form = query(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String inPath = form.getOrDefault("inPath", "");
        String mark = type.equals("embed")
                ? "WATERMARK " + form.get("code") + " " + form.get("userInfor")
                : "ENCRYPTED " + form.get("code") + " " + form.get("beginTime") + "~" + form.getOrDefault("endTime", "");
        String id = UUID.randomUUID().toString().replace("-", "");
        String status = "success";
        String result = "";
        int fileNum = 0;
        long fileSize = 0;
        if (!Files.isDirectory(Path.of(inPath))) {
            status = "fail";
            result = "输入目录不存在：" + inPath;
        } else {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(Path.of(inPath))) {
                files = walk.filter(Files::isRegularFile).toList();
            }
            for (Path file : files) {
                Files.write(file, ("\n" + mark + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                fileNum++;
                fileSize += Files.size(file);
            }
        }
        String task = "{\"id\":" + str(id) + ",\"type\":" + str(type) + ",\"status\":" + str(status)
                + ",\"dataResult\":" + str(result) + ",\"inPath\":" + str(inPath) + ",\"outPath\":" + str(inPath)
                + ",\"fileNum\":" + fileNum + ",\"fileSize\":" + fileSize + "}";
        synchronized (WATERMARK_TASKS) {
            WATERMARK_TASKS.put(id, task);
        }
        reply(ex, "{\"code\":0,\"data\":{\"taskId\":" + str(id) + "}}");
    }

    private static User byToken(String token) {
        for (User u : USERS) {
            if (u.token().equals(token)) return u;
        }
        return null;
    }

    private static String userJson(User u) {
        List<String> roles = new ArrayList<>();
        for (String r : u.roles()) roles.add("{\"id\":" + str(r) + "}");
        return "{\"id\":" + str(u.id()) + ",\"username\":" + str(u.name()) + ",\"roles\":[" + String.join(",", roles) + "]}";
    }

    private static String ok(String data) {
        return "{\"status\":\"OK\",\"data\":" + data + "}";
    }

    private static String error(String message) {
        return "{\"status\":\"ERROR\",\"message\":" + str(message) + "}";
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
