package com.brinovo.app;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Positioned reads through pread(2), which leave the descriptor's file offset
 * untouched.
 */
final class RandomAccess {
    private RandomAccess() {}

    static int readAt(FileDescriptor fd, long pos, byte[] buf, int off, int len) throws IOException {
        int total = 0;
        try {
            while (total < len) {
                int n = Os.pread(fd, buf, off + total, len - total, pos + total);
                // A zero return is end of file; the short count is returned instead of an error.
                if (n <= 0) break;
                total += n;
            }
        } catch (ErrnoException e) {
            // The offset in the message is where the failing pread started, after any bytes
            // already read.
            throw new IOException("pread at " + (pos + total) + ": " + e.getMessage(), e);
        }
        return total;
    }

    static String target(ParcelFileDescriptor pfd) {
        try {
            // Resolves the descriptor to the path the kernel opened; on failure "?" is returned,
            // which no path prefix matches.
            return Os.readlink("/proc/self/fd/" + pfd.getFd());
        } catch (ErrnoException e) {
            return "?";
        }
    }

    /**
     * Whether this descriptor is a regular file under a storage or data path,
     * and so can be read in place rather than copied first.
     */
    static boolean isPlainFile(ParcelFileDescriptor pfd) {
        try {
            // Pipes, sockets and other non-regular descriptors are never read in place.
            if (!OsConstants.S_ISREG(Os.fstat(pfd.getFileDescriptor()).st_mode)) return false;
        } catch (ErrnoException e) {
            return false;
        }
        String path = target(pfd);
        // These prefixes are the only places treated as readable in place; any other target,
        // including "?", is copied first.
        return path.startsWith("/storage/")
                || path.startsWith("/data/")
                || path.startsWith("/sdcard/")
                || path.startsWith("/mnt/media_rw/");
    }

    /**
     * Reads {@code length} bytes of the file from {@code start}. Takes
     * ownership of pfd and closes it on close().
     */
    static final class Stream extends InputStream {
        private final ParcelFileDescriptor pfd;
        private long position;
        private long remaining;

        Stream(ParcelFileDescriptor pfd, long start, long length) {
            this.pfd = pfd;
            this.position = start;
            this.remaining = length;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // The mask turns the signed byte into 0-255, so a byte 0xFF is not mistaken for end of
            // stream (-1).
            return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (remaining <= 0) return -1;
            // The cast is safe because the minimum is at most len, which is an int.
            int n = readAt(pfd.getFileDescriptor(), position, buf, off, (int) Math.min(len, remaining));
            if (n <= 0) return -1;
            position += n;
            remaining -= n;
            return n;
        }

        @Override
        public void close() throws IOException {
            pfd.close();
        }
    }
}
