package com.garralin.adf.gis.fs.directory;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the platform's file storage on a local folder (or a single file).
 */
public class DirectoryFileStorage implements IFileStorage {
    private final String rootPath;

    public DirectoryFileStorage(String rootPath, String user, String password) {
        this.rootPath = rootPath;
    }

    @Override
    public IFileset getFile(String fullPath) {
        File file = new File(fullPath);
        return file.exists() ? new LocalFileset(file) : null;
    }

    @Override
    public IFileset getParentFile(String fullPath) {
        File parent = new File(fullPath).getParentFile();
        return parent != null && parent.exists() ? new LocalFileset(parent) : null;
    }

    @Override
    public boolean fileExist(String fullPath) {
        return new File(fullPath).exists();
    }

    @Override
    public String combinePaths(String base, String... parts) {
        return Paths.get(base, parts).toString().replace("\\", "/");
    }

    @Override
    public void createDirectory(String parentPath, String name) {
        new File(parentPath, name == null ? "" : name).mkdirs();
    }

    @Override
    public void upload(InputStream in, String targetFullPath, boolean overwrite) {
        try {
            File target = new File(targetFullPath);
            target.getAbsoluteFile().getParentFile().mkdirs();
            if (overwrite) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if (!target.exists()) {
                Files.copy(in, target.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getStorageUrl() {
        return rootPath;
    }

    @Override
    public void close() {
        // nothing is held open
    }

    /**
     * A local file or folder.
     */
    static class LocalFileset implements IFileset {
        private final File file;

        LocalFileset(File file) {
            this.file = file;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public String getFullPath() {
            return file.getPath().replace("\\", "/");
        }

        @Override
        public String getExt() {
            int dot = file.getName().lastIndexOf('.');
            return dot >= 0 ? file.getName().substring(dot) : "";
        }

        @Override
        public boolean getIsDirectory() {
            return file.isDirectory();
        }

        @Override
        public List<IFileset> listFiles() {
            List<IFileset> children = new ArrayList<>();
            File[] files = file.listFiles();
            if (files != null) {
                java.util.Arrays.sort(files);
                for (File child : files) children.add(new LocalFileset(child));
            }
            return children;
        }

        @Override
        public IFileset getParentFile() {
            File parent = file.getParentFile();
            return parent == null ? null : new LocalFileset(parent);
        }

        @Override
        public InputStream openFileStream() {
            try {
                return Files.newInputStream(file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public long getSize() {
            return file.length();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LocalFileset && Objects.equals(getFullPath(), ((LocalFileset) o).getFullPath());
        }

        @Override
        public int hashCode() {
            return getFullPath().hashCode();
        }
    }
}
