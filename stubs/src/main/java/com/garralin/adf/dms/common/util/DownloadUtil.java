package com.garralin.adf.dms.common.util;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Stand-in for the platform's download helpers: they write to the current request's response.
 */
public class DownloadUtil {

    public static void setDownloadFileName(String fileName, HttpServletRequest request, HttpServletResponse response) {
        String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        response.setHeader("Content-Disposition", "attachment;filename=" + encoded + ";filename*=UTF-8''" + encoded);
        response.setContentType("application/octet-stream");
    }

    /**
     * Sends text (JSON, txt) as a UTF-8 file.
     */
    public static void downloadToFile(String fileName, String content) {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletResponse response = attributes.getResponse();
        setDownloadFileName(fileName, attributes.getRequest(), response);
        try {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            response.setContentLength(bytes.length);
            response.getOutputStream().write(bytes);
            response.flushBuffer();
        } catch (IOException e) {
            throw new IllegalStateException("下载失败：" + e.getMessage(), e);
        }
    }
}
