/*
 * Manages a tree of image datum types and grouping nodes and the field definitions of each datum
 * type, storing rows through the two DAOs and returning DTOs to callers. Rows link to their parent
 * by pid, and "-1" is the root key. Building the tree, deleting and moving all load every row,
 * bucket the rows by pid and walk the result recursively. Creating a datum type builds its field
 * list in a fixed sequence: the catalog fields the caller chose, then system fields filtered by
 * image type, then built-in sample fields for types 31 and 41, and for type 31 three child types
 * as well. Field edits, file model changes and deletions publish application events, and because
 * the class is transactional with rollbackFor Exception, a validation error thrown late in a call
 * undoes the writes that call already made.
 */
package com.garralin.imagedb.config.service.impl;

import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.service.FileModelService;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.imagedb.config.dao.ImgDatumTypeDao;
import com.garralin.imagedb.config.dao.ImgDatumTypeFieldDao;
import com.garralin.imagedb.config.dto.ImgDatumTypeDTO;
import com.garralin.imagedb.config.dto.ImgDatumTypeFieldDTO;
import com.garralin.imagedb.config.dto.ImgFieldBaseDTO;
import com.garralin.imagedb.config.dto.ImgGroupDTO;
import com.garralin.imagedb.config.dto.ImgTreeBaseDTO;
import com.garralin.imagedb.config.dto.OrderDTO;
import com.garralin.imagedb.config.dto.edit.ImgDatumTypeEditDTO;
import com.garralin.imagedb.config.dto.edit.ImgDatumTypeFieldEditDTO;
import com.garralin.imagedb.config.dto.edit.ImgFieldSimpleDTO;
import com.garralin.imagedb.config.entity.ImgDatumType;
import com.garralin.imagedb.config.entity.ImgDatumTypeField;
import com.garralin.imagedb.config.event.ImgDatumTypeBeforeDeleteEvent;
import com.garralin.imagedb.config.event.ImgDatumTypeFieldAfterChangeEvent;
import com.garralin.imagedb.config.event.ImgDatumTypeFileModelChangeEvent;
import com.garralin.imagedb.config.service.ImgDatumTypeService;
import com.garralin.imagedb.config.service.ImgFieldsManageService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
* @Description 影像类型模型管理
*/
@Service
@Transactional(rollbackFor = Exception.class)
public class ImgDatumTypeServiceImpl implements ImgDatumTypeService {

    private static final Logger log = LoggerFactory.getLogger(ImgDatumTypeServiceImpl.class);

    @Resource
    private ImgDatumTypeDao imgDatumTypeDao;
    @Resource
    private ImgDatumTypeFieldDao imgDatumTypeFieldDao;
    @Resource
    private FileModelService fileModelService;
    /**
     * Source of the field catalog. getAllFields is used for lookups by catalog id or by name, and
     * getSystemFields supplies the default system set when the catalog flags none.
     */
    @Resource
    private ImgFieldsManageService imgFieldsManageService;

    /**
     * Publishes the file model change, field change and before-delete events. Listeners receive
     * ids or the edit DTO, not the stored entities.
     */
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Override
    public List<ImgTreeBaseDTO> tree(String keyword) {
        // Loads every row, groups and datum types alike, so the whole tree is built in memory from
        // a single query.
        List<ImgDatumType> allDatumTypes=imgDatumTypeDao.selectAll();
        // Buckets rows by parent id. Every row needs a non-null pid because Collectors.groupingBy
        // rejects null keys. Root rows carry "-1", which is the key the walk starts from.
        Map<String, List<ImgDatumType>> pidGroup=allDatumTypes.stream().collect(Collectors.groupingBy(ImgDatumType::getPid));
        return completeChildren(pidGroup,"-1", keyword);
    }

    @Override
    public List<ImgDatumTypeDTO> list(String keyword) {
        // The cast in the conversion below needs every returned row to be a non-group, because
        // convertImgDatumType returns a plain ImgTreeBaseDTO for groups.
        List<ImgDatumType> allDatumTypes=imgDatumTypeDao.selectAllModel();
        // Filters with a case-insensitive substring match on the name only. A null or empty
        // keyword returns the full list, and a keyword "DOM" keeps a type named "dom_2020".
        if (StringUtil.isNotEmpty(keyword)){
            allDatumTypes=ListUtil.findAll(allDatumTypes,f->f.getName().toLowerCase().contains(keyword.toLowerCase()));
        }
        return ListUtil.convertAll(allDatumTypes,f->(ImgDatumTypeDTO) convertImgDatumType(f));
    }

    /**
     * 获取指定id的影像类型详情包括字段列表等信息
     *
     * @param id 影像类型模型节点
     * @return ImgTreeBaseDTO
     */
    @Override
    public ImgTreeBaseDTO getDetail(String id) {
        ImgDatumType imgDatumType = imgDatumTypeDao.selectByPrimaryKey(id);
        // Spring's Assert throws IllegalArgumentException with this message when no row has the
        // id.
        Assert.notNull(imgDatumType, "影像类型模型不存在！");
        ImgTreeBaseDTO baseDTO = convertImgDatumType(imgDatumType);
        // A group has no fields or file models, so the bare tree DTO goes back without further
        // queries.
        if (baseDTO.getIsGroup()) {
            return baseDTO;
        }
        ImgDatumTypeDTO dto = (ImgDatumTypeDTO) baseDTO;
        List<ImgDatumTypeField> fields = imgDatumTypeFieldDao.selectByDatumType(id);
        // Converts each field row. If several rows carry the name flag, the last one seen becomes
        // datumNameField, while every identify field is added to identifyFields.
        for (ImgDatumTypeField field : fields) {
            ImgDatumTypeFieldDTO fieldDTO = convertImgDatumTypeFieldDTO(field);
            if (fieldDTO.getDatumName())
                dto.setDatumNameField(field.getName());
            if (fieldDTO.getIdentify())
                dto.getIdentifyFields().add(field.getName());
            dto.getFields().add(fieldDTO);
        }
        // 样本子类型没有文件结构模型
        if (imgDatumType.getFileModelIds() != null) {
            // Ids are stored comma-terminated, for example "3,7,". String.split drops trailing
            // empty strings, so this yields ["3","7"]. Each piece must parse as a long, or
            // NumberFormatException is thrown.
            String[] fileModelIdArray = imgDatumType.getFileModelIds().split(",");
            for (String fileModelId : fileModelIdArray) {
                // Each file model is loaded one at a time through FileModelService, in the stored
                // order.
                dto.getFileModels().add(fileModelService.getFileModelDetail(Long.parseLong(fileModelId)));
            }
        }

        // Looks one level down only. Each non-group child gets its fields filled the same way as
        // the parent, but not its file models or its own children.
        List<ImgDatumType> subDatumTypes = imgDatumTypeDao.selectByPid(id);
        // subDatumTypes is assigned only when there are children, so a type without children
        // leaves that property unset here.
        if (subDatumTypes.size() > 0) {
            List<ImgDatumTypeDTO> subDatumTypeDTOs = new ArrayList<>();
            dto.setSubDatumTypes(subDatumTypeDTOs);
            for (ImgDatumType subDatumType : subDatumTypes) {
                ImgTreeBaseDTO subBaseDTO = convertImgDatumType(subDatumType);
                // Group children are left out of subDatumTypes entirely.
                if (subBaseDTO.getIsGroup()) {
                    continue;
                }
                ImgDatumTypeDTO subDto = (ImgDatumTypeDTO) subBaseDTO;
                List<ImgDatumTypeField> subFields = imgDatumTypeFieldDao.selectByDatumType(subDto.getId());
                for (ImgDatumTypeField field : subFields) {
                    ImgDatumTypeFieldDTO fieldDTO = convertImgDatumTypeFieldDTO(field);
                    if (fieldDTO.getDatumName())
                        subDto.setDatumNameField(field.getName());
                    if (fieldDTO.getIdentify())
                        subDto.getIdentifyFields().add(field.getName());
                    subDto.getFields().add(fieldDTO);
                }
                subDatumTypeDTOs.add(subDto);
            }
        }
        return dto;
    }

