package com.garralin.adf.dms.config.dto.dict;

import com.garralin.adf.dms.config.entity.DmDictValue;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's dictionary tree node: an item with its children.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DmDictValueDTO extends DmDictValue {
    private List<DmDictValueDTO> children;
}
