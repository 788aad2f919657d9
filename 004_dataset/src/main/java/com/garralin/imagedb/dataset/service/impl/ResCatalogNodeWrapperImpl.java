/*
 * Fills in the field descriptions of an image dataset catalog node from the datum type model of
 * its dataset. wrapCatalogNodeDetail acts only on data nodes whose datum type maps to a known
 * image dataset type and whose dataset is present. It reads the datum type model from a geo or
 * mosaic image dataset, converts each field through convertCatalogDataNodeFieldsDTO, and sets the
 * resulting list on the node passed in.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.garralin.adf.dms.catalog.dto.CatalogDataNodeFieldsDTO;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;
import com.garralin.adf.dms.catalog.service.ResCatalogNodeWrapper;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeDTO;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeFieldDTO;
import com.garralin.imagedb.dataset.dto.dataset.ImageGeoDatasetDTO;
import com.garralin.imagedb.dataset.dto.dataset.ImageMosaicDatasetDTO;

import org.springframework.stereotype.Service;

@Service
public class ResCatalogNodeWrapperImpl implements ResCatalogNodeWrapper {

  @Override
  public ResCatalogNodeDTO wrapCatalogNode(ResCatalogNodeDTO resCatalogNode) {
    return null;
  }

  @Override
  public ResCatalogNodeDTO wrapCatalogNodeDetail(ResCatalogNodeDTO resCatalogNode) {
    // Any other node type, an unknown datum type or a missing dataset leaves the node unchanged.
    if(resCatalogNode instanceof  ResCatalogDataNodeDTO ){
      ImageDatasetTypeEnum typeEnum = ImageDatasetTypeEnum.getByValue(
          ((ResCatalogDataNodeDTO) resCatalogNode).getDatumType());
      if(typeEnum != null && ((ResCatalogDataNodeDTO)
          resCatalogNode).getDataset() != null){
        ImgDatumTypeDTO datumTypeDTO = null;
        // Only these two image dataset DTO kinds provide getDatumTypeModel; any other dataset
        // object leaves datumTypeDTO null and the node's fields untouched.
        if(((ResCatalogDataNodeDTO)
            resCatalogNode).getDataset() instanceof ImageGeoDatasetDTO){
          datumTypeDTO = ((ImageGeoDatasetDTO)
              ((ResCatalogDataNodeDTO) resCatalogNode)
                  .getDataset()).getDatumTypeModel();
        }else if(((ResCatalogDataNodeDTO)
            resCatalogNode).getDataset() instanceof ImageMosaicDatasetDTO){
          datumTypeDTO = ((ImageMosaicDatasetDTO)
              ((ResCatalogDataNodeDTO) resCatalogNode)
                  .getDataset()).getDatumTypeModel();
        }
        if(datumTypeDTO != null) {
          ((ResCatalogDataNodeDTO) resCatalogNode).setFields(
              ListUtil.convertAll(datumTypeDTO.getFields(),
                  this::convertCatalogDataNodeFieldsDTO));
        }
      }
    }
    return null;
  }

  /**
   * Copies a single field one-to-one; the source's datum name becomes the catalog field's data
   * name.
   */
  private CatalogDataNodeFieldsDTO convertCatalogDataNodeFieldsDTO(
      ImgDatumTypeFieldDTO datumTypeFieldDTO) {
    CatalogDataNodeFieldsDTO catalogDataNodeFieldsDTO = new CatalogDataNodeFieldsDTO();
    catalogDataNodeFieldsDTO.setName(datumTypeFieldDTO.getName());
    catalogDataNodeFieldsDTO.setAliasName(datumTypeFieldDTO.getAliasName());
    catalogDataNodeFieldsDTO.setFieldType(datumTypeFieldDTO.getFieldType());
    catalogDataNodeFieldsDTO.setOrder(datumTypeFieldDTO.getOrder());
    catalogDataNodeFieldsDTO.setDisplay(datumTypeFieldDTO.getDisplay());
    catalogDataNodeFieldsDTO.setDataName(datumTypeFieldDTO.getDatumName());
    return catalogDataNodeFieldsDTO;
  }
}
