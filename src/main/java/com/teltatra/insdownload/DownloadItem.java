/*
 * Immutable row data that ItemAdapter reads: the title and size for the row's two text views, and
 * the path to build the file Uri when the row is tapped.
 */
package com.teltatra.insdownload;

/**
 * One saved file in the list: its name without extension, its size as text and its full path.
 */
public class DownloadItem {
    private final String title;
    private final String size;
    private final String path;

    public DownloadItem(String title, String size, String path) {
        this.title = title;
        this.size = size;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }
}
