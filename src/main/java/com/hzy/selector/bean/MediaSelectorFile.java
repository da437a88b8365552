/*
 * Serializable holder for the path of one picked file. Equality and hash code depend only on that
 * path, so two instances naming the same path count as one in sets and maps.
 */
package com.hzy.selector.bean;

import java.io.Serializable;

/** One file chosen in the media picker. */
public class MediaSelectorFile implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Absolute path of the file. */
    private String filePath;

    public MediaSelectorFile() {
    }

    public MediaSelectorFile(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaSelectorFile)) return false;
        String other = ((MediaSelectorFile) o).filePath;
        // Two null paths are equal, and a null path never equals a non-null one.
        return filePath == null ? other == null : filePath.equals(other);
    }

    @Override
    public int hashCode() {
        return filePath == null ? 0 : filePath.hashCode();
    }

    @Override
    public String toString() {
        return "MediaSelectorFile{filePath='" + filePath + "'}";
    }
}
