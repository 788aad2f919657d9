package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;

/**
 * Stand-in for the platform's dictionary service.
 */
public interface DictionaryService {

    /**
     * The dictionary as a tree: a root node (code and name of the dictionary) whose children are
     * its level-0 items; null when the dictionary is unknown.
     */
    DmDictValueDTO getDictionaryTree(String dictCode);
}