    /**
     * 新增或者更新指定id的分组
     *
     * @param groupDTO 保存的信息
     * @return 分组id
     */
    @Override
    public String addOrUpdateGroup(ImgGroupDTO groupDTO) {
        // A blank id means create. Otherwise only the name and description of the existing row
        // change, and its pid and order stay as they are.
        if (StringUtil.isEmptyOrWhiteSpace(groupDTO.getId())) {
            // A blank pid and "-1" both place the group at the root. Any other pid must match an
            // existing row, but unlike addOrUpdateDatumType, that row is not required to be a
            // group.
            if (StringUtil.isEmptyOrWhiteSpace(groupDTO.getPid()) || "-1".equals(groupDTO.getPid())) {
                groupDTO.setPid("-1");
            } else {
                ImgDatumType pGroup = imgDatumTypeDao.selectByPrimaryKey(groupDTO.getPid());
                Assert.notNull(pGroup, "父节点不存在！");
            }
            ImgDatumType addGroup = new ImgDatumType();
            // Ids are random UUIDs with the dashes removed, which leaves 32 hex characters.
            addGroup.setId(UUID.randomUUID().toString().replace("-", ""));
            addGroup.setName(groupDTO.getName());
            addGroup.setIsGroup(ConstantsValue.TRUE_VALUE);
            addGroup.setPid(groupDTO.getPid());
            addGroup.setDesc(groupDTO.getDesc());
            //获取排序
            Integer order = imgDatumTypeDao.queryMaxOrder(addGroup.getPid());
            // When the parent has no children, the max is null and the new group gets order 1.
            // Otherwise max+1 appends it, so siblings at 1..4 give order 5.
            if (order == null) {
                order = 0;
            }
            addGroup.setOrder(order + 1);
            imgDatumTypeDao.insert(addGroup);
            return addGroup.getId();
        } else {
            ImgDatumType group = imgDatumTypeDao.selectByPrimaryKey(groupDTO.getId());
            Assert.notNull(group, "节点不存在！");
            group.setName(groupDTO.getName());
            group.setDesc(groupDTO.getDesc());
            imgDatumTypeDao.updateByPrimaryKey(group);
            return group.getId();
        }
    }

