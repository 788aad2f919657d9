package com.garralin.adf.dms.common.web;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.server.ResponseStatusException;

/**
 * Stand-in for the platform's web error handling: an exception becomes a {@link Response} with
 * its message; an HTTP status exception (e.g. 401 thrown by the login service, 400 of a refused upload) keeps
 * its status.
 */
@RestControllerAdvice
public class ResponseExceptionHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());

    @ExceptionHandler(HttpStatusCodeException.class)
    public ResponseEntity<Response<Object>> handleStatus(HttpStatusCodeException e) {
        String msg = e.getCause() != null ? e.getCause().getMessage() : e.getStatusText();
        return ResponseEntity.status(e.getRawStatusCode()).body(new Response<>(e.getRawStatusCode(), msg, null));
    }

    @ExceptionHandler(ResponseStatusException.class)
    public ResponseEntity<Response<Object>> handleStatus(ResponseStatusException e) {
        return ResponseEntity.status(e.getRawStatusCode()).body(new Response<>(e.getRawStatusCode(), e.getReason(), null));
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<Response<Object>> handle(Exception e) {
        log.error(e.getMessage(), e);
        return ResponseEntity.status(500).body(new Response<>(500, e.getMessage(), null));
    }
}
