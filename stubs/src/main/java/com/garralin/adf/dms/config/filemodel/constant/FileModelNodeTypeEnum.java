package com.garralin.adf.dms.config.filemodel.constant;

/**
 * Stand-in for the platform's kinds of file-structure model nodes: a file, a folder, or a
 * compressed package (zip, tar.gz) whose contents are checked after extraction.
 */
public enum FileModelNodeTypeEnum {
    File(1),
    Folder(2),
    CompactPackage(3);

    private final int value;

    FileModelNodeTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The kind written in a model's JSON: its name ("File", case-insensitive) or its value; File
     * when absent.
     */
    public static FileModelNodeTypeEnum parse(Object nodeType) {
        if (nodeType == null || nodeType.toString().trim().isEmpty()) {
            return File;
        }
        String text = nodeType.toString().trim();
        for (FileModelNodeTypeEnum item : values()) {
            if (item.name().equalsIgnoreCase(text) || String.valueOf(item.value).equals(text)) {
                return item;
            }
        }
        throw new IllegalArgumentException("未知的文件结构节点类型：" + text);
    }
}
