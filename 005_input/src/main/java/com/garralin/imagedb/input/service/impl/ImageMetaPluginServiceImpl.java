/*
 * Manages metadata-plugin records stored through ImgMetaPluginDao: listing, detail, create,
 * rename, save, delete, copy, JSON import and export, and checking a record's field mapping
 * against a sample metadata file. Each record's detail column holds its field mappings as a JSON
 * array of MetaFieldMappingDTO. saveMetaPlugin and importMetaPluginMapping write that column, and
 * convert parses it back into the DTO. getPluginList scans the classpath for annotated plugin
 * classes and caches them in pluginMap, which is shared across calls and only touched inside that
 * synchronized method. checkMetaPlugin builds a plugin from getDetail's DTO via MetaPluginManager,
 * reads the sample file and reports what each mapping's target field received.
 */
package com.garralin.imagedb.input.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.imagedb.dataset.util.FileReadUtil;
import com.garralin.imagedb.input.dao.ImgMetaPluginDao;
import com.garralin.imagedb.input.dto.meta.ImageMetaPluginDTO;
import com.garralin.imagedb.input.dto.meta.MetaFieldMappingCheckDTO;
import com.garralin.imagedb.input.dto.meta.MetaFieldMappingDTO;
import com.garralin.imagedb.input.dto.meta.PluginDTO;
import com.garralin.imagedb.input.entity.ImgMetaPlugin;
import com.garralin.imagedb.input.plugin.meta.CommonMetaDataPlugin;
import com.garralin.imagedb.input.plugin.meta.IImageMetaDataPlugin;
import com.garralin.imagedb.input.plugin.meta.MetaPlugin;
import com.garralin.imagedb.input.plugin.meta.MetaPluginInfo;
import com.garralin.imagedb.input.plugin.meta.MetaPluginManager;
import com.garralin.imagedb.input.service.ImageMetaPluginService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ImageMetaPluginServiceImpl implements ImageMetaPluginService {
	private static final Logger log = LoggerFactory.getLogger(ImageMetaPluginServiceImpl.class);
	@Resource
	private ImgMetaPluginDao imgMetaPluginDao;

	@Resource
	private FileStorageService fileStorageService;

	/**
	 * Cache of discovered plugin classes keyed by the MetaPlugin annotation's name; a duplicate
	 * name overwrites the earlier entry. It is filled only by getPluginList and never cleared
	 * here.
	 */
	Map<String,PluginDTO> pluginMap=new HashMap<>();


	/**
	 * Gives a name/id pair per stored record, with the record id carried in configFile; the null
	 * keyword is passed straight to selectAll.
	 */
	@Override
	public List<MetaPluginInfo> getMetaPluginInfoList() {
		List<ImgMetaPlugin> pluginList=imgMetaPluginDao.selectAll(null);
		List<MetaPluginInfo> list=new ArrayList<>();
		for(ImgMetaPlugin plugin:pluginList){
			MetaPluginInfo info=new MetaPluginInfo();
			info.setName(plugin.getName());
			info.setConfigFile(plugin.getId());
			list.add(info);
		}
		return list;
	}

	@Override
	public List<ImageMetaPluginDTO> getList(String keyword) {
		List<ImgMetaPlugin> pluginList=imgMetaPluginDao.selectAll(keyword);
		List<ImageMetaPluginDTO> list=new ArrayList<>();
		for(ImgMetaPlugin plugin:pluginList){
			ImageMetaPluginDTO dto = new ImageMetaPluginDTO();
			dto.setId(plugin.getId());
			dto.setName(plugin.getName());
			dto.setDesc(plugin.getDesc());
			dto.setPluginAssembly(plugin.getAssembly());
			dto.setPluginClassname(plugin.getClassname());
			list.add(dto);
		}
		return list;
	}

	@Override
	public ImageMetaPluginDTO getDetail(String id) {
		ImgMetaPlugin plugin=imgMetaPluginDao.selectByPrimaryKey(id);
		if(plugin==null){
			throw new RuntimeException("元数据插件不存在");
		}
		return convert(plugin);
	}

	@Override
	public synchronized List<PluginDTO> getPluginList() {
		if (pluginMap.size() > 0) {
			return new ArrayList<PluginDTO>(pluginMap.values());
		}

		// 1. 初始化扫描资源
		try {
			PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
			CachingMetadataReaderFactory readerFactory = new CachingMetadataReaderFactory();

			// 2. 查找所有可能的图像处理插件（使用通配符确保覆盖所有实现）
			org.springframework.core.io.Resource[] resources = resolver.getResources(
					"classpath*:com/garralin/imagedb/input/plugin/**/*.class");

			// 3. 遍历类文件
			for (org.springframework.core.io.Resource resource : resources) {
				// Each class is handled in its own try, so a class that fails to load or construct
				// is logged and skipped without stopping the scan.
				try {
					MetadataReader reader = readerFactory.getMetadataReader(resource);
					String className = reader.getClassMetadata().getClassName();

					// 4. 加载类并检查是否实现IImageMetaDataPlugin接口
					Class<?> clazz = Class.forName(className);
					// The class must implement IImageMetaDataPlugin, carry @MetaPlugin and not be
					// an interface; it also needs a no-argument constructor for the next step, or
					// the catch skips it.
					if (IImageMetaDataPlugin.class.isAssignableFrom(clazz)
							&& clazz.isAnnotationPresent(MetaPlugin.class)
							&& !clazz.isInterface()
							&& !pluginMap.values().stream().anyMatch(p->p.getClass().equals(clazz))) {
						// 5. 获取注解信息
						MetaPlugin annotation = clazz.getAnnotation(MetaPlugin.class);

						// 6. 实例化并创建信息对象
						IImageMetaDataPlugin plugin = (IImageMetaDataPlugin) clazz.getDeclaredConstructor().newInstance();

						// The instance is built only to read getName(); the DTO keeps the display
						// name and class name, not the instance.
						PluginDTO pluginDTO = new PluginDTO();
						pluginDTO.setPluginName(plugin.getName());
						pluginDTO.setPluginClassname(className);
						pluginMap.put(annotation.name(),pluginDTO);

						log.info("发现元数据读取插件: " + plugin.getName() + " v" + annotation.version());
					}
				} catch (Exception e) {
					log.error("元数据插件获取失败！" + e.getMessage(), e);
				}
			}

		} catch (Exception e) {
			log.error("元数据插件列表获取失败！", e);
		}
		return new ArrayList<PluginDTO>(pluginMap.values());
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public String addMetaPlugin(String name, String desc) {
		ImgMetaPlugin metaPlugin=new ImgMetaPlugin();
		metaPlugin.setId(UUID.randomUUID().toString().replace("-",""));
		metaPlugin.setName(name);
		metaPlugin.setDesc(desc);
		metaPlugin.setPid("-1");
		metaPlugin.setType(1);
		metaPlugin.setClassname(CommonMetaDataPlugin.class.getName());
		List<MetaFieldMappingDTO> fieldMapping=new ArrayList<>();
		metaPlugin.setDetail(JSONArray.toJSONString(fieldMapping));
		imgMetaPluginDao.insert(metaPlugin);
		return metaPlugin.getId();
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public String updateMetaPlugin(String id, String name, String desc) {
		ImgMetaPlugin plugin=imgMetaPluginDao.selectByPrimaryKey(id);
		if(plugin==null){
			throw new RuntimeException("元数据插件不存在");
		}
		plugin.setName(name);
		plugin.setDesc(desc);
		imgMetaPluginDao.updateByPrimaryKey(plugin);
		return plugin.getId();
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public String saveMetaPlugin(ImageMetaPluginDTO metaPlugin) {
		if(metaPlugin.getId()==null){
			throw new RuntimeException("请设置标识");
		}
		ImgMetaPlugin plugin=imgMetaPluginDao.selectByPrimaryKey(metaPlugin.getId());
		if(plugin==null){
			throw new RuntimeException("元数据插件不存在");
		}
		plugin.setName(metaPlugin.getName());
		plugin.setDesc(metaPlugin.getDesc());
		plugin.setAssembly(metaPlugin.getPluginAssembly());
		plugin.setClassname(metaPlugin.getPluginClassname());
		for(MetaFieldMappingDTO mapping:metaPlugin.getFieldMapping()){
			if(StringUtil.isEmptyOrWhiteSpace(mapping.getId())){
				mapping.setId(UUID.randomUUID().toString().replace("-",""));
			}
		}
		plugin.setDetail(JSONArray.toJSONString(metaPlugin.getFieldMapping()));
		imgMetaPluginDao.updateByPrimaryKey(plugin);
		return plugin.getId();
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Integer deleteMetaPlugin(String id) {
		// Returns the DAO's result for the delete as is.
		return imgMetaPluginDao.deleteByPrimaryKey(id);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public String copyMetaPlugin(String sourceId, String targetId) {
		ImgMetaPlugin sourcePlugin=imgMetaPluginDao.selectByPrimaryKey(sourceId);
		if(sourcePlugin==null){
			throw new RuntimeException("待复制元数据插件不存在");
		}
		ImgMetaPlugin targetPlugin=imgMetaPluginDao.selectByPrimaryKey(targetId);
		if(targetPlugin==null){
			throw new RuntimeException("被粘贴元数据插件不存在");
		}
		sourcePlugin.setId(targetId);
		sourcePlugin.setName(targetPlugin.getName());
		imgMetaPluginDao.updateByPrimaryKey(sourcePlugin);
		return targetId;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public String importMetaPlugin(MultipartFile file) {
		if (file == null || !Objects.requireNonNull(file.getOriginalFilename()).endsWith(".json")) {
			throw new RuntimeException("文件格式有误");
		}
		InputStreamReader streamReader = null;
		BufferedReader bufferedReader=null;
		StringBuilder stringBuffer=new StringBuilder();
		JSONObject jsonObject=null;
		try {
			streamReader = new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8);
			bufferedReader = new BufferedReader(streamReader);
			String line="";
			// Lines are joined without separators; the JSON stays valid because line breaks
			// between tokens are only whitespace.
			while ((line = bufferedReader.readLine()) != null) {
				stringBuffer.append(line);
			}
			bufferedReader.close();
			streamReader.close();
			jsonObject = JSONObject.parseObject(stringBuffer.toString());
		}
		catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException("文件解析异常！"+e.getMessage());
		} finally {
			ObjectCloseUtil.close(streamReader, bufferedReader);
		}
		// Round-trips the parsed object through a string to bind it to ImgMetaPlugin. The id is
		// then replaced, so an import always inserts a new record even when the file carries an
		// existing id.
		ImgMetaPlugin plugin=JSONObject.parseObject(jsonObject.toJSONString(),ImgMetaPlugin.class);
		plugin.setId(UUID.randomUUID().toString().replace("-",""));
		imgMetaPluginDao.insert(plugin);
		return plugin.getId();
	}


	@Override
	public void exportMetaPlugin(String id) {
		ImgMetaPlugin plugin=imgMetaPluginDao.selectByPrimaryKey(id);
		if(plugin!=null){
			String name=plugin.getName();
			//去除空格和非法字符
			name=name.replaceAll("\\s*","");
			name=name.replaceAll("[<>:\"/\\\\|?*]","");
			DownloadUtil.downloadToFile(name+".json", JSONObject.toJSONString(plugin));
			return;
		}
		DownloadUtil.downloadToFile("元数据插件不存在.json", "");
	}


	@Override
	public List<MetaFieldMappingCheckDTO> checkMetaPlugin(String id, String metaFilePath) {
		// An unknown id throws from getDetail, and a plugin that cannot be created is logged and
		// rethrown with its message.
		ImageMetaPluginDTO metaPlugin=getDetail(id);
		IImageMetaDataPlugin imageMetaDataPlugin=null;
		try {
		 	imageMetaDataPlugin = MetaPluginManager.createImageMetaDataPlugin(metaPlugin);
		} catch (Exception e) {
			log.error("元数据插件初始化失败！"+e.getMessage(),e);
			throw new RuntimeException("元数据插件初始化失败！"+e.getMessage());
		}
		List<MetaFieldMappingCheckDTO> checkList=new ArrayList<>();


		// Wraps the sample path as a single-file DmFileData whose main file is tagged with the
		// "CKMetaFile" property.
		DmFileData fileData=new DmFileData();
		List<FileDataUnit> files=new ArrayList<>();
		FileDataUnit metaFile=new FileDataUnit();
		metaFile.setMainFile(true);
		metaFile.setFileSourceLocation(metaFilePath);
		List<String> properties=new ArrayList<>();
		properties.add("CKMetaFile");
		metaFile.setProperties(properties);
		files.add(metaFile);
		fileData.setFiles(files);


		// The storage backend is chosen from the path itself, so the same call handles whatever
		// storage the path points to.
		IFileStorage fileStorage=fileStorageService.openFileStorageByFilePath(metaFilePath);
		Map<String, Object>  metaData= imageMetaDataPlugin.readMetaData(fileData,fileStorage);

		for(MetaFieldMappingDTO mapping:metaPlugin.getFieldMapping()){
			MetaFieldMappingCheckDTO checkDTO=new MetaFieldMappingCheckDTO();
			checkDTO.setId(mapping.getId());
			checkDTO.setSourceField(mapping.getSourceField());
			checkDTO.setTargetField(mapping.getTargetField());
			checkDTO.setDefaultValue(mapping.getDefaultValue());
			checkDTO.setCheckResult("");
			// Looks up the mapping's targetField, not its sourceField, so the result shows what
			// the plugin produced under the target name; a missing key or null value leaves "".
			if(metaData.containsKey(mapping.getTargetField())) {
				checkDTO.setCheckResult(metaData.get(mapping.getTargetField())==null?"":metaData.get(mapping.getTargetField())+"");
			}
			checkList.add(checkDTO);
		}
		return checkList;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public ImageMetaPluginDTO importMetaPluginMapping(String id, MultipartFile mappingFile) {
		ImgMetaPlugin plugin=imgMetaPluginDao.selectByPrimaryKey(id);
		if(plugin==null){
			throw new RuntimeException("元数据插件不存在");
		}
		List<String> lines=FileReadUtil.readFileLines(mappingFile);
		List<MetaFieldMappingDTO> fieldMapping=new ArrayList<>();
		if(StringUtil.isNotEmpty( plugin.getDetail())){
			fieldMapping=JSONArray.parseArray(plugin.getDetail(), MetaFieldMappingDTO.class);
		}

		for(String line:lines){
			if(StringUtil.isEmptyOrWhiteSpace(line.trim())){
				continue;
			}
			String[] array=line.split(" ",3);
			if(array.length>=2){
				MetaFieldMappingDTO mappingDTO=new MetaFieldMappingDTO();
				mappingDTO.setId(UUID.randomUUID().toString().replace("-",""));
				mappingDTO.setSourceField(array[0]);
				mappingDTO.setTargetField(array[1]);
				if(array.length==3){
					mappingDTO.setDefaultValue(array[2]);
				}

				fieldMapping.add(mappingDTO);
			}
		}

		plugin.setDetail(JSONArray.toJSONString(fieldMapping));
		imgMetaPluginDao.updateByPrimaryKey(plugin);
		// Re-reads through getDetail so the caller gets the parsed DTO, including the plugin name.
		return this.getDetail(id);
	}

	/**
	 * Maps a record to the full DTO: a blank detail gives an empty mapping list, otherwise the
	 * JSON array is parsed. The configured class is then instantiated only to fill pluginName; if
	 * loading or construction fails, the error is logged and pluginName stays unset.
	 */
	private ImageMetaPluginDTO convert(ImgMetaPlugin plugin) {
    	ImageMetaPluginDTO dto = new ImageMetaPluginDTO();
    	dto.setId(plugin.getId());
    	dto.setName(plugin.getName());
    	dto.setDesc(plugin.getDesc());
    	dto.setPluginAssembly(plugin.getAssembly());
    	dto.setPluginClassname(plugin.getClassname());


		if(StringUtil.isEmptyOrWhiteSpace(plugin.getDetail())){
			dto.setFieldMapping(new ArrayList<MetaFieldMappingDTO>());
		}else {
			List<MetaFieldMappingDTO> fieldMapping=JSONArray.parseArray(plugin.getDetail(), MetaFieldMappingDTO.class);
			dto.setFieldMapping(fieldMapping);
		}
		try {
			Class<?> aClass = Class.forName(plugin.getClassname());
			IImageMetaDataPlugin imageMetaDataPlugin = (IImageMetaDataPlugin) aClass.newInstance();
			dto.setPluginName(imageMetaDataPlugin.getName());
		} catch (Exception e) {
			log.error("元数据插件类初始化失败！",e);
			dto.setPluginClassname(plugin.getClassname());
		}

    	return dto;
	}
}
