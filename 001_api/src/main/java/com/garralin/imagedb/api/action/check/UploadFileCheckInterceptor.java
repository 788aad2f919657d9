/*
 * Rejects multipart uploads whose file names lack an allowed suffix, for handler methods annotated
 * with UploadFileCheck. preHandle lets every other request through. For annotated handlers it
 * checks each file of each form field with hasSupportedSuffix, and it stops the request with HTTP
 * 400 and the annotation's message at the first file that fails.
 */
package com.garralin.imagedb.api.action.check;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 上传文件校验：处理方法带有{@link UploadFileCheck}时，上传文件的后缀须为supportedSuffixes之一
 */
@Component
public class UploadFileCheckInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Handlers that are not controller methods, and requests that are not multipart, have no
        // files to check, so they pass.
        if (!(handler instanceof HandlerMethod) || !(request instanceof MultipartHttpServletRequest)) {
            return true;
        }
        UploadFileCheck check = ((HandlerMethod) handler).getMethodAnnotation(UploadFileCheck.class);
        // An empty suffix list means any file is accepted.
        if (check == null || check.supportedSuffixes().length == 0) {
            return true;
        }
        for (List<MultipartFile> files : ((MultipartHttpServletRequest) request).getMultiFileMap().values()) {
            for (MultipartFile file : files) {
                if (!hasSupportedSuffix(file.getOriginalFilename(), check.supportedSuffixes())) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, check.message());
                }
            }
        }
        return true;
    }

    private boolean hasSupportedSuffix(String fileName, String[] suffixes) {
        // A part sent without an original file name is rejected.
        if (fileName == null) {
            return false;
        }
        // Both sides are lowercased with Locale.ROOT, so the match ignores case whatever the
        // server locale is: with suffix ".tif", "A.TIF" passes and "a.tiff" fails.
        String name = fileName.toLowerCase(Locale.ROOT);
        for (String suffix : suffixes) {
            if (name.endsWith(suffix.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
