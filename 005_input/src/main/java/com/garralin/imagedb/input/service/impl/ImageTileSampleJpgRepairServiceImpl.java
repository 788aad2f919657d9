/*
 * Walks a single file or a directory tree and uses GDAL to regenerate JPEG siblings of TIFF files
 * when the JPEG is missing or zero bytes, returning the absolute paths it repaired. A .tif entry
 * and a zero-byte .jpg/.jpeg entry both lead to repairTifToJpg, paired by base name in the same
 * directory. Whichever partner is visited first does the repair, so the second finds a non-empty
 * JPEG and skips it. Each conversion gets up to MAX_RETRY attempts.
 */
package com.garralin.imagedb.input.service.impl;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.imagedb.input.service.ImageTileSampleJpgRepairService;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.TranslateOptions;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ImageTileSampleJpgRepairServiceImpl implements ImageTileSampleJpgRepairService {
   private static final Logger log = LoggerFactory.getLogger(ImageTileSampleJpgRepairServiceImpl.class);
   private static final int MAX_RETRY = 3; // 最大重试次数

   @Override
   public List<String> repairZeroKbJpg(String path) {
      List<String> repairedFiles = new ArrayList<>();
      // Registers GDAL drivers on every call, before any gdal.Open in the helpers.
      gdal.AllRegister(); // 初始化GDAL

      File file = new File(path);
      // A missing path returns an empty list instead of throwing.
      if (!file.exists()) {
         log.warn("路径不存在: {}", path);
         return repairedFiles;
      }

      if (file.isDirectory()) {
         repairDirectory(file, repairedFiles);
      } else {
         repairFile(file, repairedFiles);
      }

      return repairedFiles;
   }

   /**
    * 递归处理目录
    *
    * @param dir         目录文件
    * @param repairedFiles 修复的文件列表
    */
   private void repairDirectory(File dir, List<String> repairedFiles) {
      File[] files = dir.listFiles();
      // listFiles gives null for an unreadable directory or on an I/O error; such a directory is
      // skipped silently.
      if (files == null) return;
      for (File f : files) {
         if (f.isDirectory()) {
            repairDirectory(f, repairedFiles);
         } else {
            repairFile(f, repairedFiles);
         }
      }
   }

   /**
    * 单个数据修复方法
    *
    * @param file         文件
    * @param repairedFiles 修复的文件列表
    */
   private void repairFile(File file, List<String> repairedFiles) {
      // Extension matching ignores case, so "A.TIF" is handled; ".tiff" matches neither branch.
      String fileName = file.getName().toLowerCase(Locale.ROOT);

      // 处理TIF文件
      if (fileName.endsWith(".tif")) {
         String jpgPath = toJpgPath(file.getAbsolutePath());
         File jpgFile = new File(jpgPath);
         if (!jpgFile.exists() || jpgFile.length() == 0) {
            boolean repaired = repairTifToJpg(file.getAbsolutePath(), jpgPath);
            if (repaired) repairedFiles.add(jpgPath);
         }
      }
      // 处理JPG文件
      else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
         // Only zero-byte JPEGs are rebuilt, and only when a same-named .tif exists beside them.
         if (file.length() == 0) {
            String tifPath = toTifPath(file.getAbsolutePath());
            if (new File(tifPath).exists()) {
               boolean repaired = repairTifToJpg(tifPath, file.getAbsolutePath());
               if (repaired) repairedFiles.add(file.getAbsolutePath());
            }
         }
      }
   }

   /**
    * TIF转JPG（带重试机制）
    *
    * @param tifPath 待转换TIF文件路径
    * @param jpgPath 输出JPG路径
    * @return 转换成功返回true
    */
   private boolean repairTifToJpg(String tifPath, String jpgPath) {
      // A dataset that GDAL cannot open returns false at once without retrying; only exceptions
      // and empty outputs use the remaining attempts.
      for (int retry = 0; retry < MAX_RETRY; retry++) {
         Dataset dataset = null;
         try {
            dataset = gdal.Open(tifPath, gdalconstConstants.GA_ReadOnly);
            if (dataset == null) {
               log.error("栅格读取失败: {}", tifPath);
               return false;
            }

            // 配置转换参数
            Vector<String> options = gdal.ParseCommandLine("-of JPEG -ot Byte -scale");
            int bandCount = dataset.GetRasterCount();
            if (bandCount >= 3) {
               options = gdal.ParseCommandLine("-of JPEG -ot Byte -b 1 -b 2 -b 3 -scale");
            }

            // 执行转换
            TranslateOptions translateOptions = new TranslateOptions(options);
            Dataset thumbDataset = gdal.Translate(jpgPath, dataset, translateOptions);

            // 资源释放
            dataset.delete();
            if (thumbDataset != null) {
               thumbDataset.delete();
            }

            // 清理辅助文件
            File auxFile = new File(jpgPath + ".aux.xml");
            auxFile.delete();

            // 验证结果
            File jpgFile = new File(jpgPath);
            // Success is judged by the output file's size, not by whether Translate returned a
            // dataset.
            if (jpgFile.exists() && jpgFile.length() > 0) {
               log.info("JPG修复成功: {} (第{}次)", jpgPath, retry + 1);
               return true;
            }
            log.warn("JPG修复结果为0KB，将重试: {} (第{}次)", jpgPath, retry + 1);

         } catch (Exception e) {
            log.error("JPG修复失败 (第{}次): {}", retry + 1, tifPath, e);
            // Frees the source dataset when an exception occurs, so the next attempt opens it
            // afresh.
            if (dataset != null) {
               dataset.delete();
            }
         }
      }
      log.error("JPG修复失败，已达最大重试次数: {}", tifPath);
      return false;
   }

   // 路径转换方法
   private String toJpgPath(String tifPath) {
      File tifFile = new File(tifPath);
      return Paths.get(tifFile.getParent(),
                       FileUtil.getFileNameWithoutExtension(tifFile.getName()) + ".jpg")
         .toFile().getAbsolutePath();
   }

   private String toTifPath(String jpgPath) {
      File jpgFile = new File(jpgPath);
      return Paths.get(jpgFile.getParent(),
                       FileUtil.getFileNameWithoutExtension(jpgFile.getName()) + ".tif")
         .toFile().getAbsolutePath();
   }
}
