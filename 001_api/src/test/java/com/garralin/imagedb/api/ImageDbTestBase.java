package com.garralin.imagedb.api;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * One Spring context for all tests, on the real database, with the outside-server stand-in
 * (stubs/servers) started on a free local port.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ImageDbTestBase {
    private static int standInPort;

    @Autowired
    protected MockMvc mvc;

    @DynamicPropertySource
    static void standInServers(DynamicPropertyRegistry registry) throws Exception {
        startStandIn();
        registry.add("project.loginUserUrl", () -> "http://localhost:" + standInPort + "/user-center/");
    }

    private static synchronized void startStandIn() throws Exception {
        if (standInPort != 0) return;
        try (ServerSocket socket = new ServerSocket(0)) {
            standInPort = socket.getLocalPort();
        }
        File root = new File("..").getCanonicalFile();
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/servers/StandInServers.java", String.valueOf(standInPort))
                .directory(root).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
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
