package com.garralin.adf.dms.config.entity;

import lombok.Data;

/**
 * Stand-in for the platform's dictionary item (table tbdm_dict_value).
 */
@Data
public class DmDictValue {
    private Long id;
    private Long fatherId;
    private String dictCode;
    private String code;
    private String name;
    /** free text; aliases separated by "," or "|", or the word 卫星 */
    private String remark;
    /** depth below the dictionary, from 0 */
    private Integer level;
    private Integer order;
}
