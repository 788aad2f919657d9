package com.garralin.webstore.input.service;

import com.garralin.webstore.input.dto.ImpSchemaDTO;

import java.util.List;

/**
 * Stand-in for the platform's import schemas (tbdm_imp_schema): a named plug-in with its target
 * parameters.
 */
public interface ImpSchemeService {
    /**
     * The schema, or null when unknown.
     */
    ImpSchemaDTO getSchemaDetail(Long id);

    /**
     * The schema of that name, or null when none.
     */
    ImpSchemaDTO getSchemaByName(String name);

    /**
     * Stores a new schema (name unique, plug-in class required); returns its id.
     */
    Long createSchema(ImpSchemaDTO schema);

    List<ImpSchemaDTO> listSchemas();
}
