/*
 * Base class for the integration tests: one Spring Boot context with MockMvc, in which every
 * outside service URL points at a local HTTP server process started once per JVM. The
 * DynamicPropertySource hook starts that process before the context is built, so the URLs it
 * registers are set when beans read them. call, postJson and getOk send requests through MockMvc
 * and unwrap the application's JSON answer. productServiceReceived and interpretReceived ask the
 * local server what it was sent.
 */
package com.garralin.imagedb.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * One Spring context for all tests, on the real database, with the outside-server stand-in
 * (stubs/servers) started on a free local port.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ImageDbTestBase {
    /**
     * Port of the local server process. It stays 0 until startStandIn has run, and after that it
     * marks the process as started.
     */
    private static int standInPort;

    @Autowired
    protected MockMvc mvc;

    /**
     * Performs the request and returns the whole {errCode, msg, body} answer.
     */
    protected JSONObject call(RequestBuilder request) throws Exception {
        // The body is decoded as UTF-8 before parsing, so Chinese messages compare correctly.
        return JSONObject.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Posts JSON, expects success and returns the body.
     */
    protected Object postJson(String url, Object body) throws Exception {
        JSONObject answer = call(post(url).contentType(MediaType.APPLICATION_JSON).content(JSONObject.toJSONString(body)));
        // errCode is the application's own status inside the JSON body, so a failed call can still
        // be HTTP 200; the whole answer serves as the assertion message.
        assertEquals(200, answer.getIntValue("errCode"), answer.toString());
        return answer.get("body");
    }

    protected Object getOk(String url) throws Exception {
        JSONObject answer = call(get(url));
        assertEquals(200, answer.getIntValue("errCode"), answer.toString());
        return answer.get("body");
    }

    @DynamicPropertySource
    static void standInServers(DynamicPropertyRegistry registry) throws Exception {
        startStandIn();
        // Every outside service shares the one port and is told apart only by its path prefix; the
        // product push URL and the automatic product URL both go to /product-admin/.
        registry.add("project.loginUserUrl", () -> "http://localhost:" + standInPort + "/user-center/");
        registry.add("project.push-image-product-url", () -> "http://localhost:" + standInPort + "/product-admin/");
        registry.add("project.automatic-image-product-url", () -> "http://localhost:" + standInPort + "/product-admin/");
        registry.add("project.push-image-interpret-url", () -> "http://localhost:" + standInPort + "/interpret/");
        registry.add("project.watermark-url", () -> "http://localhost:" + standInPort + "/watermark/");
    }

    /**
     * The JSON bodies that the production-service stand-in received at rs/unattended/{name}.
     */
    protected static JSONArray productServiceReceived(String name) throws IOException {
        // Returns the list the local server recorded for that name, parsed as a JSON array.
        try (InputStream in = new URL("http://localhost:" + standInPort + "/product-admin/received?name=" + name).openStream()) {
            return JSONArray.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The JSON bodies that the JY interpretation-system stand-in received at openApi/{name}.
     */
    protected static JSONArray interpretReceived(String name) throws IOException {
        try (InputStream in = new URL("http://localhost:" + standInPort + "/interpret/received?name=" + name).openStream()) {
            return JSONArray.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static synchronized void startStandIn() throws Exception {
        // The method is synchronized and checks this field, so several test classes in one JVM
        // start only one process.
        if (standInPort != 0) return;
        // Binding port 0 lets the OS pick a free port; the socket is then closed so the child
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            standInPort = socket.getLocalPort();
        }
        // The child runs in the parent of the working directory, and the script path
        // stubs/servers/StandInServers.java is resolved from there.
        File root = new File("..").getCanonicalFile();
        // The JDK's java launcher runs the single source file directly, with the port as its only
        // argument; inheritIO sends its output to the test log.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/servers/StandInServers.java", String.valueOf(standInPort))
                .directory(root).inheritIO().start();
        // The process is ended when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls for up to 100 × 200 ms, about 20 seconds, until a connection succeeds, and throws
        // if none does.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("localhost", standInPort)) {
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("stand-in servers did not start");
    }
}
