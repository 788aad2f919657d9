/*
 * Maintains a tree of image datum types: group nodes hold other nodes, while non-group nodes carry
 * typed fields and comma-joined file model ids, and the parent id "-1" marks the root. Reads load
 * all rows once, bucket them by parent id and recurse down from "-1" or from a given node.
 * Creating a non-group type assembles its fields in a fixed sequence: catalog system fields, then
 * fields tied to its image type, then caller-chosen catalog fields. Sample types also get three
 * child types. Field edits, moves and deletes rewrite sibling order numbers and publish
 * application events for listeners elsewhere.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ExcelUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.service.FileModelService;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dao.ImgDatumTypeDao;
import com.garralin.imagedb.dataset.dao.ImgDatumTypeFieldDao;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeDTO;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeFieldDTO;
import com.garralin.imagedb.dataset.dto.ImgFieldBaseDTO;
import com.garralin.imagedb.dataset.dto.ImgGroupDTO;
import com.garralin.imagedb.dataset.dto.ImgTreeBaseDTO;
import com.garralin.imagedb.dataset.dto.OrderDTO;
import com.garralin.imagedb.dataset.dto.edit.ImgDatumTypeEditDTO;
import com.garralin.imagedb.dataset.dto.edit.ImgDatumTypeFieldEditDTO;
import com.garralin.imagedb.dataset.dto.edit.ImgFieldSimpleDTO;
import com.garralin.imagedb.dataset.entity.ImgDatumType;
import com.garralin.imagedb.dataset.entity.ImgDatumTypeField;
import com.garralin.imagedb.dataset.event.ImgDatumTypeBeforeDeleteEvent;
import com.garralin.imagedb.dataset.event.ImgDatumTypeFieldAfterChangeEvent;
import com.garralin.imagedb.dataset.event.ImgDatumTypeFileModelChangeEvent;
import com.garralin.imagedb.dataset.service.ImgDatumTypeService;
import com.garralin.imagedb.dataset.service.ImgFieldsManageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Every public method runs in one Spring transaction that rolls back on any exception, checked or
 * not. The Assert failures and RuntimeExceptions thrown after inserts or updates therefore undo
 * those earlier writes as well.
 */
@Slf4j
@Service
@Transactional(rollbackFor = Exception.class)
public class ImgDatumTypeServiceImpl implements ImgDatumTypeService {

    /**
     * Reads and writes the type rows themselves: the tree nodes with parent id, group flag,
     * sibling order and file model ids.
     */
    @Resource
    private ImgDatumTypeDao imgDatumTypeDao;
    /**
     * Stores the per-type field rows, which are looked up by owning type id, updated one row at a
     * time or inserted in batches.
     */
    @Resource
    private ImgDatumTypeFieldDao imgDatumTypeFieldDao;

    /**
     * Used only by getDetail, to expand each stored file model id into its detail object.
     */
    @Resource
    private FileModelService fileModelService;
    /**
     * Supplies the field catalog; its getAllFields list is the source of system fields and
     * caller-chosen fields when types are created or fields are added.
     */
    @Resource
    private ImgFieldsManageService imgFieldsManageService;

    /**
     * Publishes the file-model, field-change and before-delete events; their listeners are outside
     * this class.
     */
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Builds the whole forest from one selectAll read: rows are bucketed by parent id, then
     * completeChildren recurses from the root id "-1". Rows whose parent chain never reaches "-1"
     * are left out. Collectors.groupingBy throws NullPointerException for a null key, so every row
     * needs a non-null pid. The keyword filter runs inside the recursion, so a matching descendant
     * keeps its ancestors visible.
     */
    @Override
    public List<ImgTreeBaseDTO> tree(String keyword) {
        List<ImgDatumType> allDatumTypes = imgDatumTypeDao.selectAll();
        Map<String, List<ImgDatumType>> pidGroup = allDatumTypes.stream().collect(Collectors.groupingBy(ImgDatumType::getPid));
        return completeChildren(pidGroup, "-1", keyword);
    }

    /**
     * Returns a flat list of types filtered by a case-insensitive substring of the name. A type
     * whose parent is itself a non-group type is skipped, such as the label, range and img
     * children made by createImageSampleDatum. A type is kept when its parent is a group or is
     * absent from the loaded rows.
     */
    @Override
    public List<ImgDatumTypeDTO> list(String keyword) {
        List<ImgDatumType> allDatumTypes = imgDatumTypeDao.selectAllModel();
        // Collectors.toMap throws IllegalStateException on a duplicate id, so ids must be unique
        // across the loaded rows.
        Map<String, ImgDatumType> allDatumTypeMap = allDatumTypes.stream().collect(Collectors.toMap(ImgDatumType::getId, f -> f));
        List<ImgDatumTypeDTO> results = new ArrayList<>();
        for (ImgDatumType imgDatumType : allDatumTypes) {
            if (StringUtil.isNotEmpty(keyword) &&
                    !imgDatumType.getName().toLowerCase().contains(keyword.toLowerCase())) {
                continue;
            }
            ImgDatumType pType = allDatumTypeMap.get(imgDatumType.getPid());
            if(pType != null && !ConstantsValue.boolValue(pType.getIsGroup())) {
                continue;
            }
            // The cast succeeds only for non-group rows, because convertImgDatumType returns a
            // plain ImgTreeBaseDTO for groups. This relies on selectAllModel not returning groups.
            results.add((ImgDatumTypeDTO) convertImgDatumType(imgDatumType));
        }
        return results;
    }

    /**
     * Returns a group as its bare tree DTO. A non-group type comes back with its fields, its name
     * and identify field names, its file model details and one level of non-group child types,
     * each with its own fields. Grandchildren are not loaded. A missing id fails the Assert with
     * IllegalArgumentException.
     */
    @Override
    public ImgTreeBaseDTO getDetail(String id) {
        ImgDatumType imgDatumType = imgDatumTypeDao.selectByPrimaryKey(id);
        Assert.notNull(imgDatumType, "影像类型模型不存在！");
        ImgTreeBaseDTO baseDTO = convertImgDatumType(imgDatumType);
        if (baseDTO.getIsGroup()) {
            return baseDTO;
        }
        ImgDatumTypeDTO dto = (ImgDatumTypeDTO) baseDTO;
        List<ImgDatumTypeField> fields = imgDatumTypeFieldDao.selectByDatumType(id);
        ImgDatumTypeFieldDTO fieldDTO;
        // Each field is copied into the DTO list. If several fields carry the name flag, the last
        // one in DAO order becomes datumNameField, while every identify field is collected.
        for (ImgDatumTypeField field : fields) {
            fieldDTO = convertImgDatumTypeFieldDTO(field);
            if (fieldDTO.getDatumName()) {
                dto.setDatumNameField(field.getName());
            }
            if (fieldDTO.getIdentify()) {
                dto.getIdentifyFields().add(field.getName());
            }
            dto.getFields().add(fieldDTO);
        }
        // The stored list ends with a comma. String.split drops trailing empty strings, so "3,5,"
        // yields ["3", "5"] and two lookups. A non-numeric entry makes Long.parseLong throw
        // NumberFormatException.
        if (StringUtil.isNotEmpty(imgDatumType.getFileModelIds())) {
            String[] fileModelIdArray = imgDatumType.getFileModelIds().split(",");
            for (String fileModelId : fileModelIdArray) {
                dto.getFileModels().add(fileModelService.getFileModelDetail(Long.parseLong(fileModelId)));
            }
        }
        List<ImgDatumType> subDatumTypes = imgDatumTypeDao.selectByPid(id);
        // subDatumTypes is assigned only when children exist; otherwise it keeps whatever value
        // the DTO was built with.
        if (subDatumTypes.size() > 0) {
            List<ImgDatumTypeDTO> subDatumTypeDTOs = new ArrayList<>();
            dto.setSubDatumTypes(subDatumTypeDTOs);
            for (ImgDatumType subDatumType : subDatumTypes) {
                ImgTreeBaseDTO subBaseDTO = convertImgDatumType(subDatumType);
                // Group children are skipped so that only non-group children appear, which matches
                // how completeChildren fills subDatumTypes.
                if (subBaseDTO.getIsGroup()) {
                    continue;
                }
                ImgDatumTypeDTO subDto = (ImgDatumTypeDTO) subBaseDTO;
                List<ImgDatumTypeField> subFields = imgDatumTypeFieldDao.selectByDatumType(subDto.getId());
                for (ImgDatumTypeField field : subFields) {
                    fieldDTO = convertImgDatumTypeFieldDTO(field);
                    if (fieldDTO.getDatumName()) {
                        subDto.setDatumNameField(field.getName());
                    }
                    if (fieldDTO.getIdentify()) {
                        subDto.getIdentifyFields().add(field.getName());
                    }
                    subDto.getFields().add(fieldDTO);
                }
                subDatumTypeDTOs.add(subDto);
            }
        }
        return dto;
    }

