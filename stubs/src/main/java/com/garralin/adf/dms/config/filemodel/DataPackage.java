package com.garralin.adf.dms.config.filemodel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.dto.filepackage.model.ScanResultDTO;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;
import com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.config.filemodel.util.ArchivePackagePath;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Stand-in for the platform's file-structure model engine (one model, one instance per import):
 * scans folders for data packages, i.e. files matching the model's key node together with the
 * members found beside the key (inside a Folder key; inside a CompactPackage key after extracting
 * it into the virtual folder {@link ArchivePackagePath#getVirtualFolder(DataPackage)}).
 * <p>
 * Each package becomes a DmFileData: dataName = key name without extension (".tar.gz" and ".tgz"
 * as a whole), srcMainPath = mainPath = full path of the folder holding the key (the prefix of
 * every file of the package), realPkgName = key file name, dataAmount = bytes stored, files = one
 * FileDataUnit per file (fileLocation = fileSourceLocation = full path; the key is mainFile).
 * Files extracted from an archive keep their real place in fileSourceLocation, while fileLocation
 * names them inside the archive ("archive path/entry path"), since only the archive is stored.
 */
public class DataPackage {
    private static final String NAME_TOKEN = "{name}";

    private final Long id;
    private final String name;
    private final String instanceId = UUID.randomUUID().toString().replace("-", "");
    private final DatumModelDataObject dataKeyObject;
    private final List<DatumModelDataObject> members = new ArrayList<>();
    private final List<ScanFileResultParam> scanFileResultParams = new ArrayList<>();
    private final List<ScanErrorMessage> scanErrorMessages = new ArrayList<>();
    private final ArchiveEnvironment archiveEnvironment = new ArchiveEnvironment();
    private boolean uncompress = true;
    private List<IFileset> dataCompactPackageFiles = new ArrayList<>();
    private String serverId;

    /**
     * A model from its JSON: {"key": node, "members": [node, ...]} (see DatumModelDataObject).
     */
    public DataPackage(Long id, String name, String modelJson) {
        this.id = id;
        this.name = name;
        if (modelJson == null || modelJson.trim().isEmpty()) {
            throw new IllegalArgumentException("文件结构模型未定义数据结构：" + name);
        }
        JSONObject model = JSONObject.parseObject(modelJson);
        if (model.getJSONObject("key") == null || isBlank(model.getJSONObject("key").getString("pattern"))) {
            throw new IllegalArgumentException("文件结构模型缺少主文件定义：" + name);
        }
        dataKeyObject = parseNode(model.getJSONObject("key"));
        JSONArray memberArray = model.getJSONArray("members");
        for (int i = 0; memberArray != null && i < memberArray.size(); i++) {
            members.add(parseNode(memberArray.getJSONObject(i)));
        }
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Tells this instance apart from others of the same model (its own virtual folder).
     */
    public String getInstanceId() {
        return instanceId;
    }

    public DatumModelDataObject getDataKeyObject() {
        return dataKeyObject;
    }

    public List<DatumModelDataObject> getMembers() {
        return members;
    }

    /**
     * Whether scanFile extracts CompactPackage keys to check their members (default true); when
     * false, an archive is taken as it is and its members are checked by scanFilesByMainFile.
     */
    public void setUncompress(boolean uncompress) {
        this.uncompress = uncompress;
    }

    public boolean isUncompress() {
        return uncompress;
    }

    /**
     * The archives that scanFilesByMainFile extracts even when the key node is not a
     * CompactPackage.
     */
    public void setDataCompactPackageFiles(List<IFileset> dataCompactPackageFiles) {
        this.dataCompactPackageFiles = dataCompactPackageFiles == null ? new ArrayList<>() : dataCompactPackageFiles;
    }

    /**
     * The storage node key written into the packages; when not set, the node holding the scanned
     * path (through FileStorageService) if a Spring context is running.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public List<ScanFileResultParam> getScanFileResultParams() {
        return scanFileResultParams;
    }

    public List<ScanErrorMessage> getScanErrorMessages() {
        return scanErrorMessages;
    }

    public ArchiveEnvironment getArchiveEnvironment() {
        return archiveEnvironment;
    }

    /**
     * Scans root (a folder, walked recursively, or a single key file) for data packages.
     *
     * @param append false to forget the results of earlier scans first
     * @return dataCount = packages found in this scan, valid or not
     */
    public ScanResultDTO scanFile(IFileset root, boolean append) {
        if (root == null) {
            throw new IllegalArgumentException("扫描路径不存在！");
        }
        if (!append) {
            scanFileResultParams.clear();
            scanErrorMessages.clear();
        }
        resolveServerId(root.getFullPath());
        int before = scanFileResultParams.size();
        if (root.getIsDirectory()) {
            walk(root, ArchivePackagePath.getVirtualRoot());
        } else if (matchesKey(root)) {
            addResult(scanPackage(null, root, extractOnScan()));
        }
        return new ScanResultDTO(scanFileResultParams.size() - before);
    }

    /**
     * Scans the single package of one key file, extracting it when it is an archive (key node
     * CompactPackage, or listed by setDataCompactPackageFiles). The results and errors of this
     * instance are replaced by this package's.
     *
     * @param folder the folder holding the key (its srcMainPath); null for the key's parent
     */
    public ScanFileResultParam scanFilesByMainFile(IFileset folder, IFileset keyPath) {
        if (keyPath == null) {
            throw new IllegalArgumentException("数据主文件不存在！");
        }
        scanFileResultParams.clear();
        scanErrorMessages.clear();
        resolveServerId(keyPath.getFullPath());
        boolean extract = dataKeyObject.getNodeType() == FileModelNodeTypeEnum.CompactPackage.getValue()
                || dataCompactPackageFiles.contains(keyPath);
        ScanFileResultParam result = scanPackage(folder != null && folder.getIsDirectory() ? folder : null, keyPath, extract);
        addResult(result);
        return result;
    }

    private void walk(IFileset folder, String virtualRoot) {
        for (IFileset child : folder.listFiles()) {
            if (isUnder(child.getFullPath(), virtualRoot)) {
                continue;
            }
            if (matchesKey(child)) {
                addResult(scanPackage(null, child, extractOnScan()));
            } else if (child.getIsDirectory()) {
                walk(child, virtualRoot);
            }
        }
    }

    private boolean extractOnScan() {
        return uncompress && dataKeyObject.getNodeType() == FileModelNodeTypeEnum.CompactPackage.getValue();
    }

    private void addResult(ScanFileResultParam result) {
        scanFileResultParams.add(result);
        scanErrorMessages.addAll(result.getErrorMessages());
    }

    private boolean matchesKey(IFileset file) {
        boolean wantFolder = dataKeyObject.getNodeType() == FileModelNodeTypeEnum.Folder.getValue();
        return file.getIsDirectory() == wantFolder && toRegex(dataKeyObject.getPattern(), null).matcher(file.getName()).matches();
    }

    /**
     * One data package from its key: the key unit, then every member found (required members
     * missing give errors).
     */
    private ScanFileResultParam scanPackage(IFileset folder, IFileset key, boolean extract) {
        ScanFileResultParam result = new ScanFileResultParam();
        result.setMainFilePath(key.getFullPath());
        String dataName = dataNameOf(key);
        IFileset parent = folder != null ? folder : key.getParentFile();
        String packageFolder = parent == null ? key.getFullPath() : parent.getFullPath();

        DmFileData data = new DmFileData();
        data.setDataName(dataName);
        data.setSrcMainPath(packageFolder);
        data.setMainPath(packageFolder);
        data.setRealPkgName(key.getName());
        data.setServerId(serverId);
        data.setIsOnServer(ConstantsValue.TRUE_VALUE);
        data.setContainsRootFolder(ConstantsValue.FALSE_VALUE.longValue());
        Map<String, FileDataUnit> units = new LinkedHashMap<>();
        units.put(key.getFullPath(), unit(key.getFullPath(), key.getFullPath(), dataKeyObject.getProperties(), true,
                key.getIsDirectory() ? CatalogFileTypeEnum.SingleFolder : CatalogFileTypeEnum.File));
        long amount = key.getIsDirectory() ? 0 : key.getSize();

        IFileset lookup = null;
        String archivePath = null;
        String extractedRoot = null;
        int nodeType = dataKeyObject.getNodeType();
        if (nodeType == FileModelNodeTypeEnum.Folder.getValue()) {
            lookup = key;
        } else if (nodeType == FileModelNodeTypeEnum.CompactPackage.getValue() || extract) {
            if (extract) {
                try {
                    File dir = archiveEnvironment.extract(this, key);
                    extractedRoot = dir.getPath().replace("\\", "/");
                    archivePath = key.getFullPath();
                    lookup = new DirectoryFileStorage(extractedRoot, null, null).getFile(extractedRoot);
                    List<IFileset> children = lookup.listFiles();
                    if (children.size() == 1 && children.get(0).getIsDirectory()) {
                        lookup = children.get(0);
                    }
                } catch (RuntimeException e) {
                    result.getErrorMessages().add(new ScanErrorMessage(dataKeyObject, "解压失败：" + e.getMessage(), key.getFullPath()));
                }
            }
        } else {
            lookup = parent;
        }

        if (lookup != null) {
            for (DatumModelDataObject member : members) {
                List<IFileset> found = find(lookup, member, dataName);
                if (found.isEmpty() && member.isRequired()) {
                    result.getErrorMessages().add(new ScanErrorMessage(member,
                            "缺少" + member.getName() + "文件：" + member.getPattern().replace(NAME_TOKEN, dataName), key.getFullPath()));
                }
                for (IFileset file : found) {
                    FileDataUnit existing = units.get(file.getFullPath());
                    if (existing != null) {
                        for (String property : member.getProperties()) {
                            if (!existing.getProperties().contains(property)) {
                                existing.getProperties().add(property);
                            }
                        }
                        continue;
                    }
                    String location = archivePath == null ? file.getFullPath()
                            : archivePath + file.getFullPath().substring(extractedRoot.length());
                    units.put(file.getFullPath(), unit(location, file.getFullPath(), member.getProperties(), false,
                            file.getIsDirectory() ? CatalogFileTypeEnum.FolderWithChildren : CatalogFileTypeEnum.File));
                    if (archivePath == null) {
                        amount += sizeOf(file);
                    }
                }
            }
        }
        data.setFiles(new ArrayList<>(units.values()));
        data.setDataAmount(amount);
        result.setData(data);
        result.setScanResult(result.getErrorMessages().isEmpty());
        return result;
    }

    /**
     * The files (or, for a Folder member, folders) below lookup matching a member's pattern; the
     * segments of a pattern with "/" go through sub-folders, a ".." segment to the parent folder.
     */
    private List<IFileset> find(IFileset lookup, DatumModelDataObject member, String dataName) {
        List<IFileset> current = new ArrayList<>();
        current.add(lookup);
        String[] segments = member.getPattern().replace("\\", "/").split("/");
        for (int i = 0; i < segments.length; i++) {
            boolean last = i == segments.length - 1;
            Pattern regex = toRegex(segments[i], dataName);
            List<IFileset> next = new ArrayList<>();
            for (IFileset folder : current) {
                if ("..".equals(segments[i]) && folder.getParentFile() != null) {
                    next.add(folder.getParentFile());
                    continue;
                }
                for (IFileset child : folder.listFiles()) {
                    boolean wantFolder = !last || member.getNodeType() == FileModelNodeTypeEnum.Folder.getValue();
                    if (child.getIsDirectory() == wantFolder && regex.matcher(child.getName()).matches()) {
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    private FileDataUnit unit(String location, String sourceLocation, List<String> properties, boolean mainFile, CatalogFileTypeEnum type) {
        FileDataUnit unit = new FileDataUnit();
        unit.setFileLocation(location);
        unit.setFileSourceLocation(sourceLocation);
        unit.setProperties(new ArrayList<>(properties));
        unit.setMainFile(mainFile);
        unit.setServerId(serverId);
        unit.setCatalogFileType(type);
        return unit;
    }

    private void resolveServerId(String path) {
        if (serverId != null) {
            return;
        }
        try {
            DataSourceDTO node = SpringContextUtil.getBean(FileStorageService.class).getFileStorageNodeByFilePath(path);
            serverId = node == null ? null : node.getKey();
        } catch (RuntimeException e) {
            // no Spring context (the engine used on its own): packages get no server id
        }
    }

    private static long sizeOf(IFileset file) {
        if (!file.getIsDirectory()) {
            return file.getSize();
        }
        long size = 0;
        for (IFileset child : file.listFiles()) {
            size += sizeOf(child);
        }
        return size;
    }

    /**
     * The key's name without extension; ".tar.gz" counts as one extension.
     */
    static String dataNameOf(IFileset key) {
        String fileName = key.getName();
        if (key.getIsDirectory()) {
            return fileName;
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".tar.gz")) {
            return fileName.substring(0, fileName.length() - ".tar.gz".length());
        }
        return FileUtil.getFileNameWithoutExtension(fileName);
    }

    /**
     * A case-insensitive regex of a pattern: "*" and "?" wildcards, "|" alternatives, "{name}"
     * the data name (literally).
     */
    private static Pattern toRegex(String pattern, String dataName) {
        StringBuilder regex = new StringBuilder();
        for (String alternative : pattern.split("\\|")) {
            if (regex.length() > 0) {
                regex.append('|');
            }
            regex.append("(?:");
            String rest = alternative.trim();
            while (!rest.isEmpty()) {
                if (dataName != null && rest.startsWith(NAME_TOKEN)) {
                    regex.append(Pattern.quote(dataName));
                    rest = rest.substring(NAME_TOKEN.length());
                    continue;
                }
                char c = rest.charAt(0);
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '?') {
                    regex.append('.');
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
                rest = rest.substring(1);
            }
            regex.append(')');
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private static DatumModelDataObject parseNode(JSONObject json) {
        FileModelNodeTypeEnum type = FileModelNodeTypeEnum.parse(json.get("nodeType"));
        DatumModelDataObject node = type == FileModelNodeTypeEnum.CompactPackage ? new DataCompactPackage() : new DatumModelDataObject();
        node.setName(json.getString("name"));
        node.setNodeType(type.getValue());
        node.setPattern(json.getString("pattern") == null ? "*" : json.getString("pattern"));
        JSONArray properties = json.getJSONArray("properties");
        node.setProperties(properties == null ? new ArrayList<>() : new ArrayList<>(properties.toJavaList(String.class)));
        node.setRequired(json.getBooleanValue("required"));
        return node;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static boolean isUnder(String path, String folder) {
        String p = path.replace("\\", "/");
        String f = folder.replace("\\", "/");
        return p.equals(f) || p.startsWith(f.endsWith("/") ? f : f + "/");
    }

    /**
     * The archives extracted by one DataPackage, kept until disposed.
     */
    public static class ArchiveEnvironment {
        private final Map<String, File> extracted = new HashMap<>();
        private String virtualFolder;

        /**
         * Extracts a zip, tar.gz/tgz or tar archive into a new folder of the package's virtual
         * folder; entries that would leave it are skipped.
         */
        synchronized File extract(DataPackage owner, IFileset archive) {
            virtualFolder = ArchivePackagePath.getVirtualFolder(owner);
            File target = new File(virtualFolder, UUID.randomUUID().toString().replace("-", ""));
            target.mkdirs();
            extracted.put(archive.getFullPath(), target);
            Path base = target.toPath().toAbsolutePath().normalize();
            try (InputStream raw = archive.openFileStream(); ArchiveInputStream in = open(archive.getName(), raw)) {
                ArchiveEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    Path entryPath = base.resolve(entry.getName()).normalize();
                    if (!entryPath.startsWith(base) || !in.canReadEntryData(entry)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        entryPath.toFile().mkdirs();
                    } else {
                        entryPath.getParent().toFile().mkdirs();
                        Files.copy(in, entryPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e.getMessage(), e);
            }
            return target;
        }

        private static ArchiveInputStream open(String fileName, InputStream raw) throws IOException {
            String lower = fileName.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".zip")) {
                return new ZipArchiveInputStream(raw, "GBK", true, true);
            }
            if (lower.endsWith(".tar.gz") || lower.endsWith(".tgz")) {
                return new TarArchiveInputStream(new GzipCompressorInputStream(raw));
            }
            if (lower.endsWith(".tar")) {
                return new TarArchiveInputStream(raw);
            }
            throw new IllegalArgumentException("不支持的压缩包格式：" + fileName);
        }

        /**
         * Deletes everything this package extracted.
         */
        public synchronized void dispose() {
            extracted.clear();
            if (virtualFolder != null) {
                FileUtil.deleteDir(virtualFolder);
            }
        }

        /**
         * Deletes what was extracted from one archive (keyPath).
         */
        public synchronized void dispose(IFileset keyPath, IFileset folder, DataCompactPackage compactPackage) {
            File dir = keyPath == null ? null : extracted.remove(keyPath.getFullPath());
            if (dir != null) {
                FileUtil.deleteDir(dir.getPath());
            }
        }
    }
}