    /**
     * 新增或者更新指定id的影像类型模型
     *
     * @param addDTO 保存的信息
     * @return 影像类型模型id
     */
    @Override
    public String addOrUpdateDatumType(ImgDatumTypeEditDTO addDTO) {
        // The create path runs its checks in this sequence: parent id given, parent exists, parent
        // is a group, name given, name unused, at least one file model, image type set. The first
        // failure throws before anything is written.
        if (StringUtil.isEmptyOrWhiteSpace(addDTO.getId())) {
            Assert.notNull(addDTO.getPid(), "请指定父节点标识！");
            ImgDatumType pGroup = imgDatumTypeDao.selectByPrimaryKey(addDTO.getPid());
            Assert.notNull(pGroup, "父节点不存在！");
            // Only a row whose flag equals FALSE_VALUE is rejected here.
            if (ConstantsValue.FALSE_VALUE.equals(pGroup.getIsGroup())) {
                throw new RuntimeException("父节点必须是分组节点！");
            }
            Assert.notNull(addDTO.getName(), "请设置影像类型模型名称！");
            // Any row returned by the name lookup aborts the create with IllegalArgumentException.
            ImgDatumType sameDatumType = imgDatumTypeDao.selectByDatumTypeName(addDTO.getName());
            Assert.isNull(sameDatumType, "影像类型模型已存在！");
            if (addDTO.getFileModelIdArray() == null || addDTO.getFileModelIdArray().size() == 0) {
                throw new RuntimeException("请指定至少一种文件结构模型！");
            }
            if (addDTO.getImageType() == null) {
                throw new RuntimeException("请指定影像存储类型！");
            }
            ImgDatumType datumType = new ImgDatumType();
            datumType.setImageType(addDTO.getImageType());
            // Feature type falls back to polygon when the caller gives none. convertImgDatumType
            // applies the same default when reading.
            datumType.setFeatureType(addDTO.getFeatureType());
            if (addDTO.getFeatureType() == null) {
                datumType.setFeatureType(FeatureType.Polygon.getValue());
            }
            datumType.setId(UUID.randomUUID().toString().replace("-", ""));
            datumType.setName(addDTO.getName());
            datumType.setIsGroup(ConstantsValue.FALSE_VALUE);
            datumType.setPid(addDTO.getPid());
            //获取排序索引
            Integer order = imgDatumTypeDao.queryMaxOrder(datumType.getPid());
            if (order == null) {
                order = 0;
            }
            // New types go after their existing siblings, with order max+1, in the same way as new
            // groups.
            datumType.setOrder(order + 1);
            // File model ids are joined and stored comma-terminated, so ["3","7"] becomes "3,7,".
            // getDetail splits this format, and getDatumTypeByFileModelId searches using the same
            // trailing comma.
            String fileModelIds = String.join(",", addDTO.getFileModelIdArray());
            datumType.setFileModelIds(fileModelIds + ",");
            // The type row is inserted before its fields are built. A later exception rolls it
            // back through the class-level transaction.
            imgDatumTypeDao.insert(datumType);

            List<ImgDatumTypeField> fields = new ArrayList<>(0);
            // One counter numbers the chosen fields, then the system fields, then the sample
            // fields, so orders run 1..n across all three. For example, two chosen fields get 1
            // and 2, and the first system field gets 3.
            int fieldOrder = 1;
            List<ImgFieldBaseDTO> allBaseFields = imgFieldsManageService.getAllFields();
            List<ImgFieldBaseDTO> systemFields = new ArrayList<>(0);
            if (addDTO.getFieldArray() != null && addDTO.getFieldArray().size() > 0) {
                // When the caller picked fields, the system set is every catalog entry flagged
                // isSysField. Otherwise the set stays empty, and the fallback below fills it.
                systemFields = ListUtil.findAll(allBaseFields, ImgTreeBaseDTO::getIsSysField);
                for (ImgFieldSimpleDTO simpleDTO : addDTO.getFieldArray()) {
                    // A chosen id that is not in the catalog is skipped silently. A found one
                    // copies the catalog definition and takes the caller's alias.
                    ImgFieldBaseDTO baseDTO = ListUtil.find(allBaseFields, f -> f.getId().equals(simpleDTO.getFieldId()));
                    if (baseDTO == null) {
                        continue;
                    }
                    ImgDatumTypeField addField = convertImgDatumTypeField(baseDTO, datumType.getId());
                    addField.setAliasName(simpleDTO.getAliasName());
                    addField.setOrder(fieldOrder++);
                    fields.add(addField);
                }
            }
            //影像模型创建系统依赖字段为默认
            if (systemFields.size() == 0) {
                // Reached when no fields were chosen, or when the catalog has no entry flagged as
                // a system field.
                systemFields = imgFieldsManageService.getSystemFields();
            }
            // The image type is non-null here because of the check above. It decides which
            // optional system fields remain. Type 11 drops f_classification and f_time. Type 21
            // drops f_satellite, f_sensor, f_product_time and f_cloud. Every other type drops all
            // six. Names compare case-insensitively.
            if (datumType.getImageType() == 11) {
                systemFields = ListUtil.findAll(systemFields, f -> !"f_classification".equalsIgnoreCase(f.getName()) &&
                    !"f_time".equalsIgnoreCase(f.getName()));
            } else if (datumType.getImageType() == 21) {
                systemFields = ListUtil.findAll(systemFields, f -> !"f_satellite".equalsIgnoreCase(f.getName()) &&
                    !"f_sensor".equalsIgnoreCase(f.getName()) && !"f_product_time".equalsIgnoreCase(f.getName())
                    && !"f_cloud".equalsIgnoreCase(f.getName()));
            } else {
                systemFields = ListUtil.findAll(systemFields, f -> !"f_classification".equalsIgnoreCase(f.getName()) &&
                    !"f_time".equalsIgnoreCase(f.getName()) && !"f_satellite".equalsIgnoreCase(f.getName()) &&
                    !"f_sensor".equalsIgnoreCase(f.getName()) && !"f_product_time".equalsIgnoreCase(f.getName())
                    && !"f_cloud".equalsIgnoreCase(f.getName()));
            }
            for (ImgFieldBaseDTO fieldDTO : systemFields) {
                ImgDatumTypeField field = convertImgDatumTypeField(fieldDTO, datumType.getId());
                // The F_DATANAME system field becomes both the name field and an identify field.
                // That is what lets the new type pass the one-name-field and identify-field checks
                // in saveDatumTypeFields.
                if ("F_DATANAME".equalsIgnoreCase(field.getName())) {
                    field.setDatumName(ConstantsValue.TRUE_VALUE);
                    field.setIdentify(ConstantsValue.TRUE_VALUE);
                }
                // f_classification, f_time and f_resolution are displayed by default. Other system
                // fields keep display off, as set by convertImgDatumTypeField.
                if ("f_classification".equalsIgnoreCase(fieldDTO.getName()) || "f_time".equalsIgnoreCase(fieldDTO.getName())
                    || "f_resolution".equalsIgnoreCase(fieldDTO.getName())) {
                    field.setDisplay(ConstantsValue.TRUE_VALUE);
                }
                field.setOrder(fieldOrder++);
                fields.add(field);
            }
            // Types 31 and 41 add their built-in sample fields, skipping any whose name already
            // appears in the list (compared case-insensitively). A chosen or system field of the
            // same name therefore takes precedence over the built-in one.
            if (datumType.getImageType() == 31) {
                //解译样本影像类型创建模型时自动增加以下关联字段
                List<ImgDatumTypeField> sampleSystemFields = buildInterpretationSampleSystemFields(datumType.getId());
                for (ImgDatumTypeField field : sampleSystemFields) {
                    if (ListUtil.find(fields, f -> f.getName().equalsIgnoreCase(field.getName())) == null) {
                        // Built-in sample fields start with no fieldId. If the catalog holds a
                        // field with the same name, that catalog field is linked here.
                        ImgFieldBaseDTO metaFld = ListUtil.find(allBaseFields, f -> f.getName().equalsIgnoreCase(field.getName()));
                        if (metaFld != null) {
                            field.setFieldId(metaFld.getId());
                        }
                        // Replaces the builder's own 1-based order so the field continues the
                        // running counter.
                        field.setOrder(fieldOrder++);
                        fields.add(field);
                    }
                }
            } else if (datumType.getImageType() == 41) {
                //瓦片样本影像类型创建模型时自动增加以下关联字段
                List<ImgDatumTypeField> sampleSystemFields = buildTileSampleSystemFields(datumType.getId());
                for (ImgDatumTypeField field : sampleSystemFields) {
                    if (ListUtil.find(fields, f -> f.getName().equalsIgnoreCase(field.getName())) == null) {
                        ImgFieldBaseDTO metaFld = ListUtil.find(allBaseFields, f -> f.getName().equalsIgnoreCase(field.getName()));
                        if (metaFld != null) {
                            field.setFieldId(metaFld.getId());
                        }
                        field.setOrder(fieldOrder++);
                        fields.add(field);
                    }
                }
            }
            // All fields of the new type are inserted in a single batch.
            imgDatumTypeFieldDao.batchInsert(fields);
            if (datumType.getImageType() == 31) {
                // For type 31 the three child types are created after the parent's fields exist,
                // with the new type's id as their pid.
                createInterpretationSampleDatum(datumType.getId());
            }
            return datumType.getId();
        } else {
            // The update path changes only the name and, when given, the file models. Pid, image
            // type, feature type and fields are untouched, and name uniqueness is not rechecked.
            ImgDatumType datumType = imgDatumTypeDao.selectByPrimaryKey(addDTO.getId());
            Assert.notNull(datumType, "节点不存在！");
            datumType.setName(addDTO.getName());
            if (addDTO.getFileModelIdArray() != null && addDTO.getFileModelIdArray().size() > 0) {
                String fileModelIds = String.join(",", addDTO.getFileModelIdArray());
                datumType.setFileModelIds(fileModelIds + ",");
                // The event carries the new id list and is published before the row update below.
                // A null or empty list neither changes the stored ids nor publishes anything.
                applicationEventPublisher.publishEvent(new ImgDatumTypeFileModelChangeEvent(this, addDTO.getId(),
                        addDTO.getFileModelIdArray()));
            }
            imgDatumTypeDao.updateByPrimaryKey(datumType);
            return datumType.getId();
        }
    }

