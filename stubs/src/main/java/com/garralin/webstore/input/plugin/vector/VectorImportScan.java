package com.garralin.webstore.input.plugin.vector;

import com.garralin.adf.gis.fs.IFileset;
import com.garralin.webstore.input.plugin.model.EnumVectorFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Stand-in for the platform's vector scan: walks a folder tree and reports (full path) every
 * folder that directly holds files of the given formats, the root first, then sub-folders by name.
 */
public class VectorImportScan {
    private final IFileset root;
    private final List<EnumVectorFormat> formats;
    private final Predicate<IFileset> folderFilter;

    /**
     * @param folderFilter folders to walk into (null: all)
     */
    public VectorImportScan(IFileset root, List<EnumVectorFormat> formats, Predicate<IFileset> folderFilter) {
        this.root = root;
        this.formats = formats == null || formats.isEmpty() ? List.of(EnumVectorFormat.SHAPEFILE) : formats;
        this.folderFilter = folderFilter;
    }

    public void scan(Consumer<String> folderCallback) {
        if (root == null) {
            return;
        }
        if (!root.getIsDirectory()) {
            if (matches(root) && root.getParentFile() != null) {
                folderCallback.accept(root.getParentFile().getFullPath());
            }
            return;
        }
        walk(root, folderCallback);
    }

    private void walk(IFileset folder, Consumer<String> folderCallback) {
        List<IFileset> children = folder.listFiles();
        if (children == null) {
            return;
        }
        children = new ArrayList<>(children);
        children.sort(Comparator.comparing(IFileset::getName));
        if (children.stream().anyMatch(c -> !c.getIsDirectory() && matches(c))) {
            folderCallback.accept(folder.getFullPath());
        }
        for (IFileset child : children) {
            if (child.getIsDirectory() && (folderFilter == null || folderFilter.test(child))) {
                walk(child, folderCallback);
            }
        }
    }

    private boolean matches(IFileset file) {
        String name = file.getName() == null ? "" : file.getName().toLowerCase(Locale.ROOT);
        return formats.stream().anyMatch(f -> name.endsWith(f.getExtension()));
    }
}
