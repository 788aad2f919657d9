/*
 * Stores and queries satellite records through ImgSatelliteDao. list filters by comma-separated
 * resolutions, countries and types in the DAO query, then narrows the rows in memory by a
 * case-insensitive keyword. addOrUpdate checks the required fields and inserts when the id is
 * blank, with a new random id, the next order number and a unique name; otherwise it does a
 * selective update. importSatellite parses an uploaded .json file into one ImgSatellite and always
 * sends it down the insert path of addOrUpdate, while exportSatellite serializes one record and
 * hands it to DownloadUtil as a file named after the satellite.
 */
package com.garralin.imagedb.config.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.imagedb.config.dao.ImgSatelliteDao;
import com.garralin.imagedb.config.entity.ImgSatellite;
import com.garralin.imagedb.config.service.ImgSatelliteService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ImgSatelliteServiceImpl implements ImgSatelliteService {
	private static final Logger log = LoggerFactory.getLogger(ImgSatelliteServiceImpl.class);

	@Resource
	private ImgSatelliteDao imgSatelliteDao;

	@Override
	public List<ImgSatellite> list(String keyword, String resolutions, String countries, String types) {
		// Each filter list stays null when its parameter is empty and is passed to selectAll as
		// null; "A,B" becomes ["A","B"], since the split maps each part to itself.
		List<String> resolutionList = null;
		if (StringUtil.isNotEmpty(resolutions)) {
			resolutionList = StringUtil.split(resolutions, ",", f -> f);
		}
		List<String> countryList = null;
		if (StringUtil.isNotEmpty(countries)) {
			countryList = StringUtil.split(countries, ",", f -> f);
		}
		List<String> typeList = null;
		if (StringUtil.isNotEmpty(types)) {
			typeList = StringUtil.split(types, ",", f -> f);
		}
		List<ImgSatellite> list = imgSatelliteDao.selectAll(resolutionList, countryList, typeList);

		// The keyword check runs after the query, on the returned list. Only alias and
		// norad_number are null-checked, and name, country, type and resolution are dereferenced
		// directly; keyword "sat" matches name "XSAT-1".
		if (StringUtil.isNotEmpty(keyword)) {
			list = ListUtil.findAll(list,
					f -> f.getName().toLowerCase().contains(keyword.toLowerCase())
							|| (f.getAlias() != null && f.getAlias().toLowerCase().contains(keyword.toLowerCase()))
							|| (f.getNorad_number() != null && f.getNorad_number().toLowerCase().contains(keyword.toLowerCase()))
							|| f.getCountry().toLowerCase().contains(keyword.toLowerCase())
							|| f.getType().toLowerCase().contains(keyword.toLowerCase())
							|| f.getResolution().toLowerCase().contains(keyword.toLowerCase()));
		}
		return list;
	}

	@Override
	public String addOrUpdate(ImgSatellite satellite) {
		// Every required field is checked before any DAO call, and each check throws a
		// RuntimeException with its own message; both orbit lines must be non-blank.
		if (StringUtil.isEmptyOrWhiteSpace(satellite.getName())) {
			throw new RuntimeException("卫星名称不能为空");
		}
		if (StringUtil.isEmptyOrWhiteSpace(satellite.getType())) {
			throw new RuntimeException("传感器类型不能为空");
		}
		if (StringUtil.isEmptyOrWhiteSpace(satellite.getResolution())) {
			throw new RuntimeException("分辨率不能为空");
		}
		if (StringUtil.isEmptyOrWhiteSpace(satellite.getCountry())) {
			throw new RuntimeException("国家不能为空");
		}
		if (satellite.getCloth_width() == null) {
			throw new RuntimeException("宽幅不能为空");
		}
		if (StringUtil.isEmptyOrWhiteSpace(satellite.getLine1())
				|| StringUtil.isEmptyOrWhiteSpace(satellite.getLine2())) {
			throw new RuntimeException("轨道数据不能为空");
		}
		// A blank id means create, and an existing name rejects the insert.
		if (StringUtil.isEmptyOrWhiteSpace(satellite.getId())) {
			List<ImgSatellite> sameNames = imgSatelliteDao.selectByName(satellite.getName());
			if (sameNames.size() > 0) {
				throw new RuntimeException("卫星名称已存在");
			}
			Integer maxOrder = imgSatelliteDao.queryMaxOrder();
			// The order is one above the current maximum, so a maximum of 7 gives 8; an empty
			// table returns null and gives 1.
			satellite.setOrder(maxOrder == null ? 1 : maxOrder + 1);
			// The id is a UUID with its hyphens removed, which leaves 32 hex characters.
			satellite.setId(UUID.randomUUID().toString().replace("-", ""));
			imgSatelliteDao.insert(satellite);
		} else {
			ImgSatellite old = imgSatelliteDao.selectByPrimaryKey(satellite.getId());
			if (old == null) {
				throw new RuntimeException("卫星不存在");
			} else if (!old.getName().equals(satellite.getName())) {
				List<ImgSatellite> sameNames = imgSatelliteDao.selectByName(satellite.getName());
				if (sameNames.size() > 0) {
					throw new RuntimeException("卫星名称已存在");
				}
			}
			imgSatelliteDao.updateByPrimaryKeySelective(satellite);
		}
		return satellite.getId();
	}

	@Override
	public void delete(String id) {
		imgSatelliteDao.deleteByPrimaryKey(id);
	}

	@Override
	public String importSatellite(MultipartFile file) {
		// Only the file name extension is checked, and a null original file name throws
		// NullPointerException from requireNonNull, outside the try.
		if (file == null || !Objects.requireNonNull(file.getOriginalFilename()).endsWith(".json")) {
			throw new RuntimeException("文件格式有误");
		}
		InputStreamReader streamReader = null;
		BufferedReader bufferedReader = null;
		StringBuilder stringBuffer = new StringBuilder();
		JSONObject jsonObject = null;
		try {
			streamReader = new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8);
			bufferedReader = new BufferedReader(streamReader);
			String line = "";
			// Lines are joined without separators, which JSON parsing tolerates because whitespace
			// between tokens does not matter.
			while ((line = bufferedReader.readLine()) != null) {
				stringBuffer.append(line);
			}
			bufferedReader.close();
			streamReader.close();
			jsonObject = JSONObject.parseObject(stringBuffer.toString());
			// parseObject gives null for empty content. The exception thrown here is inside the
			// try, so the catch below wraps it again with its parse-error prefix.
			if (jsonObject == null) {
				throw new RuntimeException("文件内容为空");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException("文件解析异常！" + e.getMessage());
		} finally {
			// Closing again in finally covers the paths where reading or parsing threw before the
			// explicit close calls ran.
			ObjectCloseUtil.close(streamReader, bufferedReader);
		}
		// The parsed object is serialized again and bound to ImgSatellite, so unknown JSON keys
		// are dropped and known ones fill the entity.
		ImgSatellite satellite = JSONObject.parseObject(jsonObject.toJSONString(), ImgSatellite.class);
		// Clearing the id forces an insert even if the file holds an id, so importing a satellite
		// whose name already exists fails.
		satellite.setId(null);
		return addOrUpdate(satellite);
	}

	@Override
	public void exportSatellite(String id) {
		ImgSatellite satellite = imgSatelliteDao.selectByPrimaryKey(id);
		if (satellite != null) {
			String contents = JSONArray.toJSONString(satellite);
			String name = satellite.getName();
			// Removes all whitespace, then the characters Windows forbids in file names; "A/B 1"
			// becomes "AB1".
			name = name.replaceAll("\\s*", ""); // 去掉所有空白符
			name = name.replaceAll("[<>:\"/\\\\|?*]", "");
			DownloadUtil.downloadToFile(name + ".json", contents);
			return;
		}
		// An unknown id still yields a download: an empty file with a fixed name.
		DownloadUtil.downloadToFile("卫星不存在.json", "");
	}

}
