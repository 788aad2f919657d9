package com.garralin.adf.dms.config.dto.filepackage.model;

/**
 * Stand-in for the platform's file-structure model (how the files of one delivery are laid out).
 */
public class FileModelDTO {
    private Long id;
    private String name;
    private String description;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
