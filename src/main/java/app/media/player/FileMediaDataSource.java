/*
 * Serves random-access reads of a local file to the ijk player as an IMediaDataSource, opening it
 * read-only and caching its length at construction.
 */
package app.media.player;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class FileMediaDataSource implements IMediaDataSource {
    public RandomAccessFile file;
    public long size;

    public FileMediaDataSource(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
        this.size = this.file.length();
    }

    @Override
    public void close() throws IOException {
        // After close, getSize reports 0.
        this.size = 0;
        this.file.close();
        this.file = null;
    }

    @Override
    public long getSize() {
        return this.size;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Seeks only when the pointer differs, so sequential reads skip the seek.
        if (this.file.getFilePointer() != position) {
            this.file.seek(position);
        }

        // A zero-length request still moves the pointer and returns 0. Otherwise read may return
        // fewer bytes than asked, or -1 at end of file.
        if (size == 0) {
            return 0;
        }

        return this.file.read(buffer, offset, size);
    }
}
