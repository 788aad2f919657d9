/*
 * Manages a tree of image extension fields and the groups that hold them, stored as flat rows
 * linked by pid, with "-1" as the root parent. Most tree-wide operations load every row through
 * the DAO, group the rows by pid in memory and walk that map recursively: completeChildren builds
 * the filtered DTO tree, and getSubFieldIdList collects descendants for the delete and move
 * checks. Creation goes through addOrUpdateGroup and addField, which importFields reuses through
 * addAllFields, so imported data passes the same name and type checks. Sibling order is kept as
 * 1-based numbers, assigned as the maximum plus one on insert and rewritten by moveImgField.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.imagedb.dataset.constant.FilterInputTypeEnum;
import com.garralin.imagedb.dataset.constant.ImageBusinessTypeEnum;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dao.ImgFieldDao;
import com.garralin.imagedb.dataset.dto.ImgFieldBaseDTO;
import com.garralin.imagedb.dataset.dto.ImgGroupDTO;
import com.garralin.imagedb.dataset.dto.ImgTreeBaseDTO;
import com.garralin.imagedb.dataset.dto.edit.ImgFieldEditDTO;
import com.garralin.imagedb.dataset.entity.ImgField;
import com.garralin.imagedb.dataset.event.ImgFieldBeforeDeleteEvent;
import com.garralin.imagedb.dataset.service.ImgFieldsManageService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: 影像扩展字段服务实现
 */
@Service
public class ImgFieldsManageServiceImpl implements ImgFieldsManageService {

    private static final Logger log = LoggerFactory.getLogger(ImgFieldsManageServiceImpl.class);

    @Resource
    private ImgFieldDao imgFieldDao;

    /**
     * Publishes the pre-delete event in deleteFields, so listeners see every id before any rows
     * are removed.
     */
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    /**
     * 字段名字命名规则（数字，字母，下划线，汉字）
     */
    private Pattern pattern = Pattern.compile("^[0-9a-zA-Z\\u4e00-\\u9fa5_]+$");

    @Override
    public List<ImgTreeBaseDTO> tree(String keyword) {
        // Collectors.groupingBy throws NullPointerException for a null key, so every row must
        // carry a non-null pid; root rows use "-1".
        List<ImgField> allFields = imgFieldDao.selectAll();
        Map<String, List<ImgField>> pidGroup = allFields.stream().collect(Collectors.groupingBy(ImgField::getPid));
        // A fresh map is passed on each call because completeChildren fills it with per-parent
        // in-use flags during the walk.
        return completeChildren(pidGroup, "-1",keyword, new HashMap<>(0));
    }

    @Override
    public ImgTreeBaseDTO getDetail( String id) {
        ImgField imgField = imgFieldDao.selectByPrimaryKey(id);
        Assert.notNull(imgField,"字段不存在！");
        return convertImgField(imgField);
    }

    @Override
    public String addOrUpdateGroup (ImgGroupDTO groupDTO) {

        // A blank id means create; otherwise only the name, alias and description of the existing
        // node change, and its parent and order stay as they are.
        if(StringUtil.isEmptyOrWhiteSpace(groupDTO.getId())){
            //新建分组节点
            if(StringUtil.isEmptyOrWhiteSpace(groupDTO.getPid()) || "-1".equals(groupDTO.getPid())){
                groupDTO.setPid("-1");
            }else{
                // The parent is only checked for existence here, not for being a group; a blank
                // pid or "-1" puts the new group at the root.
                ImgField pGroup = imgFieldDao.selectByPrimaryKey(groupDTO.getPid());
                Assert.notNull(pGroup,"父节点不存在！");
            }
            ImgField addGroup = new ImgField();
            addGroup.setId(UUID.randomUUID().toString().replace("-", ""));
            addGroup.setName(groupDTO.getName());
            addGroup.setIsGroup(ConstantsValue.TRUE_VALUE);
            // The alias is copied from the name because the group DTO supplies no separate alias.
            addGroup.setAliasName(groupDTO.getName());
            addGroup.setDesc(groupDTO.getDesc());
            addGroup.setPid(groupDTO.getPid());
            addGroup.setIsSysField(ConstantsValue.FALSE_VALUE);
            // queryMaxOrder gives the largest order among siblings under the same pid, or null
            // when there are none, so the first child gets 1 and a parent whose children have
            // orders 1..3 gives the new node 4.
            Integer order = imgFieldDao.queryMaxOrder(addGroup.getPid());
            if(order == null) order = 0;
            addGroup.setOrder(order+1);
            addGroup.setType(ImageBusinessTypeEnum.ExtensionField.getValue());

            imgFieldDao.insert(addGroup);
            return addGroup.getId();
        }else{
            //修改分组节点
            ImgField group = imgFieldDao.selectByPrimaryKey(groupDTO.getId());
            Assert.notNull(group,"节点不存在！");

            group.setName(groupDTO.getName());
            group.setAliasName(groupDTO.getName());
            group.setDesc(groupDTO.getDesc());

            imgFieldDao.updateByPrimaryKey(group);
            return group.getId();
        }
    }

