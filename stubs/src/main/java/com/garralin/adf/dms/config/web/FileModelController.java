package com.garralin.adf.dms.config.web;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.filepackage.model.FileModelDTO;
import com.garralin.adf.dms.config.service.FileModelService;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the platform's file-structure model administration (detail and delete).
 */
@RestController
@RequestMapping("/platform/filemodel")
public class FileModelController {
    @Resource
    private FileModelService fileModelService;

    @GetMapping("/detail")
    public Response<FileModelDTO> detail(@RequestParam Long id) {
        return Response.ok(fileModelService.getFileModelDetail(id));
    }

    @PostMapping("/del")
    public Response<Object> delete(@RequestParam Long id) {
        fileModelService.deleteFileModel(id);
        return Response.ok();
    }
}