    /**
     * A blank id creates a new group. Otherwise only the name and description of the existing row
     * are replaced; its parent and order stay as they are, since moveDatumType is what changes
     * those.
     */
    @Override
    public String addOrUpdateGroup(ImgGroupDTO groupDTO) {
        ImgDatumType imgDatumType;
        if (StringUtil.isEmptyOrWhiteSpace(groupDTO.getId())) {
            // A blank parent or "-1" makes the group a root node. Any other parent id must exist,
            // though it is not required to be a group.
            if (StringUtil.isEmptyOrWhiteSpace(groupDTO.getPid()) || "-1".equals(groupDTO.getPid())) {
                groupDTO.setPid("-1");
            } else {
                imgDatumType = imgDatumTypeDao.selectByPrimaryKey(groupDTO.getPid());
                Assert.notNull(imgDatumType, "父节点不存在！");
            }
            ImgDatumType addGroup = new ImgDatumType();
            // Ids are random UUIDs with the hyphens removed, which leaves 32 hexadecimal
            // characters.
            addGroup.setId(UUID.randomUUID().toString().replace("-", ""));
            addGroup.setName(groupDTO.getName());
            addGroup.setIsGroup(ConstantsValue.TRUE_VALUE);
            addGroup.setPid(groupDTO.getPid());
            addGroup.setDesc(groupDTO.getDesc());
            // The new node is appended after its siblings. With sibling orders 1 to 4,
            // queryMaxOrder gives 4 and the group gets 5; with no siblings, the null result counts
            // as 0 and the order is 1.
            Integer order = imgDatumTypeDao.queryMaxOrder(addGroup.getPid());
            if (order == null) {
                order = 0;
            }
            addGroup.setOrder(order + 1);
            imgDatumTypeDao.insert(addGroup);
            return addGroup.getId();
        }
        imgDatumType = imgDatumTypeDao.selectByPrimaryKey(groupDTO.getId());
        Assert.notNull(imgDatumType, "节点不存在！");
        imgDatumType.setName(groupDTO.getName());
        imgDatumType.setDesc(groupDTO.getDesc());
        imgDatumTypeDao.updateByPrimaryKey(imgDatumType);
        return imgDatumType.getId();
    }

