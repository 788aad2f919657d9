/*
 * Streams a file from local disk into an HTTP response as a download and honours one byte range
 * from the Range header. The one-argument downloadFile takes the request and response that
 * Spring's RequestContextHolder binds to the current thread and passes them to the three-argument
 * form. That form sets the naming, length and range headers, then copies the chosen bytes in 2 KB
 * chunks.
 */
package com.garralin.imagedb.dataset.util;

import com.garralin.adf.dms.common.util.ObjectCloseUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 影像下载工具类
 *
 */
public class ImageDownloadUtil {
    private final static Logger log = LoggerFactory.getLogger(ImageDownloadUtil.class);

    /**
     * When the User-Agent contains one of these substrings, the file name is percent-encoded
     * instead of sent as raw UTF-8 bytes.
     */
    private static final String[] IE_BROWSERS = {"MSIE", "Trident", "Edge"};

    /**
     * 文件下载
     *
     * @param filePath:文件路径
     */
    public static void downloadFile(String filePath) {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread, so this form works only during request handling.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        downloadFile(filePath, servletRequestAttributes.getRequest(), servletRequestAttributes.getResponse());
    }

    public static void downloadTxtFile(List<String> contents) {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
    }

    /**
     * 文件下载
     *
     * @param filePath:文件路径
     */
    public static void downloadFile(String filePath, HttpServletRequest request, HttpServletResponse response) {
        File file = new File(filePath);
        // A missing path fails with IllegalStateException before any header or byte is written.
        Assert.state(file.exists(), "路径有误 : " + filePath);
        OutputStream out = null;
        BufferedInputStream buff = null;
        InputStream is = null;
        String fileName = file.getName();
        try {
            response.resetBuffer();
            //用户浏览器用了什么版本，进行参数的分别处理
            String userAgent = request.getHeader("User-Agent");
            String rangeInfo = request.getHeader("range");

            if (userAgent != null && Arrays.stream(IE_BROWSERS).anyMatch(userAgent::contains)) {
                fileName = URLEncoder.encode(fileName, "UTF-8");
            } else {
                // Reading the UTF-8 bytes back as ISO-8859-1 maps each byte to one char, so the
                // header carries the UTF-8 bytes unchanged.
                fileName = new String(fileName.getBytes("UTF-8"), "ISO-8859-1");
            }
            response.setHeader("Content-disposition", String.format("attachment; filename=\"%s\"", fileName));
            response.setHeader("Access-Control-Expose-Headers", "Content-disposition");
            response.setHeader("Content-Length", String.valueOf(file.length()));
            response.setHeader("Accept-Ranges", "bytes");
            response.setContentType("application/x-download");
            response.setCharacterEncoding("UTF-8");

            is = new FileInputStream(file);

            long start = 0;
            // By default the whole file is sent, with end inclusive: for a 1000-byte file, start=0
            // and end=999.
            long end = file.length() - 1;    // 最后一个字节的位置
            if (rangeInfo != null && rangeInfo.startsWith("bytes=")) {
                // 解析 range
                rangeInfo = rangeInfo.substring(("bytes=").length());
                // For a 1000-byte file, "500-" splits into one element, so start=500. "-200"
                // splits into ["", "200"], so start=800. "100-1999" gives start=100, with end
                // clamped to 999.
                String[] ranges = rangeInfo.split("-");
                if (ranges.length == 1) {
                    if (rangeInfo.startsWith("-")) {
                        // bytes=-xxx
                        end = Long.parseLong(ranges[0]);
                    } else if (rangeInfo.endsWith("-")) {
                        // bytes=xxx-
                        start = Long.parseLong(ranges[0]);
                    }
                } else {
                    try {
                        if (ranges[0].isEmpty()) {
                            // bytes=-xxx
                            start = Math.max(0, file.length() - Long.parseLong(ranges[1]));
                        } else {
                            // bytes=xxx-xxx
                            start = Long.parseLong(ranges[0]);
                            end = Math.min(Long.parseLong(ranges[1]), file.length() - 1);
                        }
                    } catch (Exception e) {
                        // A malformed number is logged and the values set so far are kept, so the
                        // response goes on with them.
                        log.error("range解析失败！", e);
                    }
                }

                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                // Both bounds are inclusive, so 100-999 sends 900 bytes.
                response.setHeader("Content-Length", String.valueOf(end + 1 - start));
            }
            // Content-Range is sent on every response and covers the whole file when no range was
            // requested.
            response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + file.length());
            // addHeader keeps the earlier expose value, so scripts on other origins can read all
            // three headers.
            response.addHeader("Access-Control-Expose-Headers", "Accept-Ranges");
            response.addHeader("Access-Control-Expose-Headers", "Content-Range");

            out = response.getOutputStream();
            buff = new BufferedInputStream(is);
            // 缓冲区为2K
            byte[] b = new byte[2048];
            long l = 0;
            // The skip moves to the first requested byte. The loop then caps each read at the
            // bytes still owed, so nothing past end is written, and it stops early if the file
            // runs out.
            buff.skip(start);
            while (l < end + 1 - start) {
                // 最多读取剩余需要输出的字节数
                int j = buff.read(b, 0, (int) Math.min(2048, end + 1 - start - l));
                if (j == -1) {
                    break;
                }
                l = l + j;
                out.write(b, 0, j);
            }
        } catch (Exception e) {
            // Checked I/O errors are rethrown unchecked; the finally block still closes all three
            // streams.
            throw new RuntimeException(e);
        } finally {
            ObjectCloseUtil.close(out, is, buff);
        }
    }
}
