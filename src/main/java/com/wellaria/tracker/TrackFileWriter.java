/*
 * Writes a track file as header, chunks and footer, keeping the footer last after every write so
 * the file is well formed at each step. The constructor writes header and footer, writeChunk
 * overwrites the footer with a chunk and rewrites it, and close releases the file; each of these
 * touches the file through TrackerUtils.touchFile.
 */
package com.wellaria.tracker;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackFileWriter implements Closeable {
    private final static Logger log = LoggerFactory.getLogger(TrackFileWriter.class);

    private final Object mutex = new Object();

    private Charset charset;

    private RandomAccessFile fd;
    private byte[] header, footer;
    private String path;
    private String prevChunk = "";

    TrackFileWriter(File file, String header, String footer, Charset charset) throws IOException {
        this.charset = charset;
        this.header = header.getBytes(charset);
        this.footer = footer.getBytes(charset);
        path = file.getAbsolutePath();
        fd = new RandomAccessFile(file, "rw");
        fd.write(this.header);
        fd.write(this.footer);
        TrackerUtils.touchFile(path);
    }

    void writeChunk(String chunk) throws IOException {
        synchronized (mutex) {
            // A chunk equal to the previous one is skipped, so consecutive repeats are written
            // once.
            if (!prevChunk.equals(chunk)) {
                log.debug("writeChunk(): seeking to " + Math.max(0, fd.length() - footer.length));
                // Seeks to the start of the footer; max(0, ...) covers a file shorter than it.
                // With a 10-byte header and 6-byte footer, length 16 seeks to 10, and a 20-byte
                // chunk ends at 36.
                fd.seek(Math.max(0, fd.length() - footer.length));
                byte[] bytes = chunk.getBytes(charset);
                fd.write(bytes);
                fd.write(footer);
                TrackerUtils.touchFile(path);
                prevChunk = chunk;
            }
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (mutex) {
            fd.close();
            TrackerUtils.touchFile(path);
        }
    }
}
