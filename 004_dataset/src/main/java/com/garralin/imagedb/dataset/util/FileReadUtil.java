/*
 * Reads an uploaded multipart file as text lines and resolves paths found in a metadata file
 * against that file's folder. readFileLines first calls getFileCharset, which sniffs the first 128
 * bytes through FileUtil.getFileCharset, so the upload's input stream is opened twice and the
 * upload must allow getInputStream to be called more than once.
 */
package com.garralin.imagedb.dataset.util;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public class FileReadUtil {
    public static List<String> readFileLines(MultipartFile file) {
        List<String> list = new ArrayList<>();
        InputStream inputStream = null;
        BufferedReader reader = null;
        // The charset is chosen before the read stream is opened; getFileCharset falls back to
        // UTF-8 for an empty file or an I/O error.
        String charset = getFileCharset(file);
        try {
            inputStream = file.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream, charset));
            String tempString = null;
            // 一次读入一行，直到读入null为文件结束
            while ((tempString = reader.readLine()) != null) {
                list.add(tempString);
            }

        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so a caller never receives a partly filled
            // list.
            throw new RuntimeException("文件读取失败：" + e.getMessage(), e);
        } finally {
            ObjectCloseUtil.close(inputStream, reader);
        }

        return list;
    }

    public static String getFileCharset(MultipartFile file) {
        try (InputStream fis = file.getInputStream()) {
            // 检测字符编码
            byte[] firstBytes = new byte[128];
            // A single read call may return fewer than 128 bytes even for a longer file, and only
            // what this call returns is sniffed.
            int bytesRead = fis.read(firstBytes, 0, firstBytes.length);
            // 空文件按默认编码处理
            if (bytesRead < 0) {
                return "UTF-8";
            }
            byte[] dataBytes;
            // The buffer is trimmed to the bytes actually read, e.g. a 40-byte file gives the
            // detector a 40-element array.
            if (bytesRead < firstBytes.length) {
                dataBytes = new byte[bytesRead];
                System.arraycopy(firstBytes, 0, dataBytes, 0, bytesRead);
            } else {
                dataBytes = firstBytes;
            }
            return FileUtil.getFileCharset(dataBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "UTF-8";
    }

    public static String convertToAbsolutePath(String metaFile, String relativePath) {
        Path path = Paths.get(relativePath);

        if (path.isAbsolute()) {
            return path.normalize().toString();
        }

        // resolveSibling replaces the metadata file's name, e.g. metaFile /data/a/meta.txt with
        // ../img/x.tif gives /data/img/x.tif after normalize.
        Path resolvedPath = Paths.get(metaFile).resolveSibling(relativePath);
        Path normalizedPath = resolvedPath.normalize();
        return normalizedPath.toString();
    }
}
