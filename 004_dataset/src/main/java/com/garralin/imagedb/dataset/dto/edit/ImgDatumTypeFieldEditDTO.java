/*
 * Describes a batch change to the fields of the image type model named by id: fields to update,
 * fields to add, field ids to delete, and the new field order.
 */
package com.garralin.imagedb.dataset.dto.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeFieldDTO;
import com.garralin.imagedb.dataset.dto.OrderDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class ImgDatumTypeFieldEditDTO {

    @ApiModelProperty("影像类型模型标识")
    private String id;

    @ApiModelProperty("修改字段集合")
    private List<ImgDatumTypeFieldDTO> updateFields;

    @ApiModelProperty("新增字段集合")
    private List<ImgDatumTypeFieldDTO> addFields;

    @ApiModelProperty("删除字段标识集合")
    private List<String> deleteFieldIds;

    @ApiModelProperty("字段顺序")
    private List<OrderDTO> fieldsOrder;

    @JsonIgnore
    private List<String> deleteFieldNames;
}
