package com.garralin.adf.dms.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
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

    /**
     * Sends a local file under its own name.
     */
    public static void downloadFile(String filePath) {
        File file = new File(filePath);
        try {
            downloadFile(Files.newInputStream(file.toPath()), file.length(), file.getName());
        } catch (IOException e) {
            throw new IllegalStateException("下载失败：" + e.getMessage(), e);
        }
    }

    /**
     * Sends a stream of the given length as a file named fileName; the stream is closed.
     */
    public static void downloadFile(InputStream in, long size, String fileName) {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletResponse response = attributes.getResponse();
        setDownloadFileName(fileName, attributes.getRequest(), response);
        try (InputStream input = in) {
            response.setContentLengthLong(size);
            input.transferTo(response.getOutputStream());
            response.flushBuffer();
        } catch (IOException e) {
            throw new IllegalStateException("下载失败：" + e.getMessage(), e);
        }
    }

    /**
     * Sends rows of cells as an Excel (.xls) sheet: numbers as numeric cells, null as an empty
     * cell, anything else as text.
     */
    public static void downloadExcelFile(String fileName, List<List<Object>> rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExcelUtil.write(new HSSFWorkbook(), rows, out);
        downloadFile(new java.io.ByteArrayInputStream(out.toByteArray()), out.size(), fileName);
    }
}