    /**
     * A blank id creates a non-group type plus its fields, and for the image sample type also its
     * three child types. Otherwise only the name changes, and the file model ids when they are
     * given. Creation checks the parent, name, file models and image type before anything is
     * written.
     */
    @Override
    public String addOrUpdateDatumType(ImgDatumTypeEditDTO addDTO) {
        ImgDatumType datumType;
        if (StringUtil.isEmptyOrWhiteSpace(addDTO.getId())) {
            // Only null is rejected here. The parent must then exist and must not have its group
            // flag equal to FALSE_VALUE, so new types hang under groups.
            Assert.notNull(addDTO.getPid(), "请指定父节点标识！");
            ImgDatumType pGroup = imgDatumTypeDao.selectByPrimaryKey(addDTO.getPid());
            Assert.notNull(pGroup, "父节点不存在！");
            if (ConstantsValue.FALSE_VALUE.equals(pGroup.getIsGroup())) {
                throw new RuntimeException("父节点必须是分组节点！");
            }
            Assert.notNull(addDTO.getName(), "请设置影像类型模型名称！");
            // Names must be unique across all types; this is checked by a lookup on the name.
            ImgDatumType sameDatumType = imgDatumTypeDao.selectByDatumTypeName(addDTO.getName());
            Assert.isNull(sameDatumType, "影像类型模型已存在！");
            if (addDTO.getFileModelIdArray() == null || addDTO.getFileModelIdArray().size() == 0) {
                throw new RuntimeException("请指定至少一种文件结构模型！");
            }
            if (addDTO.getImageType() == null) {
                throw new RuntimeException("请指定影像存储类型！");
            }
            datumType = new ImgDatumType();
            datumType.setImageType(addDTO.getImageType());
            datumType.setFeatureType(addDTO.getFeatureType());
            // A missing feature type defaults to polygon, the same default convertImgDatumType
            // applies when reading.
            if (addDTO.getFeatureType() == null) {
                datumType.setFeatureType(FeatureType.Polygon.getValue());
            }
            datumType.setId(UUID.randomUUID().toString().replace("-", ""));
            datumType.setName(addDTO.getName());
            datumType.setIsGroup(ConstantsValue.FALSE_VALUE);
            datumType.setPid(addDTO.getPid());
            // The order follows the same rule as for groups: the largest sibling order plus one,
            // or 1 when the type has no siblings.
            Integer order = imgDatumTypeDao.queryMaxOrder(datumType.getPid());
            if (order == null) {
                order = 0;
            }
            datumType.setOrder(order + 1);
            // The ids are stored comma-joined with a trailing comma, so ["3", "5"] becomes "3,5,".
            // getDatumTypeByFileModelId builds its search key in the same "id," form, and
            // getDetail splits this value back apart.
            String fileModelIds = String.join(",", addDTO.getFileModelIdArray());
            datumType.setFileModelIds(fileModelIds + ",");
            // The type row is written before its fields. If a later check fails, the class-level
            // transaction rolls this insert back.
            imgDatumTypeDao.insert(datumType);
            List<ImgDatumTypeField> fields = new ArrayList<>(0);
            // One counter runs through the system, image-type and custom fields, so the saved
            // orders are 1..n in that sequence. Any order set by the builder methods is
            // overwritten.
            int fieldOrder = 1;

            //加入系统字段
            List<ImgFieldBaseDTO> allBaseFields = imgFieldsManageService.getAllFields();
            // System fields are the catalog entries flagged as system fields; each of them is
            // shown by default.
            List<ImgFieldBaseDTO> systemFields = ListUtil.findAll(allBaseFields, ImgTreeBaseDTO::getIsSysField);
            for (ImgFieldBaseDTO fieldDTO : systemFields) {
                ImgDatumTypeField field = convertImgDatumTypeField(fieldDTO, datumType.getId());
                //系统字段中的F_DATANAME默认为标识字段和名称字段
                if ("F_DATANAME".equalsIgnoreCase(field.getName())) {
                    // Making it queryable as well means a new type already passes the
                    // single-name-field and identify-field checks in saveDatumTypeFields, provided
                    // the catalog has a system field with this name in any case.
                    field.setDatumName(ConstantsValue.TRUE_VALUE);
                    field.setIdentify(ConstantsValue.TRUE_VALUE);
                    field.setCanQuery(ConstantsValue.TRUE_VALUE);
                }
                field.setDisplay(ConstantsValue.TRUE_VALUE);
                field.setOrder(fieldOrder);
                fieldOrder++;
                fields.add(field);
            }

            //根据影像类型，加入特定字段
            List<ImgDatumTypeField> internalFields = new ArrayList<>();
            // getByValue yields null for an unknown stored value, and the Assert turns that into
            // IllegalArgumentException before the switch runs. The default branch covers any other
            // enum member.
            ImageDatasetTypeEnum imageDatasetType = ImageDatasetTypeEnum.getByValue(datumType.getImageType());
            Assert.notNull(imageDatasetType, "不支持的影像类型：" + datumType.getImageType());
            switch (imageDatasetType) {
                case OriginalImageDataset:
                    internalFields.addAll(buildOriginalImgFields(datumType.getId()));
                    break;
                case ProcessedImageDataset:
                    internalFields.addAll(buildProcessedImgFields(datumType.getId()));
                    break;
                case ImageSampleImageDataset:
                    internalFields.addAll(buildImageSampleImgFields(datumType.getId()));
                    break;
                case TileSampleImageDataset:
                    internalFields.addAll(buildTileSampleImgFields(datumType.getId()));
                    break;
                default:
                    throw new RuntimeException("不支持的影像类型：" + datumType.getImageType());
            }
            for (ImgDatumTypeField field : internalFields) {
                // A built-in field whose name matches a catalog entry, ignoring case, takes that
                // entry's id, type, length, nullability, default and alias. A field with no
                // catalog match keeps the builder's values and has no catalog id.
                ImgFieldBaseDTO metaFld = ListUtil.find(allBaseFields, f -> f.getName().equalsIgnoreCase(field.getName()));
                if (metaFld != null) {
                    field.setFieldId(metaFld.getId());
                    field.setFieldType(metaFld.getFieldType());
                    field.setLength(metaFld.getLength());
                    field.setNullable(ConstantsValue.integerValue(metaFld.getNullable()));
                    field.setDefaultValue(metaFld.getDefaultValue());
                    field.setAliasName(metaFld.getAliasName());
                }
                field.setOrder(fieldOrder);
                fieldOrder++;
                fields.add(field);
            }

            //加入自定义字段
            if (addDTO.getFieldArray() != null && addDTO.getFieldArray().size() > 0) {
                for (ImgFieldSimpleDTO simpleDTO : addDTO.getFieldArray()) {
                    ImgFieldBaseDTO baseDTO = ListUtil.find(allBaseFields, f -> f.getId().equals(simpleDTO.getFieldId()));
                    if (baseDTO == null) {
                        continue;
                    }
                    ImgDatumTypeField addField = convertImgDatumTypeField(baseDTO, datumType.getId());
                    addField.setAliasName(simpleDTO.getAliasName());
                    addField.setOrder(fieldOrder);
                    fieldOrder++;
                    fields.add(addField);
                }
            }

            // All fields are inserted in one batch, only after every list has been built.
            imgDatumTypeFieldDao.batchInsert(fields);
            // Sample types get the label, range and img child types, which are created after the
            // parent and its fields exist.
            if (datumType.getImageType() == ImageDatasetTypeEnum.ImageSampleImageDataset.getValue()) {
                createImageSampleDatum(datumType.getId());
            }
            return datumType.getId();
        } else {
            datumType = imgDatumTypeDao.selectByPrimaryKey(addDTO.getId());
            Assert.notNull(datumType, "节点不存在！");
            datumType.setName(addDTO.getName());
            // An empty or missing file model list keeps the stored ids. The change event carries
            // the new id list and is published before the row is updated.
            if (addDTO.getFileModelIdArray() != null && addDTO.getFileModelIdArray().size() > 0) {
                String fileModelIds = String.join(",", addDTO.getFileModelIdArray());
                datumType.setFileModelIds(fileModelIds + ",");
                //发布文件结构模型变更事件
                applicationEventPublisher.publishEvent(new ImgDatumTypeFileModelChangeEvent(this, addDTO.getId(), addDTO.getFileModelIdArray()));
            }
            imgDatumTypeDao.updateByPrimaryKey(datumType);
            return datumType.getId();
        }
    }

