package com.garralin.adf.gis.geosrv.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Stand-in for the platform's HTTP helper, on java.net.http. Returns the response body.
 */
public class HttpClientUtil {
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public static String doGet(String url, Map<String, ?> params, Map<String, String> headers, int timeoutMs) {
        StringBuilder sb = new StringBuilder(url);
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(e.getKey()).append('=')
                        .append(java.net.URLEncoder.encode(String.valueOf(e.getValue()), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(sb.toString())).GET()
                .timeout(Duration.ofMillis(timeoutMs));
        if (headers != null) headers.forEach(builder::header);
        return send(builder.build());
    }

    public static String doGet(String url) {
        return doGet(url, null, null, 30000);
    }

    public static String doPost(String url, Map<String, String> formParams) {
        StringBuilder form = new StringBuilder();
        if (formParams != null) {
            for (Map.Entry<String, String> e : formParams.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(java.net.URLEncoder.encode(e.getKey(), java.nio.charset.StandardCharsets.UTF_8)).append('=')
                        .append(java.net.URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).timeout(Duration.ofSeconds(30)).build());
    }

    public static String doPostJson(String url, String jsonBody, Map<String, String> headers, int timeoutMs) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody == null ? "" : jsonBody))
                .header("Content-Type", "application/json;charset=UTF-8").timeout(Duration.ofMillis(timeoutMs));
        if (headers != null) headers.forEach(builder::setHeader);
        return send(builder.build());
    }

    private static String send(HttpRequest request) {
        try {
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            throw new IllegalStateException("请求失败：" + request.uri() + "，" + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