    /**
     * 新增或者更新指定影像类型模型的字段
     *
     * @param editDTO 字段编辑信息
     */
    @Override
    public void saveDatumTypeFields(ImgDatumTypeFieldEditDTO editDTO) {
        // Applies adds, updates and deletes against an in-memory list of the type's current
        // fields, then validates and reorders that list. Because the class is transactional, a
        // validation failure after these writes undoes all of them.
        ImgDatumType datumType = imgDatumTypeDao.selectByPrimaryKey(editDTO.getId());
        Assert.notNull(datumType, "节点不存在！");

        List<ImgDatumTypeField> fields = imgDatumTypeFieldDao.selectByDatumType(datumType.getId());
        // Set by any add, update or delete. It decides whether the field change event fires at the
        // end.
        boolean updateDataset = false;
        if (editDTO.getAddFields() != null) {
            List<ImgDatumTypeField> addFields = new ArrayList<>();
            List<ImgFieldBaseDTO> allBaseFields = imgFieldsManageService.getAllFields();
            for (ImgDatumTypeFieldDTO addField : editDTO.getAddFields()) {
                // Each added field must reference a catalog id. Unknown ids are skipped, not
                // reported.
                ImgFieldBaseDTO baseDTO = ListUtil.find(allBaseFields, f -> f.getId().equals(addField.getFieldId()));
                if (baseDTO == null) {
                    continue;
                }
                // Names must be unique within the type, counting both stored fields and fields
                // already accepted earlier in this request. The comparison is case-sensitive.
                // Adding "area" twice fails on the second copy, and the message shows its alias.
                ImgDatumTypeField sameAddField = ListUtil.find(addFields, f -> f.getName().equals(addField.getName()));
                ImgDatumTypeField sameField = ListUtil.find(fields, f -> f.getName().equals(addField.getName()));
                if (sameAddField != null || sameField != null) {
                    throw new RuntimeException(String.format("字段[%s]重复！", addField.getAliasName()));
                }

                ImgDatumTypeField datumTypeField = convertImgDatumTypeField(baseDTO, datumType.getId());
                // A flag is set to TRUE only when the request holds exactly Boolean.TRUE, so a
                // null flag means off.
                datumTypeField.setDatumName(Boolean.TRUE.equals(addField.getDatumName()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
                datumTypeField.setIdentify(Boolean.TRUE.equals(addField.getIdentify()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
                datumTypeField.setDisplay(Boolean.TRUE.equals(addField.getDisplay()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
                datumTypeField.setCanQuery(Boolean.TRUE.equals(addField.getCanQuery()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
                datumTypeField.setCanEdit(Boolean.TRUE.equals(addField.getCanEdit()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
                datumTypeField.setAliasName(addField.getAliasName());
                addFields.add(datumTypeField);
            }

            if (addFields.size() > 0) {
                // Inserts the whole set in one batch only after every added field has passed the
                // duplicate check.
                imgDatumTypeFieldDao.batchInsert(addFields);
                updateDataset = true;
                // Appends the new rows to fields so the update, delete, validation and ordering
                // steps below see them.
                fields.addAll(addFields);
            }
        }
        if (editDTO.getUpdateFields() != null) {
            for (ImgDatumTypeFieldDTO updateField : editDTO.getUpdateFields()) {
                // Matches updates by field id, case-insensitively, within this type's fields only.
                // Ids not found there are skipped.
                ImgDatumTypeField datumTypeField = ListUtil.find(fields, f -> f.getId().equalsIgnoreCase(updateField.getId()));
                if (datumTypeField == null) {
                    continue;
                }
                datumTypeField.setAliasName(updateField.getAliasName());
                // Copies the request's flags as sent, including canEdit, before the system-field
                // rule below can override it.
                datumTypeField.setDatumName(ConstantsValue.integerValue(updateField.getDatumName()));
                datumTypeField.setIdentify(ConstantsValue.integerValue(updateField.getIdentify()));
                datumTypeField.setDisplay(ConstantsValue.integerValue(updateField.getDisplay()));
                datumTypeField.setCanQuery(ConstantsValue.integerValue(updateField.getCanQuery()));
                datumTypeField.setCanEdit(ConstantsValue.integerValue(updateField.getCanEdit()));
                // System fields whose name is not one of the seven listed are forced back to
                // read-only after the request's canEdit is applied, so a request cannot make them
                // editable.
                if (ConstantsValue.TRUE_VALUE.intValue() == datumTypeField.getIsSysField()
                        && !"f_satellite".equalsIgnoreCase(datumTypeField.getName()) && !"f_sensor".equalsIgnoreCase(datumTypeField.getName())
                        && !"f_product_time".equalsIgnoreCase(datumTypeField.getName()) && !"f_cloud".equalsIgnoreCase(datumTypeField.getName())
                        && !"f_time".equalsIgnoreCase(datumTypeField.getName()) && !"f_resolution".equalsIgnoreCase(datumTypeField.getName())
                        && !"f_classification".equalsIgnoreCase(datumTypeField.getName())) {
                    //系统字段默认不可编辑
                    datumTypeField.setCanEdit(ConstantsValue.FALSE_VALUE);
                }
                // Each update is written immediately rather than batched.
                imgDatumTypeFieldDao.updateByPrimaryKey(datumTypeField);
                updateDataset = true;
            }
        }
        List<String> deleteNames;
        if (editDTO.getDeleteFieldIds() != null && editDTO.getDeleteFieldIds().size() > 0) {
            deleteNames = new ArrayList<>();
            // Each delete id must match one of this type's fields. The row is removed from the
            // table and from the in-memory list, so the validation below no longer counts it.
            for (String deleteFieldId : editDTO.getDeleteFieldIds()) {
                ImgDatumTypeField datumTypeField = ListUtil.find(fields, f -> f.getId().equalsIgnoreCase(deleteFieldId));
                imgDatumTypeFieldDao.deleteByPrimaryKey(datumTypeField.getId());
                fields.remove(datumTypeField);
                deleteNames.add(datumTypeField.getName());
                updateDataset = true;
            }
            // Stores the deleted names on editDTO, which the field change event carries to
            // listeners.
            editDTO.setDeleteFieldNames(deleteNames);
        }
        // The name and identify checks apply only when the parent is missing or is a group. Child
        // types whose parent is another datum type, such as those createInterpretationSampleDatum
        // makes, skip them.
        ImgDatumType parentDatumType = imgDatumTypeDao.selectByPrimaryKey(datumType.getPid());
        if (parentDatumType == null || ConstantsValue.TRUE_VALUE.equals(parentDatumType.getIsGroup())) {
            // Exactly one field must carry the name flag, and at least one must carry the identify
            // flag. Both counts are taken over the list after adds, updates and deletes, so
            // removing the only name field throws and rolls back.
            List<ImgDatumTypeField> nameFields = ListUtil.findAll(fields, f -> ConstantsValue.boolValue(f.getDatumName()));
            if (nameFields.size() == 0) {
                throw new RuntimeException("请设置名称字段！");
            }
            if (nameFields.size() > 1) {
                throw new RuntimeException("仅一个字段可设置为名称字段！");
            }

            List<ImgDatumTypeField> identifyFields = ListUtil.findAll(fields, f -> ConstantsValue.boolValue(f.getIdentify()));
            if (identifyFields == null || identifyFields.size() == 0) {
                throw new RuntimeException("请设置标识字段！");
            }
        }
        int order = 1;
        if (editDTO.getFieldsOrder() != null && editDTO.getFieldsOrder().size() > 0) {
            // Sorts the caller's order list in place by the requested order, then renumbers
            // matched fields 1, 2, 3 in that sequence, skipping unknown names. For example, (b,5),
            // (a,2), (x,9) with x unknown give a=1 and b=2. Fields not listed keep their stored
            // order, which can leave duplicate numbers.
            editDTO.getFieldsOrder().sort(Comparator.comparingInt(OrderDTO::getOrder));
            for (OrderDTO orderDTO : editDTO.getFieldsOrder()) {
                // Ordering matches fields by name, case-insensitively, while updates and deletes
                // above match by id.
                ImgDatumTypeField fieldItem = ListUtil.find(fields, f -> f.getName().equalsIgnoreCase(orderDTO.getName()));
                if (fieldItem == null) {
                    continue;
                }
                imgDatumTypeFieldDao.updateOrderByPrimaryKey(fieldItem.getId(), order);
                order++;
            }
        }
        // The event fires only when a field was added, updated or deleted. A request that only
        // reorders publishes nothing.
        if (updateDataset) {
            applicationEventPublisher.publishEvent(new ImgDatumTypeFieldAfterChangeEvent(this, editDTO));
        }
    }

    /**
     * 删除数据集类型
     *
     * @param id 数据集类型id
     * @return 删除的数据集类型条数 当0时说明不存在
     */
    @Override
    public Integer deleteDatumType(String id) {
        List<ImgDatumType> allDatumTypes = imgDatumTypeDao.selectAll();
        Map<String, List<ImgDatumType>> pidGroup = allDatumTypes.stream().collect(Collectors.groupingBy(ImgDatumType::getPid));
        // Collects every descendant id depth-first and then appends the node itself last. A with
        // child B and grandchild C gives [B, C, A]. An id with no row still yields [id].
        List<String> ids = getSubFieldIdList(pidGroup, id);
        ids.add(id);
        // A before-delete event goes out for each id, in that sequence, before any row is removed.
        // Because the whole method shares one transaction, a listener that throws prevents the
        // delete.
        for (String deleteId : ids) {
            applicationEventPublisher.publishEvent(new ImgDatumTypeBeforeDeleteEvent(this, deleteId));
        }
        // This method itself deletes only datum type rows.
        return imgDatumTypeDao.batchDelete(ids);
    }

    /**
     * 移动数据集类型或分组
     *
     * @param id    要移动的对象的id
     * @param pid   目标父节点id，为null或空字符串表示移动到根节点
     * @param order 移动到位置处
     */
    @Override
    public void moveDatumType(String id, String pid, Integer order) {
        // Both id and order are required, and a node cannot become its own parent. Deeper cycles
        // are checked below, but only when the parent changes.
        if (id == null || order == null) {
            throw new RuntimeException("参数错误");
        }
        if (StringUtil.equals(id, pid)) {
            throw new RuntimeException("不允许移动到节点本身下");
        }
        //1、判断source是否属于dateType
        ImgDatumType imgDatumType = imgDatumTypeDao.selectByPrimaryKey(id);
        Assert.notNull(imgDatumType, "影像类型模型不存在，此次移动无效");
        //2、分组不允许移动到根节点下
        if (ConstantsValue.TRUE_VALUE.equals(imgDatumType.getIsGroup()) && StringUtil.isEmptyOrWhiteSpace(pid)) {
            throw new RuntimeException("不允许移动到根节点下");
        }
        // A blank pid is turned into the root key "-1" so that it is compared as the root below.
        if (StringUtil.isEmptyOrWhiteSpace(pid)) {
            pid = "-1";
        }

        List<ImgDatumType> children;
        // When the parent differs, the node is re-parented and written at once with order -1, then
        // slotted among its new siblings. Order -1 never equals a 1-based position, so the
        // renumber loop always rewrites it.
        if (!StringUtil.equals(imgDatumType.getPid(), pid)) {
            //3.1、节点之间移动父节点不相同
            //3.1.1、判断目标节点是否是source子节点，禁止插入子节点下
            List<ImgDatumType> allDatumTypes = imgDatumTypeDao.selectAll();
            Map<String, List<ImgDatumType>> pidGroup = allDatumTypes.stream().collect(Collectors.groupingBy(ImgDatumType::getPid));
            List<String> subNodeIdList = getSubFieldIdList(pidGroup, imgDatumType.getId());
            // Rejects moving a node under one of its own descendants, which would cut that subtree
            // off from the root.
            if (subNodeIdList.contains(pid)) {
                throw new RuntimeException("不允许移动到子节点下");
            }
            //3.1.2、修改source的父节点
            imgDatumType.setPid(pid);
            imgDatumType.setOrder(-1);
            imgDatumTypeDao.updateByPrimaryKey(imgDatumType);
            //3.1.3、获取所有目标节点的所有子节点
            children = pidGroup.get(pid);
            if (children == null) {
                children = new ArrayList<>();
            }
        } else {
            //3.2、节点之间移动父节点相同
            //3.2.1、获取所有目标节点的所有子节点（排除source）
            children = imgDatumTypeDao.selectByPid(pid);
            // When the parent is the same, the siblings are reloaded and the moved node is removed
            // so it can be reinserted at its new slot.
            children.removeIf(f -> StringUtil.equals(f.getId(), id));
        }
        int preIndex = -1;
        // Positions refer to the list in the order the DAO returned it, not in sorted order.
        for (int i = 0; i < children.size(); i++) {
            //遍历子节点，找到与当前序号相同的节点
            if (children.get(i).getOrder().equals(order)) {
                preIndex = i;
                break;
            }
        }
        // With no match, a positive target is used directly as an index and then clamped to the
        // last sibling. Target 9 among three siblings gives preIndex 2 and appends the node. A
        // target of 0 or less with no match leaves preIndex at -1 and inserts the node first.
        if (preIndex == -1 && order > 0) {
            preIndex = order;
        }
        if (preIndex >= children.size()) {
            preIndex = children.size() - 1;
        }
        children.add(preIndex + 1, imgDatumType);
        // Renumbers positions 1..n and writes only rows whose stored order differs. Orders 1, 2, 4
        // rewrite just the third row.
        for (int i = 0; i < children.size(); i++) {
            ImgDatumType child = children.get(i);
            if (child.getOrder() != (i + 1)) {
                child.setOrder(i + 1);
                imgDatumTypeDao.updateOrderByPrimaryKey(child.getId(), child.getOrder());
            }
        }
    }

    /**
     * 根据影像类型模型字段数据id列表批量获取字段详情实体
     *
     * @param ids 影像类型模型字段id列表
     * @return 影像类型模型字段列表
     */
    @Override
    public List<ImgDatumTypeField> getDatumTypeFieldByIds(List<String> ids) {
        return imgDatumTypeFieldDao.selectByFieldIds(ids);
    }

    @Override
    public List<ImgDatumTypeDTO> getDatumTypeByFileModelId(Long modelId) {
        // Appends the same trailing comma used when fileModelIds is stored, giving the "3," form
        // that sits inside stored values such as "3,7,".
        List<ImgDatumType> allDatumTypes = imgDatumTypeDao.selectByFileModelId(modelId + ",");
        // The cast needs every returned row to be a non-group.
        return ListUtil.convertAll(allDatumTypes, f -> (ImgDatumTypeDTO) convertImgDatumType(f));
    }

    /**
     * Recursive builder behind tree(). Each node's children are built before the node is filtered,
     * so a node that does not match the keyword still stays when any descendant matched.
     */
    private List<ImgTreeBaseDTO> completeChildren(Map<String,List<ImgDatumType>> pidGroup,String pId, String keyword) {
        List<ImgTreeBaseDTO> dtoList = new ArrayList<>();
        // A pId with no entry in the map ends the recursion with an empty list.
        List<ImgDatumType> subImgDatumTypes = pidGroup.get(pId);
        if (subImgDatumTypes == null) {
            return dtoList;
        }
        for (ImgDatumType imgDatumType : subImgDatumTypes) {
            List<ImgTreeBaseDTO> subList = completeChildren(pidGroup,imgDatumType.getId(),keyword);
            ImgTreeBaseDTO imgTypeDTO = convertImgDatumType(imgDatumType);
            // With a keyword, a node stays if its name or alias contains the keyword
            // case-insensitively, if its id equals the keyword exactly, or if any descendant
            // stayed. The alias equals the name here, because convertImgDatumType copies the name
            // into both.
            if (!StringUtil.isEmpty(keyword)) {
                if (!imgTypeDTO.getName().toLowerCase().contains(keyword.toLowerCase()) && !imgTypeDTO.getAliasName().toLowerCase().contains(keyword.toLowerCase())
                        && !imgTypeDTO.getId().equals(keyword) && subList.size() <= 0) {
                    continue;
                }
            }
            dtoList.add(imgTypeDTO);
            // A group keeps all of its surviving children. A datum type keeps only its non-group
            // children, as subDatumTypes, so a group placed under a datum type does not appear in
            // the tree.
            if (imgTypeDTO.getIsGroup()) {
                imgTypeDTO.setChildren(subList);
            } else {
                if (imgTypeDTO instanceof ImgDatumTypeDTO) {
                    List<ImgDatumTypeDTO> subDatumTypes = new ArrayList<>();
                    ((ImgDatumTypeDTO) imgTypeDTO).setSubDatumTypes(subDatumTypes);
                    for (ImgTreeBaseDTO subDatumType : subList) {
                        if (subDatumType instanceof ImgDatumTypeDTO)
                            subDatumTypes.add((ImgDatumTypeDTO) subDatumType);
                    }
                }
            }
        }
        return dtoList;
    }

    /**
     * Builds a bare tree DTO for a group. For a datum type it builds an ImgDatumTypeDTO with empty
     * fields, identifyFields and fileModels lists, which getDetail appends to without null checks.
     */
    private ImgTreeBaseDTO convertImgDatumType(ImgDatumType imgDatumType) {
        ImgTreeBaseDTO dto;
        // Only the exact TRUE flag marks a group. Any other value, including null, produces a
        // datum type DTO.
        boolean isGroup = ConstantsValue.TRUE_VALUE.equals(imgDatumType.getIsGroup());
        if (isGroup) {
            dto = new ImgTreeBaseDTO();
        } else {
            dto = new ImgDatumTypeDTO();
            ((ImgDatumTypeDTO) dto).setFields(new ArrayList<>());
            ((ImgDatumTypeDTO) dto).setIdentifyFields(new ArrayList<>());
            ((ImgDatumTypeDTO) dto).setFileModels(new ArrayList<>());
            ((ImgDatumTypeDTO) dto).setImageType(imgDatumType.getImageType());
            ((ImgDatumTypeDTO) dto).setFeatureType(imgDatumType.getFeatureType());
            if (imgDatumType.getFeatureType() == null) {
                ((ImgDatumTypeDTO) dto).setFeatureType(FeatureType.Polygon.getValue());
            }
        }
        dto.setId(imgDatumType.getId());
        dto.setName(imgDatumType.getName());
        // Rows have no separate alias, so the alias is always the name.
        dto.setAliasName(imgDatumType.getName());
        dto.setPid(imgDatumType.getPid());
        dto.setOrder(imgDatumType.getOrder());
        dto.setDesc(imgDatumType.getDesc());
        dto.setIsGroup(isGroup);
        return dto;
    }

    /**
     * Turns the stored integer flags into booleans. Only the exact TRUE value reads as true, so
     * null or any other number reads as false.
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
     * Copies a catalog field into a new row for the given type under a fresh id, keeping the
     * catalog id as fieldId. Nullable and isSysField follow the catalog. The name, identify,
     * display, query and edit flags all start off, for callers to set.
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
     * Returns every descendant id of id in depth-first preorder, excluding id itself. A→[B,D] with
     * B→[C] gives [B, C, D], and a leaf gives an empty list. The pid links must form no cycle, or
     * the recursion never ends.
     */
    private List<String> getSubFieldIdList(Map<String, List<ImgDatumType>> pidGroup, String id) {
        List<ImgDatumType> children = pidGroup.get(id);
        List<String> result = new ArrayList<>();
        if (children == null || children.size() == 0) {
            return result;
        }
        children.forEach(child -> {
            result.add(child.getId());
            result.addAll(getSubFieldIdList(pidGroup, child.getId()));
        });
        return result;
    }

    /**
     * 构建解译样本类型创建影像类型模型需要的系统字段
     *
     * @param datumTypeId 影像类型模型id
     * @return 自动关联字段
     */
    private List<ImgDatumTypeField> buildInterpretationSampleSystemFields(String datumTypeId) {
        // Returns 18 built-in fields: two sample fields, eight fields for the current image and
        // eight Old-prefixed counterparts, ordered 1 to 18. addOrUpdateDatumType replaces these
        // orders when it merges the fields.
        List<ImgDatumTypeField> fields = new ArrayList<>();
        int fieldOrder=0;
        // String fields carry an explicit length. DateTime, Double and Int fields pass null.
        ImgDatumTypeField addField = buildImgDatumTypeField(datumTypeId, "SceneType", "样本类型", FieldType.String.getValue(), 16);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "SampleScheme", "样本方案", FieldType.String.getValue(), 512);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        // 新期字段
        addField = buildImgDatumTypeField(datumTypeId, "imageName", "影像名称", FieldType.String.getValue(), 512);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "satelliteName", "影像来源", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "sensorType", "传感器", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "imageTime", "影像时间", FieldType.DateTime.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "pixelSize", "分辨率", FieldType.Double.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "bandBits", "位深", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "bandNum", "波段数", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "imageSource", "影像类型", FieldType.String.getValue(), 16);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        // 前期字段
        addField = buildImgDatumTypeField(datumTypeId, "OldImageName", "前期影像名称", FieldType.String.getValue(), 512);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "OldSatelliteName", "前期影像来源", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "OldSensorType", "前期传感器", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "OldImageTime", "前期影像时间", FieldType.DateTime.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "OldPixelSize", "前期分辨率", FieldType.Double.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "OldBandBits", "前期位深", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "OldBandNum", "前期波段数", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        addField = buildImgDatumTypeField(datumTypeId, "OldImageSource", "前期影像类型", FieldType.String.getValue(), 16);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        return fields;
    }

    /**
     * 构建解译样本类型创建样本类型相关影像类型模型
     *
     * @param pTypeId 样本类型id
     */
    private void createInterpretationSampleDatum(String pTypeId) {
        // 新建类型标签模型，默认字段只有 F_DataId ClassID ClassName
        int order = 0;
        // Creates three child types under the new type: label and range with image type 11, and
        // img with image type 21, ordered 1, 2 and 3. Their null fileModelIds is what getDetail
        // checks before splitting. Because their parent is not a group, saveDatumTypeFields skips
        // the name and identify checks for them.
        ImgDatumType datumType = new ImgDatumType();
        datumType.setId(UUID.randomUUID().toString().replace("-", ""));
        datumType.setImageType(11);
        datumType.setFeatureType(FeatureType.Polygon.getValue());
        datumType.setName("label");
        datumType.setDesc("样本标签");
        datumType.setIsGroup(ConstantsValue.FALSE_VALUE);
        datumType.setPid(pTypeId);
        datumType.setOrder(++order);
        datumType.setFileModelIds(null);
        imgDatumTypeDao.insert(datumType);

        List<ImgDatumTypeField> fields = new ArrayList<>(0);
        // fieldOrder starts at 1 and is incremented before each use, so the three label fields get
        // orders 2, 3 and 4.
        int fieldOrder=1;
        // Every field here comes from buildImgDatumTypeField, so it is a system field, nullable,
        // displayed and queryable, and has no catalog link.
        ImgDatumTypeField addField = buildImgDatumTypeField(datumType.getId(),
            "F_DATAID", "解译样本数据id", FieldType.Long.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumType.getId(),
            "ClassID", "标签类别编码", FieldType.String.getValue(), 1000);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumType.getId(),
            "ClassName", "标签类别名称", FieldType.String.getValue(), 16);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        // Each child's fields are inserted in their own batch, right after that child's row.
        imgDatumTypeFieldDao.batchInsert(fields);

        // 新建类型区域模型，默认字段只有 F_DataId
        ImgDatumType datumType1 = new ImgDatumType();
        datumType1.setId(UUID.randomUUID().toString().replace("-", ""));
        datumType1.setImageType(11);
        datumType1.setFeatureType(FeatureType.Polygon.getValue());
        datumType1.setName("range");
        datumType1.setDesc("样本区域");
        datumType1.setIsGroup(ConstantsValue.FALSE_VALUE);
        datumType1.setPid(pTypeId);
        datumType1.setOrder(++order);
        datumType1.setFileModelIds(null);
        imgDatumTypeDao.insert(datumType1);

        List<ImgDatumTypeField> fields1 = new ArrayList<>(0);
        // The same numbering applies here: range gets a single field with order 2.
        int fieldOrder1=1;
        ImgDatumTypeField addField1 = buildImgDatumTypeField(datumType1.getId(),
            "F_DATAID", "解译样本数据id", FieldType.Long.getValue(), null);
        fieldOrder1++;
        addField1.setOrder(fieldOrder1);
        fields1.add(addField1);
        imgDatumTypeFieldDao.batchInsert(fields1);

        // 新建影像模型
        ImgDatumType datumType2 = new ImgDatumType();
        datumType2.setId(UUID.randomUUID().toString().replace("-", ""));
        datumType2.setImageType(21);
        datumType2.setFeatureType(FeatureType.Polygon.getValue());
        datumType2.setName("img");
        datumType2.setDesc("样本影像");
        datumType2.setIsGroup(ConstantsValue.FALSE_VALUE);
        datumType2.setPid(pTypeId);
        datumType2.setOrder(++order);
        datumType2.setFileModelIds(null);
        imgDatumTypeDao.insert(datumType2);

        List<ImgDatumTypeField> fields2 = new ArrayList<>(0);
        // The img fields are numbered the same way, from 2 through 10.
        int fieldOrder2=1;
        ImgDatumTypeField addField2 = buildImgDatumTypeField(datumType2.getId(),
            "F_DATAID", "解译样本数据id", FieldType.Long.getValue(), null);
        fieldOrder2++;
        addField2.setOrder(fieldOrder2);
        fields2.add(addField2);

        // 以下为跟影像模型字段一致
        addField2 = buildImgDatumTypeField(datumType2.getId(), "imageType", "类型", FieldType.String.getValue(), 16);
        fieldOrder2++;
        addField2.setOrder(fieldOrder2);
        fields2.add(addField2);
        addField2 = buildImgDatumTypeField(datumType2.getId(), "imageName", "影像名称", FieldType.String.getValue(), 512);
        fieldOrder2++;
        addField2.setOrder(fieldOrder2);
        // imageName is the only field in any of the three children that carries the name and
        // identify flags. The label and range children get neither.
        addField2.setDatumName(ConstantsValue.TRUE_VALUE);
        addField2.setIdentify(ConstantsValue.TRUE_VALUE);
        fields2.add(addField2);
        addField2 = buildImgDatumTypeField(datumType2.getId(), "satelliteName", "影像来源", FieldType.String.getValue(), 32);
        fieldOrder2++;
        addField2.setOrder(fieldOrder2);
        fields2.add(addField2);
        addField2 = buildImgDatumTypeField(datumType2.getId(), "sensorType", "传感器", FieldType.String.getValue(), 32);
        fieldOrder2++;
        addField2.setOrder(fieldOrder2);
        fields2.add(addField2);
        addField2 = buildImgDatumTypeField(datumType2.getId(), "imageTime", "影像时间", FieldType.DateTime.getValue(), null);
        fieldOrder2++;
        addField2.setOrder(fieldOrder2);
        fields2.add(addField2);
        addField2 = buildImgDatumTypeField(datumType2.getId(), "pixelSize", "分辨率", FieldType.Double.getValue(), null);
        fieldOrder2++;
        addField2.setOrder(fieldOrder2);
        fields2.add(addField2);
        addField2 = buildImgDatumTypeField(datumType2.getId(), "bandBits", "位深", FieldType.Int.getValue(), null);
        fieldOrder2++;
        addField2.setOrder(fieldOrder2);
        fields2.add(addField2);
        addField2 = buildImgDatumTypeField(datumType2.getId(), "bandNum", "波段数", FieldType.Int.getValue(), null);
        fieldOrder2++;
        addField2.setOrder(fieldOrder2);
        fields2.add(addField2);
        addField2 = buildImgDatumTypeField(datumType2.getId(), "imageSource", "影像类型", FieldType.String.getValue(), 16);
        fieldOrder2++;
        addField2.setOrder(fieldOrder2);
        fields2.add(addField2);
        imgDatumTypeFieldDao.batchInsert(fields2);
    }

    /**
     * Returns 24 built-in fields for type 41: two sample fields, eight New-prefixed and nine
     * Old-prefixed image fields, and five path fields, ordered 1 to 24. The caller replaces these
     * orders and skips any name already in its list.
     */
    private List<ImgDatumTypeField> buildTileSampleSystemFields(String datumTypeId) {
        List<ImgDatumTypeField> fields = new ArrayList<>(0);
        int fieldOrder=0;
        ImgDatumTypeField addField = buildImgDatumTypeField(datumTypeId, "SceneType", "样本类型", FieldType.String.getValue(), 16);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "SampleScheme", "样本方案", FieldType.String.getValue(), 512);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "NewTileSize", "瓦片大小", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "NewSatelliteName", "影像来源", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "NewSensorType", "传感器", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "NewImageTime", "影像时间", FieldType.DateTime.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "NewPixelSize", "分辨率", FieldType.Double.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "NewBandBits", "位深", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "NewBandNum", "波段数", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "NewImageSource", "影像类型", FieldType.String.getValue(), 16);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "OldTileSize", "前期瓦片大小", FieldType.String.getValue(), 16);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "OldImageName", "前期影像名称", FieldType.String.getValue(), 512);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "OldSatelliteName", "前期影像来源", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "OldSensorType", "前期传感器", FieldType.String.getValue(), 32);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "OldImageTime", "前期影像时间", FieldType.DateTime.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "OldPixelSize", "前期分辨率", FieldType.Double.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "OldBandBits", "前期位深", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "OldBandNum", "前期波段数", FieldType.Int.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "OldImageSource", "前期影像类型", FieldType.String.getValue(), 16);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        // The five path fields use the Text type with a null length.
        addField = buildImgDatumTypeField(datumTypeId, "x1path", "前期影像小片路径", FieldType.Text.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "x2path", "后期影像小片路径", FieldType.Text.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "ypath", "样本标注小片路径", FieldType.Text.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "y1path", "前期影像分类小片路径", FieldType.Text.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);

        addField = buildImgDatumTypeField(datumTypeId, "y2path", "后期影像分类小片路径", FieldType.Text.getValue(), null);
        fieldOrder++;
        addField.setOrder(fieldOrder);
        fields.add(addField);
        return fields;
    }

    /**
     * Builds a built-in field row that is nullable, marked as a system field, displayed and
     * queryable but not editable, with no default value and no catalog link. addOrUpdateDatumType
     * may set fieldId afterwards by matching the name.
     */
    private ImgDatumTypeField buildImgDatumTypeField(String datumTypeId, String name, String alias, Integer fieldType, Integer length) {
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
        // Marking the row as a system field means saveDatumTypeFields resets canEdit to false on
        // update unless the name is one of its seven exceptions.
        imgDatumTypeField.setIsSysField(ConstantsValue.TRUE_VALUE);
        imgDatumTypeField.setDisplay(ConstantsValue.TRUE_VALUE);
        imgDatumTypeField.setCanQuery(ConstantsValue.TRUE_VALUE);
        imgDatumTypeField.setCanEdit(ConstantsValue.FALSE_VALUE);
        imgDatumTypeField.setFieldId(null);
        return imgDatumTypeField;
    }

}