    /**
     * Applies a field edit in a fixed sequence: additions, then updates, then deletions, then
     * validation of the resulting set, then reordering. Each step works on the list loaded at the
     * start, which is kept in step with the database, so later steps see earlier changes. A failed
     * check throws after the earlier writes, and the transaction rolls all of them back.
     */
    @Override
    public void saveDatumTypeFields(ImgDatumTypeFieldEditDTO editDTO) {
        ImgDatumType datumType = imgDatumTypeDao.selectByPrimaryKey(editDTO.getId());
        Assert.notNull(datumType, "节点不存在！");
        List<ImgDatumTypeField> fields = imgDatumTypeFieldDao.selectByDatumType(datumType.getId());

        // Set by any add, update or delete, but not by reordering alone. It decides whether the
        // change event fires at the end.
        boolean updateDataset = false;
        //新增字段
        if (editDTO.getAddFields() != null) {
            List<ImgDatumTypeField> addFields = new ArrayList<>();
            List<ImgFieldBaseDTO> allBaseFields = imgFieldsManageService.getAllFields();
            for (ImgDatumTypeFieldDTO addField : editDTO.getAddFields()) {
                ImgFieldBaseDTO baseDTO = ListUtil.find(allBaseFields, f -> f.getId().equals(addField.getFieldId()));
                if (baseDTO == null) {
                    continue;
                }
                // Names are compared exactly, case included, against both the stored fields and
                // those added earlier in this request. A clash aborts the whole save, and the
                // message shows the alias.
                ImgDatumTypeField sameAddField = ListUtil.find(addFields, f -> f.getName().equals(addField.getName()));
                ImgDatumTypeField sameField = ListUtil.find(fields, f -> f.getName().equals(addField.getName()));
                if (sameAddField == null && sameField == null) {
                    //接口内部控制，防止前台传入多个同名字段
                    ImgDatumTypeField datumTypeField = convertImgDatumTypeField(baseDTO, datumType.getId());
                    // Each flag comes from a nullable Boolean; only Boolean.TRUE sets TRUE_VALUE,
                    // so null counts as false.
                    datumTypeField.setDatumName(Boolean.TRUE.equals(addField.getDatumName()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
                    datumTypeField.setIdentify(Boolean.TRUE.equals(addField.getIdentify()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
                    datumTypeField.setDisplay(Boolean.TRUE.equals(addField.getDisplay()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
                    datumTypeField.setCanQuery(Boolean.TRUE.equals(addField.getCanQuery()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
                    datumTypeField.setCanEdit(Boolean.TRUE.equals(addField.getCanEdit()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
                    datumTypeField.setAliasName(addField.getAliasName());
                    // convertImgDatumTypeField sets no order, so an added field has none unless
                    // the reordering step below names it.
                    addFields.add(datumTypeField);
                } else {
                    throw new RuntimeException(String.format("字段[%s]重复！", addField.getAliasName()));
                }
            }
            if (addFields.size() > 0) {
                imgDatumTypeFieldDao.batchInsert(addFields);
                updateDataset = true;
                // Appending the new rows lets the validation and reordering steps see them.
                fields.addAll(addFields);
            }
        }

        //修改字段
        if (editDTO.getUpdateFields() != null) {
            for (ImgDatumTypeFieldDTO updateField : editDTO.getUpdateFields()) {
                // Rows are matched by id, ignoring case. An id that is not among this type's
                // loaded fields is skipped.
                ImgDatumTypeField datumTypeField = ListUtil.find(fields, f -> f.getId().equalsIgnoreCase(updateField.getId()));
                if (datumTypeField == null) {
                    continue;
                }
                datumTypeField.setAliasName(updateField.getAliasName());
                datumTypeField.setDatumName(ConstantsValue.integerValue(updateField.getDatumName()));
                datumTypeField.setIdentify(ConstantsValue.integerValue(updateField.getIdentify()));
                datumTypeField.setDisplay(ConstantsValue.integerValue(updateField.getDisplay()));
                datumTypeField.setCanQuery(ConstantsValue.integerValue(updateField.getCanQuery()));
                datumTypeField.setCanEdit(ConstantsValue.integerValue(updateField.getCanEdit()));
                //除以下指定字段外，系统字段不可编辑
                if (ConstantsValue.TRUE_VALUE.intValue() == datumTypeField.getIsSysField() &&
                        !("f_satellite".equalsIgnoreCase(datumTypeField.getName()) ||
                                "f_sensor".equalsIgnoreCase(datumTypeField.getName()) ||
                                "f_product_time".equalsIgnoreCase(datumTypeField.getName()) ||
                                "f_cloud".equalsIgnoreCase(datumTypeField.getName()) ||
                                "f_time".equalsIgnoreCase(datumTypeField.getName()) ||
                                "f_resolution".equalsIgnoreCase(datumTypeField.getName()) ||
                                "f_classification".equalsIgnoreCase(datumTypeField.getName()))) {
                    // The allowed names are exactly those built by buildOriginalImgFields and
                    // buildProcessedImgFields. Those fields keep the requested canEdit value,
                    // while other system fields, such as catalog ones, are forced back to not
                    // editable.
                    datumTypeField.setCanEdit(ConstantsValue.FALSE_VALUE);
                }
                // Each matched row is written back immediately and marks the dataset as changed,
                // even if no value differed.
                imgDatumTypeFieldDao.updateByPrimaryKey(datumTypeField);
                updateDataset = true;
            }
        }

        //删除字段
        if (editDTO.getDeleteFieldIds() != null && editDTO.getDeleteFieldIds().size() > 0) {
            List<String> deleteNames = new ArrayList<>();
            for (String deleteFieldId : editDTO.getDeleteFieldIds()) {
                // Unknown ids are skipped. Removing the row from the list keeps it out of
                // validation and ordering.
                ImgDatumTypeField datumTypeField = ListUtil.find(fields, f -> f.getId().equalsIgnoreCase(deleteFieldId));
                if (datumTypeField == null) {
                    continue;
                }
                imgDatumTypeFieldDao.deleteByPrimaryKey(datumTypeField.getId());
                fields.remove(datumTypeField);
                deleteNames.add(datumTypeField.getName());
                updateDataset = true;
            }
            // The deleted names are written back onto the request object, which becomes the
            // payload of the change event, so listeners receive names and not only ids.
            editDTO.setDeleteFieldNames(deleteNames);
        }

        //判断字段准确性
        ImgDatumType parentDatumType = imgDatumTypeDao.selectByPrimaryKey(datumType.getPid());
        if (parentDatumType == null || ConstantsValue.TRUE_VALUE.equals(parentDatumType.getIsGroup())) {
            // Exactly one field must carry the name flag, and at least one must carry the identify
            // flag.
            List<ImgDatumTypeField> nameFields = ListUtil.findAll(fields, f -> ConstantsValue.boolValue(f.getDatumName()));
            if (nameFields.size() == 0) {
                throw new RuntimeException("请设置名称字段！");
            } else if (nameFields.size() > 1) {
                throw new RuntimeException("仅一个字段可设置为名称字段！");
            }
            //至少一个识别字段
            List<ImgDatumTypeField> identifyFields = ListUtil.findAll(fields, f -> ConstantsValue.boolValue(f.getIdentify()));
            if (identifyFields == null || identifyFields.size() == 0) {
                throw new RuntimeException("请设置标识字段！");
            }
        }

        //字段排序
        int order = 1;
        // The request list is sorted in place by requested order, and its entries are matched to
        // fields by name, ignoring case. Matches get 1, 2, 3… in that sequence; unmatched entries
        // use no slot, and unlisted fields keep their stored order. For example, [{b, 5}, {a, 2},
        // {x, 3}] with no field x gives a→1 and b→2.
        if (editDTO.getFieldsOrder() != null && editDTO.getFieldsOrder().size() > 0) {
            editDTO.getFieldsOrder().sort(Comparator.comparingInt(OrderDTO::getOrder));
            for (OrderDTO orderDTO : editDTO.getFieldsOrder()) {
                ImgDatumTypeField fieldItem = ListUtil.find(fields, f -> f.getName().equalsIgnoreCase(orderDTO.getName()));
                if (fieldItem == null) {
                    continue;
                }
                imgDatumTypeFieldDao.updateOrderByPrimaryKey(fieldItem.getId(), order);
                order++;
            }
        }

        // Published last, after every write and check, with the whole request as its payload.
        if (updateDataset) {
            applicationEventPublisher.publishEvent(new ImgDatumTypeFieldAfterChangeEvent(this, editDTO));
        }
    }

    /**
     * Removes a node and all its descendants in one batch. A before-delete event goes out for each
     * id first: descendants in depth-first order, then the node itself last. For example, A with
     * child B, which has child C, gives events for B, C and then A. An unknown id still yields a
     * one-element list. The DAO's batch result is returned.
     */
    @Override
    public Integer deleteDatumType(String id) {
        List<ImgDatumType> allDatumTypes = imgDatumTypeDao.selectAll();
        Map<String, List<ImgDatumType>> pidGroup = allDatumTypes.stream().collect(Collectors.groupingBy(ImgDatumType::getPid));
        List<String> ids = getSubDatumTypeIdList(pidGroup, id);
        ids.add(id);
        for (String deleteId : ids) {
            applicationEventPublisher.publishEvent(new ImgDatumTypeBeforeDeleteEvent(this, deleteId));
        }
        return imgDatumTypeDao.batchDelete(ids);
    }

    @Override
    public void moveDatumType(String id, String pid, Integer order) {
        if (id == null || order == null) {
            throw new RuntimeException("参数错误");
        }
        if (StringUtil.equals(id, pid)) {
            throw new RuntimeException("不允许移动到节点本身下");
        }
        ImgDatumType imgDatumType = imgDatumTypeDao.selectByPrimaryKey(id);
        Assert.notNull(imgDatumType, "影像类型模型不存在，此次移动无效");
        // Groups must keep a parent, so a blank pid is rejected for them before it is normalized
        // to the root "-1".
        if (ConstantsValue.TRUE_VALUE.equals(imgDatumType.getIsGroup()) && StringUtil.isEmptyOrWhiteSpace(pid)) {
            throw new RuntimeException("不允许移动到根节点下");
        }
        List<ImgDatumType> children;
        // A blank target parent is normalized to the root "-1" before it is compared with the
        // current parent.
        if (StringUtil.isEmptyOrWhiteSpace(pid)) {
            pid = "-1";
        }
        if (!StringUtil.equals(imgDatumType.getPid(), pid)) {
            List<ImgDatumType> allDatumTypes = imgDatumTypeDao.selectAll();
            Map<String, List<ImgDatumType>> pidGroup = allDatumTypes.stream().collect(Collectors.groupingBy(ImgDatumType::getPid));
            List<String> subNodeIdList = getSubDatumTypeIdList(pidGroup, imgDatumType.getId());
            // A node may not move under one of its own descendants. This keeps the tree acyclic,
            // which the recursion in getSubDatumTypeIdList and completeChildren depends on.
            if (subNodeIdList.contains(pid)) {
                throw new RuntimeException("不允许移动到子节点下");
            }
            imgDatumType.setPid(pid);
            // -1 differs from every position 1..n, so the renumbering loop below always rewrites
            // the moved node's order.
            imgDatumType.setOrder(-1);
            imgDatumTypeDao.updateByPrimaryKey(imgDatumType);
            // This list comes from the snapshot taken before the update, so it holds the new
            // siblings without the moved node.
            children = pidGroup.get(pid);
            //目标节点下还没有子节点
            if (children == null) {
                children = new ArrayList<>();
            }
        } else {
            // With the same parent, a fresh sibling list is read and the node itself is removed,
            // so it can be reinserted at its new place.
            children = imgDatumTypeDao.selectByPid(pid);
            children.removeIf(f -> StringUtil.equals(f.getId(), id));
        }
        // The node goes right after the sibling whose order equals the requested order. With A1,
        // B2, C3, moving A to order 2 leaves B, C; B matches at index 0, so A is inserted at index
        // 1. With no match, a positive order goes to the end: order 9 among three siblings is
        // clamped to the last slot. An order of 0 or less with no match inserts at the front, as
        // does any order on an empty list, where preIndex is clamped to -1.
        int preIndex = -1;
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getOrder().equals(order)) {
                preIndex = i;
                break;
            }
        }
        if (preIndex == -1 && order > 0) {
            preIndex = order;
        }
        if (preIndex >= children.size()) {
            preIndex = children.size() - 1;
        }
        children.add(preIndex + 1, imgDatumType);
        // Positions become orders 1..n, and only children whose stored order differs are written.
        // In the B, A, C example, B (was 2) and A (was 1) are written, while C keeps 3.
        for (int i = 0; i < children.size(); i++) {
            ImgDatumType child = children.get(i);
            if (child.getOrder() != i + 1) {
                child.setOrder(i + 1);
                imgDatumTypeDao.updateOrderByPrimaryKey(child.getId(), child.getOrder());
            }
        }
    }

    /**
     * This is a pass-through to the field DAO's lookup by catalog field ids.
     */
    @Override
    public List<ImgDatumTypeField> getDatumTypeFieldByIds(List<String> ids) {
        return imgDatumTypeFieldDao.selectByFieldIds(ids);
    }

    /**
     * The key is the model id plus a comma, so 3 becomes "3,", the same form addOrUpdateDatumType
     * stores. The cast to ImgDatumTypeDTO holds only for non-group rows; groups made by
     * addOrUpdateGroup have no file model ids.
     */
    @Override
    public List<ImgDatumTypeDTO> getDatumTypeByFileModelId(Long modelId) {
        List<ImgDatumType> allDatumTypes = imgDatumTypeDao.selectByFileModelId(modelId + ",");
        return ListUtil.convertAll(allDatumTypes, f -> (ImgDatumTypeDTO) convertImgDatumType(f));
    }

    /**
     * Writes the field list of one type as an xlsx download: a header row, then one row per field
     * in DAO order, with the type name in the file name. OID and Shape fields are left out.
     * Nullability shows 否 only when the stored value equals FALSE_VALUE, so null reads as 是. An
     * IOException is rethrown unchecked with the type name.
     */
    @Override
    public void exportDatumType(String id, HttpServletRequest request, HttpServletResponse response) {
        ImgDatumType imgDatumType = imgDatumTypeDao.selectByPrimaryKey(id);
        Assert.notNull(imgDatumType, "影像类型模型不存在！");

        List<ImgDatumTypeField> fields = imgDatumTypeFieldDao.selectByDatumType(id);
        List<List<Object>> excelContents = new ArrayList<>();
        excelContents.add(Arrays.asList("字段名称", "字段别名", "字段类型", "字段长度", "默认值", "是否可为空"));

        for (ImgDatumTypeField fieldDTO : fields) {
            if (FieldType.OID.getValue() == fieldDTO.getFieldType() ||
                    FieldType.Shape.getValue() == fieldDTO.getFieldType()) {
                continue; //OID和Shape不加入Excel中
            }
            excelContents.add(Arrays.asList(
                    fieldDTO.getName(),
                    fieldDTO.getAliasName(),
                    FieldUtil.getFieldTypeStr(FieldType.getByValue(fieldDTO.getFieldType())),
                    String.valueOf(fieldDTO.getLength()),
                    fieldDTO.getDefaultValue(),
                    ConstantsValue.FALSE_VALUE.equals(fieldDTO.getNullable()) ? "否" : "是"
            ));
        }
        try {
            DownloadUtil.setDownloadFileName(imgDatumType.getName() + "-字段模板.xlsx", request, response);
            ExcelUtil.writeExcel(excelContents, response.getOutputStream());
        } catch (IOException e) {
            throw new RuntimeException(imgDatumType.getName() + "字段导出失败：" + e.getMessage(), e);
        }
    }

    /**
     * Builds the children of pId depth-first. Each child's subtree is built before the child is
     * converted, so the keyword check can see whether any descendant survived. A node stays when
     * the keyword is empty, when its name or alias contains the keyword ignoring case, when its id
     * equals the keyword exactly, or when it has any kept descendant. For example, keyword "road"
     * keeps a non-matching group whose child is named "Roads".
     */
    private List<ImgTreeBaseDTO> completeChildren(Map<String, List<ImgDatumType>> pidGroup, String pId, String keyword) {
        List<ImgTreeBaseDTO> dtoList = new ArrayList<>();
        List<ImgDatumType> subImgDatumTypes = pidGroup.get(pId);
        if (subImgDatumTypes == null) {
            return dtoList;
        }
        for (ImgDatumType imgDatumType : subImgDatumTypes) {
            List<ImgTreeBaseDTO> subList = completeChildren(pidGroup, imgDatumType.getId(), keyword);
            ImgTreeBaseDTO imgTypeDTO = convertImgDatumType(imgDatumType);
            if (!StringUtil.isEmpty(keyword) &&
                    !imgTypeDTO.getName().toLowerCase().contains(keyword.toLowerCase()) &&
                    !imgTypeDTO.getAliasName().toLowerCase().contains(keyword.toLowerCase()) &&
                    !imgTypeDTO.getId().equals(keyword) &&
                    subList.size() <= 0) {
                continue;
            }
            dtoList.add(imgTypeDTO);
            // Groups take their kept children as they are. A non-group type keeps only its
            // non-group children, as subDatumTypes, and drops group children together with their
            // subtrees.
            if (imgTypeDTO.getIsGroup()) {
                imgTypeDTO.setChildren(subList);
            } else {
                if (imgTypeDTO instanceof ImgDatumTypeDTO) {
                    List<ImgDatumTypeDTO> subDatumTypes = new ArrayList<>();
                    ((ImgDatumTypeDTO) imgTypeDTO).setSubDatumTypes(subDatumTypes);
                    for (ImgTreeBaseDTO subDatumType : subList) {
                        if (subDatumType instanceof ImgDatumTypeDTO) {
                            subDatumTypes.add((ImgDatumTypeDTO) subDatumType);
                        }
                    }
                }
            }
        }
        return dtoList;
    }

    /**
     * Non-group rows become ImgDatumTypeDTO with empty field, identify and file model lists for
     * getDetail to fill; groups become the plain base DTO. Only an isGroup equal to TRUE_VALUE
     * counts as a group, so null reads as a type. Callers cast based on this split.
     */
    private ImgTreeBaseDTO convertImgDatumType(ImgDatumType imgDatumType) {
        boolean isGroup = ConstantsValue.TRUE_VALUE.equals(imgDatumType.getIsGroup());
        ImgTreeBaseDTO dto;
        if (isGroup) {
            dto = new ImgTreeBaseDTO();
        } else {
            dto = new ImgDatumTypeDTO();
            ((ImgDatumTypeDTO) dto).setFields(new ArrayList<>());
            ((ImgDatumTypeDTO) dto).setIdentifyFields(new ArrayList<>());
            ((ImgDatumTypeDTO) dto).setFileModels(new ArrayList<>());
            ((ImgDatumTypeDTO) dto).setImageType(imgDatumType.getImageType());
            ((ImgDatumTypeDTO) dto).setFeatureType(imgDatumType.getFeatureType());
            if(imgDatumType.getFeatureType() == null) {
                ((ImgDatumTypeDTO) dto).setFeatureType(FeatureType.Polygon.getValue());
            }
        }
        dto.setId(imgDatumType.getId());
        dto.setName(imgDatumType.getName());
        //用名称代替别名
        dto.setAliasName(imgDatumType.getName());
        dto.setPid(imgDatumType.getPid());
        dto.setOrder(imgDatumType.getOrder());
        dto.setDesc(imgDatumType.getDesc());
        dto.setIsGroup(isGroup);
        return dto;
    }

    /**
     * Copies a stored field into its DTO. Each integer flag becomes a boolean that is true only
     * when it equals TRUE_VALUE, so null becomes false.
     */
    private ImgDatumTypeFieldDTO convertImgDatumTypeFieldDTO(ImgDatumTypeField field) {
        ImgDatumTypeFieldDTO dto = new ImgDatumTypeFieldDTO();
        dto.setId(field.getId());
        dto.setDatumTypeId(field.getDatumTypeId());
        dto.setName(field.getName());
        dto.setAliasName(field.getAliasName());
        dto.setFieldType(field.getFieldType());
        dto.setLength(field.getLength());
        dto.setDefaultValue(field.getDefaultValue());
        dto.setNullable(ConstantsValue.TRUE_VALUE.equals(field.getNullable()));
        dto.setDatumName(ConstantsValue.TRUE_VALUE.equals(field.getDatumName()));
        dto.setIdentify(ConstantsValue.TRUE_VALUE.equals(field.getIdentify()));
        dto.setSystemField(ConstantsValue.TRUE_VALUE.equals(field.getIsSysField()));
        dto.setDisplay(ConstantsValue.TRUE_VALUE.equals(field.getDisplay()));
        dto.setCanQuery(ConstantsValue.TRUE_VALUE.equals(field.getCanQuery()));
        dto.setCanEdit(ConstantsValue.TRUE_VALUE.equals(field.getCanEdit()));
        dto.setFieldId(field.getFieldId());
        dto.setOrder(field.getOrder());
        return dto;
    }

    /**
     * Creates a new field row for a type from a catalog entry, with a fresh id and the catalog id
     * kept as fieldId. Nullability and the system flag follow the catalog's Booleans, with null
     * counting as false. The name, identify, display, query and edit flags all start false and no
     * order is set, which leaves those to callers.
     */
    private ImgDatumTypeField convertImgDatumTypeField(ImgFieldBaseDTO dto, String datumTypeId) {
        ImgDatumTypeField imgDatumTypeField = new ImgDatumTypeField();
        imgDatumTypeField.setId(UUID.randomUUID().toString().replace("-", ""));
        imgDatumTypeField.setDatumTypeId(datumTypeId);
        imgDatumTypeField.setName(dto.getName());
        imgDatumTypeField.setAliasName(dto.getAliasName());
        imgDatumTypeField.setFieldType(dto.getFieldType());
        imgDatumTypeField.setLength(dto.getLength());
        imgDatumTypeField.setDefaultValue(dto.getDefaultValue());
        imgDatumTypeField.setNullable(Boolean.TRUE.equals(dto.getNullable()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        imgDatumTypeField.setDatumName(ConstantsValue.FALSE_VALUE);
        imgDatumTypeField.setIdentify(ConstantsValue.FALSE_VALUE);
        imgDatumTypeField.setIsSysField(Boolean.TRUE.equals(dto.getIsSysField()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        imgDatumTypeField.setDisplay(ConstantsValue.FALSE_VALUE);
        imgDatumTypeField.setCanQuery(ConstantsValue.FALSE_VALUE);
        imgDatumTypeField.setCanEdit(ConstantsValue.FALSE_VALUE);
        imgDatumTypeField.setFieldId(dto.getId());
        return imgDatumTypeField;
    }

    /**
     * Returns a pre-order, depth-first list of every descendant id, excluding the id itself. For A
     * with children B and C, where B has child D, it returns B, D, C. A leaf or an unknown id
     * gives an empty list. The recursion ends only because the tree has no cycles.
     */
    private List<String> getSubDatumTypeIdList(Map<String, List<ImgDatumType>> pidGroup, String id) {
        List<ImgDatumType> children = pidGroup.get(id);
        List<String> result = new ArrayList<>();
        if (children == null || children.size() == 0) {
            return result;
        }
        children.forEach(child -> {
            result.add(child.getId());
            result.addAll(getSubDatumTypeIdList(pidGroup, child.getId()));
        });
        return result;
    }

    /**
     * Creates a built-in field that is not tied to the catalog: no default, nullable, displayed
     * and queryable, not a system field, not editable, neither name nor identify, and with no
     * order. Callers adjust the flags and the order afterwards.
     */
    private ImgDatumTypeField buildImgTypeField(String datumTypeId, String name, String alias, Integer fieldType, Integer length) {
        ImgDatumTypeField imgDatumTypeField = new ImgDatumTypeField();
        imgDatumTypeField.setId(UUID.randomUUID().toString().replace("-", ""));
        imgDatumTypeField.setDatumTypeId(datumTypeId);
        imgDatumTypeField.setName(name);
        imgDatumTypeField.setAliasName(alias);
        imgDatumTypeField.setFieldType(fieldType);
        imgDatumTypeField.setLength(length);
        imgDatumTypeField.setDefaultValue(null);
        imgDatumTypeField.setNullable(ConstantsValue.TRUE_VALUE);
        imgDatumTypeField.setDatumName(ConstantsValue.FALSE_VALUE);
        imgDatumTypeField.setIdentify(ConstantsValue.FALSE_VALUE);
        imgDatumTypeField.setIsSysField(ConstantsValue.FALSE_VALUE);
        imgDatumTypeField.setDisplay(ConstantsValue.TRUE_VALUE);
        imgDatumTypeField.setCanQuery(ConstantsValue.TRUE_VALUE);
        imgDatumTypeField.setCanEdit(ConstantsValue.FALSE_VALUE);
        imgDatumTypeField.setFieldId(null);
        return imgDatumTypeField;
    }

    /**
     * Builds five system fields for original image types. addOrUpdateDatumType later overlays
     * catalog metadata on any whose name the catalog knows, and assigns their orders. These names
     * are also on the editable list in saveDatumTypeFields.
     */
    private List<ImgDatumTypeField> buildOriginalImgFields(String datumTypeId) {
        List<ImgDatumTypeField> systemFields = new ArrayList<>(0);
        //加入系统字段
        ImgDatumTypeField sysField = buildImgTypeField(datumTypeId,
                "f_satellite", "卫星名称", FieldType.String.getValue(), 50);
        sysField.setIsSysField(ConstantsValue.TRUE_VALUE);
        sysField.setDisplay(ConstantsValue.TRUE_VALUE);
        systemFields.add(sysField);
        sysField = buildImgTypeField(datumTypeId,
                "f_sensor", "传感器", FieldType.String.getValue(), 50);
        sysField.setIsSysField(ConstantsValue.TRUE_VALUE);
        sysField.setDisplay(ConstantsValue.TRUE_VALUE);
        systemFields.add(sysField);
        sysField = buildImgTypeField(datumTypeId,
                "f_product_time", "影像采集时间", FieldType.DateTime.getValue(), null);
        sysField.setIsSysField(ConstantsValue.TRUE_VALUE);
        sysField.setDisplay(ConstantsValue.TRUE_VALUE);
        systemFields.add(sysField);
        sysField = buildImgTypeField(datumTypeId,
                "f_cloud", "云量", FieldType.Double.getValue(), null);
        sysField.setIsSysField(ConstantsValue.TRUE_VALUE);
        sysField.setDisplay(ConstantsValue.TRUE_VALUE);
        systemFields.add(sysField);
        sysField = buildImgTypeField(datumTypeId,
                "f_resolution", "分辨率", FieldType.Double.getValue(), null);
        sysField.setIsSysField(ConstantsValue.TRUE_VALUE);
        sysField.setDisplay(ConstantsValue.TRUE_VALUE);
        systemFields.add(sysField);
        return systemFields;
    }

    /**
     * Builds four system fields for processed image types. f_sensor and f_resolution repeat names
     * from the original set, while f_classification and f_time appear only here.
     */
    private List<ImgDatumTypeField> buildProcessedImgFields(String datumTypeId) {
        List<ImgDatumTypeField> systemFields = new ArrayList<>(0);
        //加入系统字段
        ImgDatumTypeField sysField = buildImgTypeField(datumTypeId,
                "f_classification", "影像分类", FieldType.String.getValue(), 255);
        sysField.setIsSysField(ConstantsValue.TRUE_VALUE);
        sysField.setDisplay(ConstantsValue.TRUE_VALUE);
        systemFields.add(sysField);
        sysField = buildImgTypeField(datumTypeId,
                "f_sensor", "传感器", FieldType.String.getValue(), 50);
        sysField.setIsSysField(ConstantsValue.TRUE_VALUE);
        sysField.setDisplay(ConstantsValue.TRUE_VALUE);
        systemFields.add(sysField);
        sysField = buildImgTypeField(datumTypeId,
                "f_time", "时相", FieldType.DateTime.getValue(), null);
        sysField.setIsSysField(ConstantsValue.TRUE_VALUE);
        sysField.setDisplay(ConstantsValue.TRUE_VALUE);
        systemFields.add(sysField);
        sysField = buildImgTypeField(datumTypeId,
                "f_resolution", "分辨率", FieldType.Double.getValue(), null);
        sysField.setIsSysField(ConstantsValue.TRUE_VALUE);
        sysField.setDisplay(ConstantsValue.TRUE_VALUE);
        systemFields.add(sysField);
        return systemFields;
    }

    /**
     * Builds eighteen non-system fields for image sample types: ten unprefixed ones and eight
     * Old-prefixed counterparts. The orders 1..18 set here are replaced by the caller's running
     * counter.
     */
    private List<ImgDatumTypeField> buildImageSampleImgFields(String datumTypeId) {
        List<ImgDatumTypeField> fields = new ArrayList<>();
        int fieldOrder = 0;
        ImgDatumTypeField addField = buildImgTypeField(datumTypeId, "SceneType", "样本类型", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "SampleScheme", "样本方案", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "imageName", "影像名称", FieldType.String.getValue(), 512);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "satelliteName", "影像来源", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "sensorType", "传感器", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "imageTime", "影像时间", FieldType.DateTime.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "pixelSize", "分辨率", FieldType.Double.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "bandBits", "位深", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "bandNum", "波段数", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "imageSource", "影像类型", FieldType.String.getValue(), 16);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldImageName", "前期影像名称", FieldType.String.getValue(), 512);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldSatelliteName", "前期影像来源", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldSensorType", "前期传感器", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldImageTime", "前期影像时间", FieldType.DateTime.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldPixelSize", "前期分辨率", FieldType.Double.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldBandBits", "前期位深", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldBandNum", "前期波段数", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldImageSource", "前期影像类型", FieldType.String.getValue(), 16);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        return fields;
    }

    /**
     * Adds three non-group child types under the new sample type, with orders 1, 2 and 3: label
     * and range of the original image type, and img of the processed type. None of them has file
     * model ids or catalog fields. Only img marks a name and identify field, imageName; label and
     * range still pass saveDatumTypeFields, because its checks skip children of a non-group
     * parent.
     */
    private void createImageSampleDatum(String pTypeId) {
        //创建样本标签
        int order = 0;
        ImgDatumType datumType = new ImgDatumType();
        datumType.setId(UUID.randomUUID().toString().replace("-", ""));
        datumType.setImageType(ImageDatasetTypeEnum.OriginalImageDataset.getValue());
        datumType.setFeatureType(FeatureType.Polygon.getValue());
        datumType.setName("label");
        datumType.setDesc("样本标签");
        datumType.setIsGroup(ConstantsValue.FALSE_VALUE);
        datumType.setPid(pTypeId);
        order++;
        datumType.setOrder(order);
        datumType.setFileModelIds(null);
        imgDatumTypeDao.insert(datumType);
        List<ImgDatumTypeField> fields = new ArrayList<>(0);
        // The counter starts at 1 and is raised before each use, so these three fields get orders
        // 2, 3 and 4.
        int fieldOrder = 1;
        ImgDatumTypeField addField = buildImgTypeField(datumType.getId(), "F_DATAID", "数据ID", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumType.getId(), "ClassID", "标签类别编码", FieldType.String.getValue(), 1000);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumType.getId(), "ClassName", "标签类别名称", FieldType.String.getValue(), 16);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        imgDatumTypeFieldDao.batchInsert(fields);
        //创建样本区域
        ImgDatumType rangeDatumType = new ImgDatumType();
        rangeDatumType.setId(UUID.randomUUID().toString().replace("-", ""));
        rangeDatumType.setImageType(ImageDatasetTypeEnum.OriginalImageDataset.getValue());
        rangeDatumType.setFeatureType(FeatureType.Polygon.getValue());
        rangeDatumType.setName("range");
        rangeDatumType.setDesc("样本区域");
        rangeDatumType.setIsGroup(ConstantsValue.FALSE_VALUE);
        rangeDatumType.setPid(pTypeId);
        order++;
        rangeDatumType.setOrder(order);
        rangeDatumType.setFileModelIds(null);
        imgDatumTypeDao.insert(rangeDatumType);
        List<ImgDatumTypeField> rangeFields = new ArrayList<>(0);
        // The same pattern applies here, so the single field gets order 2.
        int rangeFieldOrder = 1;
        ImgDatumTypeField rangeAddField = buildImgTypeField(rangeDatumType.getId(), "F_DATAID", "数据ID", FieldType.String.getValue(), 32);
        rangeFieldOrder++;
        rangeAddField.setOrder(rangeFieldOrder);
        rangeFields.add(rangeAddField);
        imgDatumTypeFieldDao.batchInsert(rangeFields);
        //创建样本影像
        ImgDatumType sampleImgDatumType = new ImgDatumType();
        sampleImgDatumType.setId(UUID.randomUUID().toString().replace("-", ""));
        sampleImgDatumType.setImageType(ImageDatasetTypeEnum.ProcessedImageDataset.getValue());
        sampleImgDatumType.setFeatureType(FeatureType.Polygon.getValue());
        sampleImgDatumType.setName("img");
        sampleImgDatumType.setDesc("样本影像");
        sampleImgDatumType.setIsGroup(ConstantsValue.FALSE_VALUE);
        sampleImgDatumType.setPid(pTypeId);
        order++;
        sampleImgDatumType.setOrder(order);
        sampleImgDatumType.setFileModelIds(null);
        imgDatumTypeDao.insert(sampleImgDatumType);
        List<ImgDatumTypeField> sampleImgFields = new ArrayList<>(0);
        // With the same pattern, the ten fields below get orders 2 through 11.
        int sampleImgFieldOrder = 1;
        ImgDatumTypeField sampleImgAddField = buildImgTypeField(sampleImgDatumType.getId(), "F_DATAID", "数据ID", FieldType.String.getValue(), 32);
        sampleImgFieldOrder++;
        sampleImgAddField.setOrder(sampleImgFieldOrder);
        sampleImgFields.add(sampleImgAddField);
        sampleImgAddField = buildImgTypeField(sampleImgDatumType.getId(), "imageType", "类型", FieldType.String.getValue(), 32);
        sampleImgFieldOrder++;
        sampleImgAddField.setOrder(sampleImgFieldOrder);
        sampleImgFields.add(sampleImgAddField);
        sampleImgAddField = buildImgTypeField(sampleImgDatumType.getId(), "imageName", "影像名称", FieldType.String.getValue(), 512);
        sampleImgFieldOrder++;
        sampleImgAddField.setOrder(sampleImgFieldOrder);
        sampleImgAddField.setDatumName(ConstantsValue.TRUE_VALUE);
        sampleImgAddField.setIdentify(ConstantsValue.TRUE_VALUE);
        sampleImgFields.add(sampleImgAddField);
        sampleImgAddField = buildImgTypeField(sampleImgDatumType.getId(), "satelliteName", "影像来源", FieldType.String.getValue(), 32);
        sampleImgFieldOrder++;
        sampleImgAddField.setOrder(sampleImgFieldOrder);
        sampleImgFields.add(sampleImgAddField);
        sampleImgAddField = buildImgTypeField(sampleImgDatumType.getId(), "sensorType", "传感器", FieldType.String.getValue(), 32);
        sampleImgFieldOrder++;
        sampleImgAddField.setOrder(sampleImgFieldOrder);
        sampleImgFields.add(sampleImgAddField);
        sampleImgAddField = buildImgTypeField(sampleImgDatumType.getId(), "imageTime", "影像时间", FieldType.DateTime.getValue(), null);
        sampleImgFieldOrder++;
        sampleImgAddField.setOrder(sampleImgFieldOrder);
        sampleImgFields.add(sampleImgAddField);
        sampleImgAddField = buildImgTypeField(sampleImgDatumType.getId(), "pixelSize", "分辨率", FieldType.Double.getValue(), null);
        sampleImgFieldOrder++;
        sampleImgAddField.setOrder(sampleImgFieldOrder);
        sampleImgFields.add(sampleImgAddField);
        sampleImgAddField = buildImgTypeField(sampleImgDatumType.getId(), "bandBits", "位深", FieldType.Int.getValue(), null);
        sampleImgFieldOrder++;
        sampleImgAddField.setOrder(sampleImgFieldOrder);
        sampleImgFields.add(sampleImgAddField);
        sampleImgAddField = buildImgTypeField(sampleImgDatumType.getId(), "bandNum", "波段数", FieldType.Int.getValue(), null);
        sampleImgFieldOrder++;
        sampleImgAddField.setOrder(sampleImgFieldOrder);
        sampleImgFields.add(sampleImgAddField);
        sampleImgAddField = buildImgTypeField(sampleImgDatumType.getId(), "imageSource", "影像类型", FieldType.String.getValue(), 16);
        sampleImgFieldOrder++;
        sampleImgAddField.setOrder(sampleImgFieldOrder);
        sampleImgFields.add(sampleImgAddField);
        imgDatumTypeFieldDao.batchInsert(sampleImgFields);
    }

    /**
     * Builds twenty-five non-system fields for tile sample types: eleven unprefixed ones, nine
     * Old-prefixed counterparts and five text path fields without a length. As with the image
     * sample set, the caller overwrites these orders.
     */
    private List<ImgDatumTypeField> buildTileSampleImgFields(String datumTypeId) {
        List<ImgDatumTypeField> fields = new ArrayList<>(0);
        int fieldOrder = 0;
        ImgDatumTypeField addField = buildImgTypeField(datumTypeId, "SceneType", "样本类型", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "SampleScheme", "样本方案", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "tileSize", "瓦片大小", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "imageName", "影像名称", FieldType.String.getValue(), 512);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "satelliteName", "影像来源", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "sensorType", "传感器", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "imageTime", "影像时间", FieldType.DateTime.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "pixelSize", "分辨率", FieldType.Double.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "bandBits", "位深", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "bandNum", "波段数", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "imageSource", "影像类型", FieldType.String.getValue(), 16);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldTileSize", "前期瓦片大小", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldImageName", "前期影像名称", FieldType.String.getValue(), 512);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldSatelliteName", "前期影像来源", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldSensorType", "前期传感器", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldImageTime", "前期影像时间", FieldType.DateTime.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldPixelSize", "前期分辨率", FieldType.Double.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldBandBits", "前期位深", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldBandNum", "前期波段数", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "OldImageSource", "前期影像类型", FieldType.String.getValue(), 16);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "x1path", "前期影像小片路径", FieldType.Text.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "x2path", "后期影像小片路径", FieldType.Text.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "ypath", "样本标注小片路径", FieldType.Text.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "y1path", "前期影像分类小片路径", FieldType.Text.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgTypeField(datumTypeId, "y2path", "后期影像分类小片路径", FieldType.Text.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        return fields;
    }
}