    @Override
    public String addField(ImgFieldBaseDTO addDTO) {
        // Checks run in this order: parent given, parent exists, parent is a group, name format,
        // name length, name uniqueness, field type; only then is a row built.
        Assert.notNull(addDTO.getPid(),"请指定父节点标识！");
        //新建字段
        ImgField pGroup = imgFieldDao.selectByPrimaryKey(addDTO.getPid());
        Assert.notNull(pGroup,"父节点不存在！");
        // Only an explicit FALSE_VALUE rejects the parent, so a parent whose group flag is unset
        // passes.
        if(ConstantsValue.FALSE_VALUE.equals(pGroup.getIsGroup())){
            throw new RuntimeException("父节点必须是分组节点！");
        }
        Assert.notNull(addDTO.getName(),"请设置字段名称！");
        if("1234567890".indexOf(addDTO.getName().charAt(0)) > -1 || !pattern.matcher(addDTO.getName()).matches()){
            throw new RuntimeException("名称只能由字母、数字、下划线，且不能以数字开头");
        }
        if(addDTO.getName().length() > 60){
            throw new RuntimeException("字段长度需小于等于60！");
        }
        // A field with the same name is not an error here: its id is returned and nothing is
        // inserted or updated, which lets addAllFields import a file whose fields already exist
        // without failing.
        ImgField sameNameFiled = imgFieldDao.selectByFieldName(addDTO.getName());
        if(sameNameFiled != null){//字段名字不能重复
            return sameNameFiled.getId();
        }
        FieldType fieldType = FieldType.getByValue(addDTO.getFieldType());
        if(fieldType == FieldType.Unknown){
            throw new RuntimeException("未知的字段类型！");
        }

        ImgField imgField = new ImgField();
        imgField.setId(UUID.randomUUID().toString().replace("-", ""));
        imgField.setName(addDTO.getName());
        imgField.setAliasName(addDTO.getAliasName());
        imgField.setDesc(addDTO.getDesc());

        imgField.setFieldType(addDTO.getFieldType());
        imgField.setLength(addDTO.getLength());
        imgField.setDomainId(addDTO.getDomainId());
        imgField.setDefaultValue(addDTO.getDefaultValue());
        // Boolean.TRUE.equals maps null to FALSE_VALUE, so omitted flags are stored as false.
        imgField.setIsSysField(Boolean.TRUE.equals(addDTO.getIsSysField()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        imgField.setNullable(Boolean.TRUE.equals(addDTO.getNullable()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);

        imgField.setIsGroup(ConstantsValue.FALSE_VALUE);
        imgField.setPid(addDTO.getPid());

        Integer order = imgFieldDao.queryMaxOrder(imgField.getPid());
        if(order == null) order = 0;
        imgField.setOrder(order+1);

        // The UI type is stored as the value of the FilterInputTypeEnum constant looked up from
        // the request, not as the raw request value.
        FilterInputTypeEnum filterInputType = FilterInputTypeEnum.getByValue(addDTO.getQueryUiType());

        imgField.setQueryUiType(filterInputType.getValue());
        imgField.setQueryUiParams(addDTO.getQueryUiParams());
        imgField.setType(ImageBusinessTypeEnum.ExtensionField.getValue());

        imgFieldDao.insert(imgField);
        return imgField.getId();
    }



    @Override
    public void editField(final ImgFieldEditDTO editDTO) {
        ImgField imgField = imgFieldDao.selectByPrimaryKey(editDTO.getId());
        Assert.notNull(imgField, "字段不存在！");
        // System fields and inherent-type fields are rejected outright; every other field can be
        // edited, subject to the use-count rule below.
        if(ConstantsValue.TRUE_VALUE.equals(imgField.getIsSysField())){
            throw new RuntimeException("系统字段不允许编辑！");
        }
        if(imgField.getType().intValue() == ImageBusinessTypeEnum.InherentField.getValue()){
            throw new RuntimeException("固有字段不允许编辑！");
        }
        // Name, type, length, domain, default and nullability may change only while no data uses
        // the field (use count null or zero); once it is used, only the alias and the query UI
        // settings are updated.
        if(imgField.getUseCount() == null || imgField.getUseCount().intValue() == 0){
            Assert.notNull(editDTO.getName(),"请设置字段名称！");
            if("1234567890".indexOf(editDTO.getName().charAt(0)) > -1 || !pattern.matcher(editDTO.getName()).matches()){
                throw new RuntimeException("名称只能由字母、数字、下划线，且不能以数字开头");
            }
            ImgField sameNameFiled = imgFieldDao.selectByFieldName(editDTO.getName());
            // The name check excludes the field itself, so saving with an unchanged name passes.
            if(sameNameFiled != null && !StringUtil.equals(sameNameFiled.getId(), imgField.getId())){
                throw new RuntimeException("字段名称已存在！");
            }

            imgField.setName(editDTO.getName());
            FieldType fieldType = FieldType.getByValue(editDTO.getFieldType());
            if(fieldType == FieldType.Unknown){
                throw new RuntimeException("未知的字段类型！");
            }
            imgField.setFieldType(fieldType.getValue());
            imgField.setLength(editDTO.getLength());
            imgField.setDomainId(editDTO.getDomainId());
            imgField.setDefaultValue(editDTO.getDefaultValue());

            imgField.setNullable(Boolean.TRUE.equals(editDTO.getNullable()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        }

        imgField.setAliasName(editDTO.getAliasName());

        FilterInputTypeEnum filterInputType = FilterInputTypeEnum.getByValue(editDTO.getQueryUiType());

        imgField.setQueryUiType(filterInputType.getValue());
        imgField.setQueryUiParams(editDTO.getQueryUiParams());

        imgFieldDao.updateByPrimaryKey(imgField);
    }



    @Override
    public Integer deleteFields(String ids) {
        // ids is a comma-separated list; a blank string deletes nothing and returns 0.
        if(StringUtil.isEmptyOrWhiteSpace(ids)){
            return 0;
        }
        String[] idArray = ids.split(",");
        List<ImgField> allFields = imgFieldDao.selectAll();
        Map<String, List<ImgField>> pidGroup = allFields.stream().collect(Collectors.groupingBy(ImgField::getPid));

        Set<String> subNodeIdSet = new LinkedHashSet<>();
        for (String id : idArray) {
            // The root id "-1" is skipped, so this call cannot clear the whole tree through the
            // root.
            if(!"-1".equals(id)){
                // Descendants are added first and the selected id last; the LinkedHashSet drops
                // duplicates when one selected id lies under another, so each row is deleted once.
                subNodeIdSet.addAll(getSubFieldIdList(pidGroup, id));
                subNodeIdSet.add(id);
            }
        }
        if(subNodeIdSet.size() == 0){
            return 0;
        }
        //校验是否可以删除
        applicationEventPublisher.publishEvent(new ImgFieldBeforeDeleteEvent(this,new ArrayList<>(subNodeIdSet)));
        // With Spring's default synchronous event publishing, a listener that throws on the event
        // above stops the call before this delete; the return value is the DAO's count of removed
        // rows.
        return imgFieldDao.deleteByIdList(new ArrayList<>(subNodeIdSet));
    }

    @Override
    public void moveImgField(final String id, String pid, final Integer order) {
        // order is the order number of the sibling the node should follow; a value that matches no
        // sibling is treated as a position, and 0 puts the node first.
        if (id ==null || order == null) {
            throw new RuntimeException("参数错误");
        }
        if(StringUtil.equals(id,pid)){
            throw new RuntimeException("不允许移动到节点本身下");
        }
        ImgField imgField = imgFieldDao.selectByPrimaryKey(id);
        Assert.notNull(imgField, "字段不存在，此次移动无效");
        // Groups cannot be moved to the root level; plain fields can, since a blank pid becomes
        // "-1" just below.
        if (ConstantsValue.TRUE_VALUE.equals(imgField.getIsGroup())) {
            if(StringUtil.isEmptyOrWhiteSpace(pid)) {
                throw new RuntimeException("不允许移动到根节点下");
            }
        }
        List<ImgField> children;
        // A blank pid is turned into the root id "-1".
        if (StringUtil.isEmptyOrWhiteSpace(pid)) {
            pid = "-1";
        }
        //判断是否非同级移动
        if(!StringUtil.equals(imgField.getPid(),pid)){
            // The target must not be a descendant of the node, otherwise the pid links would form
            // a cycle and the recursive walks in this class would not end.
            List<ImgField> allFields = imgFieldDao.selectAll();
            Map<String, List<ImgField>> pidGroup = allFields.stream().collect(Collectors.groupingBy(ImgField::getPid));
            List<String> subNodeIdList = getSubFieldIdList(pidGroup, imgField.getId());
            if(subNodeIdList.contains(pid)){
                throw new RuntimeException("不允许移动到子节点下");
            }
            imgField.setPid(pid);
            // -1 never equals a 1-based position, so the renumbering loop below always writes this
            // node's final order.
            imgField.setOrder(-1);

            imgFieldDao.updateByPrimaryKey(imgField);
            // pidGroup was built before the update, so this list holds the target's existing
            // children without the moved node.
            children = pidGroup.get(pid);
            //目标分组下暂无子节点
            if(children == null){
                children = new ArrayList<>();
            }
        }
        else{
            // For a move within the same parent, the siblings are reloaded and the node itself is
            // removed so it can be reinserted at its new place.
            children = imgFieldDao.selectByPid(pid);
            //移除自己
            children.removeIf(f -> StringUtil.equals(f.getId(),id));
        }
        //找到之前节点的位置
        int preIndex = -1;
        // Finds the sibling whose order equals the requested one; the node is inserted right after
        // it.
        for(int i=0; i<children.size(); i++){
            if(children.get(i).getOrder().equals(order)){
                preIndex = i;
                break;
            }
        }
        // Example: with siblings at orders 1, 2, 3 and order 2, preIndex is 1, the node is
        // inserted at index 2 and the final orders are 1 to 4 with the node third. With order 0
        // and no match, preIndex stays -1 and the node goes first; with order 9 it is clamped to
        // size - 1 = 2 and the node goes last.
        if(preIndex == -1 && order > 0){
            preIndex = order;
        }
        // This also covers an empty target group: preIndex becomes -1 and the node is inserted at
        // index 0.
        if(preIndex >= children.size()){
            preIndex = children.size() - 1;
        }
        //将当前节点处于先前节点后面
        children.add(preIndex+1, imgField);
        //更新顺序号
        for(int i=0; i<children.size(); i++){
            ImgField child = children.get(i);
            // Only rows whose order differs from their 1-based index are written, so a move
            // rewrites just the shifted siblings.
            if(child.getOrder().intValue() != i+1){
                child.setOrder(i+1);
                imgFieldDao.updateOrderByPrimaryKey(child.getId(),child.getOrder());
            }
        }
    }

    @Override
    public void exportFields() {
        // An empty keyword turns off filtering, so the whole tree is loaded; the system-field
        // filter below tests only the root-level entries of that tree.
        List<ImgTreeBaseDTO> items = tree("");
        //移除系统字段
        items = ListUtil.findAll(items, f -> !f.getIsSysField());
        String contents = JSONArray.toJSONString(items);
        // The JSON written here is the array format that importFields reads back, with each
        // group's nested entries under "children".
        DownloadUtil.downloadToFile("字段配置.json", contents);
    }

    @Override
    public Boolean importFields(final MultipartFile file) {
        // Only the file name extension is checked; content that does not parse as a JSON array is
        // reported through the exception below.
        if (file != null && Objects.requireNonNull(file.getOriginalFilename()).endsWith(".json")){
            InputStreamReader streamReader = null;
            BufferedReader bufferedReader = null;
            StringBuilder stringBuffer = new StringBuilder();
            JSONArray jsonArray = null;
            try {
                streamReader = new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8);
                bufferedReader = new BufferedReader(streamReader);
                String line = "";
                // Lines are joined without separators; JSON treats line breaks between tokens as
                // whitespace, so parsing is unaffected.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line);
                }
                //最后要关闭我们使用的资源
                bufferedReader.close();
                //最后要关闭我们使用的资源
                streamReader.close();
                jsonArray = JSONArray.parseArray(stringBuffer.toString());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new RuntimeException("文件解析异常！" + e.getMessage());
            } finally {
                // Closing again in finally covers the paths where reading or parsing throws before
                // the explicit close calls.
                ObjectCloseUtil.close(streamReader, bufferedReader);
            }
            // A null or empty array imports nothing and still reports success.
            if (jsonArray == null || jsonArray.size() == 0) {
                return true;
            }
            // Import starts at the root "-1" and reuses addOrUpdateGroup and addField, so the same
            // validation applies, and an exception from any entry stops the remaining entries.
            addAllFields(jsonArray,"-1");
            return true;
        }else{
            throw new RuntimeException("文件格式有误");
        }
    }

    @Override
    public List<ImgFieldBaseDTO> getSystemFields() {
        List<ImgField> fieldList = imgFieldDao.selectSystemFields();
        // The cast requires the DAO to return only non-group rows, since convertImgField builds an
        // ImgFieldBaseDTO only for fields.
        return ListUtil.convertAll(fieldList, f -> (ImgFieldBaseDTO) convertImgField(f));
    }

    @Override
    public List<ImgFieldBaseDTO> getAllFields() {
        List<ImgField> fieldList = imgFieldDao.selectAllFields();
        return ListUtil.convertAll(fieldList, f -> (ImgFieldBaseDTO) convertImgField(f));
    }


    /**
     * Builds the children of pId depth-first, recursing into each child before converting it, so
     * the child's entry in inUseGroupMap already exists when the child is handled.
     */
    private List<ImgTreeBaseDTO> completeChildren(Map<String, List<ImgField>> pidGroup, String pId,
                                                  String keyword, Map<String,Boolean> inUseGroupMap){
        List<ImgTreeBaseDTO> dtoList = new ArrayList<>();
        List<ImgField> subImgFields = pidGroup.get(pId);
        if(subImgFields == null) {
            // A node without children is recorded as not in use, so a group with no children shows
            // inUse false.
            inUseGroupMap.put(pId,false);
            return dtoList;
        }
        boolean groupInUse = false;
        for (ImgField imgField : subImgFields) {
            // Only direct children with a positive use count mark the parent as in use; deeper
            // descendants do not propagate, and a child later dropped by the keyword filter still
            // counts.
            if(imgField.getUseCount() != null && imgField.getUseCount() > 0) {
                groupInUse = true;
            }
            List<ImgTreeBaseDTO> subList = completeChildren(pidGroup,imgField.getId(),keyword,inUseGroupMap);
            ImgTreeBaseDTO imgFieldDTO = convertImgField(imgField);
            // For groups, the flag derived from the children replaces the one convertImgField set
            // from the group's own use count.
            if(inUseGroupMap.containsKey(imgField.getId()) && imgFieldDTO.getIsGroup()){
                imgFieldDTO.setInUse(inUseGroupMap.get(imgField.getId()));
            }
            // A node is dropped only when a keyword is given and it matches neither name nor alias
            // (case-insensitive substring), is not the exact id, and has no remaining children;
            // for example, keyword "time" keeps a group named "base" whose child "f_time" matches.
            if((!StringUtil.isEmpty(keyword)) && (!imgFieldDTO.getName().toLowerCase().contains(keyword.toLowerCase()))
                    && (imgFieldDTO.getAliasName() == null || !imgFieldDTO.getAliasName().toLowerCase().contains(keyword.toLowerCase())) && (!imgFieldDTO.getId().equals(keyword))
                    && (subList.size() <= 0)){
                continue;
            }
            imgFieldDTO.setChildren(subList);
            dtoList.add(imgFieldDTO);
        }

        inUseGroupMap.put(pId,groupInUse);
        return dtoList;
    }

    /**
     * Groups map to the plain tree DTO; fields get the ImgFieldBaseDTO subtype, which callers that
     * cast to that subtype rely on.
     */
    private ImgTreeBaseDTO convertImgField(ImgField imgField){
        //是否分组
        boolean isGroup = ConstantsValue.TRUE_VALUE.equals(imgField.getIsGroup());
        ImgTreeBaseDTO dto;
        if(isGroup){
            dto = new ImgTreeBaseDTO();
        }
        else{
            dto = new ImgFieldBaseDTO();
            ((ImgFieldBaseDTO)dto).setFieldType(imgField.getFieldType());
            ((ImgFieldBaseDTO)dto).setLength(imgField.getLength());
            ((ImgFieldBaseDTO)dto).setDefaultValue(imgField.getDefaultValue());
            ((ImgFieldBaseDTO)dto).setNullable(ConstantsValue.TRUE_VALUE.equals(imgField.getNullable()));
            ((ImgFieldBaseDTO)dto).setDomainId(imgField.getDomainId());
            ((ImgFieldBaseDTO)dto).setQueryUiType(imgField.getQueryUiType());
            ((ImgFieldBaseDTO)dto).setQueryUiParams(imgField.getQueryUiParams());
            ((ImgFieldBaseDTO)dto).setType(imgField.getType());
            ((ImgFieldBaseDTO)dto).setImageDatasetTypes(new ArrayList<>());
            //设置字段的数据集类型
            if(ConstantsValue.TRUE_VALUE.equals(imgField.getIsSysField())){
                // System fields apply to every dataset type, a few known field names are tied to
                // original or processed datasets, and all other fields get an empty list.
                for (ImageDatasetTypeEnum imageDatasetTypeEnum : ImageDatasetTypeEnum.values()) {
                    ((ImgFieldBaseDTO) dto).getImageDatasetTypes().add(imageDatasetTypeEnum.getValue());
                }
            }else if(imgField.getName().equalsIgnoreCase("f_classification")
                    || imgField.getName().equalsIgnoreCase("f_time")){
                ((ImgFieldBaseDTO) dto).getImageDatasetTypes().add(ImageDatasetTypeEnum.ProcessedImageDataset.getValue());
            }else if(imgField.getName().equalsIgnoreCase("f_satellite")
                    || imgField.getName().equalsIgnoreCase("f_cloud")
                    || imgField.getName().equalsIgnoreCase("f_product_time")){
                ((ImgFieldBaseDTO) dto).getImageDatasetTypes().add(ImageDatasetTypeEnum.OriginalImageDataset.getValue());
            }else if(imgField.getName().equalsIgnoreCase("f_resolution")
                    || imgField.getName().equalsIgnoreCase("f_sensor")){
                ((ImgFieldBaseDTO) dto).getImageDatasetTypes().add(ImageDatasetTypeEnum.ProcessedImageDataset.getValue());
                ((ImgFieldBaseDTO) dto).getImageDatasetTypes().add(ImageDatasetTypeEnum.OriginalImageDataset.getValue());
            }
        }
        dto.setId(imgField.getId());
        dto.setName(imgField.getName());
        dto.setAliasName(imgField.getAliasName());
        dto.setPid(imgField.getPid());
        dto.setOrder(imgField.getOrder());
        dto.setDesc(imgField.getDesc());
        dto.setIsGroup(isGroup);
        dto.setIsSysField(ConstantsValue.TRUE_VALUE.equals(imgField.getIsSysField()));
        // A null use count counts as not in use.
        dto.setInUse(imgField.getUseCount()!=null && imgField.getUseCount() > 0);
        return dto;
    }

    /**
     * Builds an entity from a DTO without id, pid, order or business type, and copies the
     * field-only properties only for non-group entries.
     */
    private ImgField convertImgFieldDTO(ImgFieldBaseDTO dto){
        ImgField imgField = new ImgField();
        imgField.setName(dto.getName());
        imgField.setAliasName(dto.getAliasName());
        imgField.setDesc(dto.getDesc());
        imgField.setIsGroup(Boolean.TRUE.equals(dto.getIsGroup()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        imgField.setIsSysField(Boolean.TRUE.equals(dto.getIsSysField()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        if(imgField.getIsGroup().equals(ConstantsValue.FALSE_VALUE)) {
            imgField.setFieldType(dto.getFieldType());
            imgField.setLength(dto.getLength());
            imgField.setDefaultValue(dto.getDefaultValue());
            imgField.setNullable(Boolean.TRUE.equals(dto.getNullable()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
            imgField.setDomainId(dto.getDomainId());
            imgField.setQueryUiType(dto.getQueryUiType());
            imgField.setQueryUiParams(dto.getQueryUiParams());
        }
        return imgField;
    }

    private void addAllFields(JSONArray jsonArray, String pid){
        if (jsonArray == null || jsonArray.size() == 0) {
            return;
        }
        for(int i = 0; i < jsonArray.size(); i++){
            // The DTO holds the node's own properties, while the nested entries are read from the
            // raw JSON object under "children".
            ImgFieldBaseDTO dto = jsonArray.getObject(i, ImgFieldBaseDTO.class);
            if(Boolean.TRUE.equals(dto.getIsGroup())){
                ImgGroupDTO group = new ImgGroupDTO();
                group.setName(dto.getName());
                group.setDesc(dto.getDesc());
                group.setPid(pid);
                // Each group entry creates a new group, since no id is passed, and the generated
                // id becomes the parent of its nested entries.
                String id = addOrUpdateGroup(group);
                JSONArray children = jsonArray.getJSONObject(i).getJSONArray("children");
                addAllFields(children, id);
            }else{
                dto.setPid(pid);
                // Field entries go through addField, so an entry whose name already exists leaves
                // the existing field with its current parent and settings.
                addField(dto);
            }
        }
    }

    /**
     * Returns descendants in pre-order, each child id followed by its own subtree: if A has
     * children B and C, and B has child D, the result for A is [B, D, C]. An id with no children
     * gives an empty list.
     */
    private List<String> getSubFieldIdList(Map<String, List<ImgField>> pidGroup, String id){
        List<ImgField> children = pidGroup.get(id);
        List<String> result = new ArrayList<>();
        if(children == null || children.size() == 0){
            return result;
        }else{
            children.forEach(child -> {
                result.add(child.getId());
                result.addAll(getSubFieldIdList(pidGroup, child.getId()));
            });
            return result;
        }
    }
    /**
     * Walks the direct children of id from pidGroup; an id with no children gives an empty list.
     */
    private List<String> getSubFieldNameList(Map<String, List<ImgField>> pidGroup, String id){
        List<ImgField> children = pidGroup.get(id);
        List<String> result = new ArrayList<>();
        if(children == null || children.size() == 0){
            return result;
        }else{
            children.forEach(child -> {
                result.add(child.getName());
                result.addAll(getSubFieldIdList(pidGroup, child.getId()));
            });
            return result;
        }
    }
}
