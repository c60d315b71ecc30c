// Stand-in for qt-faststart (net.ypresto.qtfaststart, not served): the one member that the
// recorder calls. It does the work: an MP4 whose index (moov) follows its media data (mdat) is
// written out with the index first, its chunk offsets (stco, co64) moved by the index's size.
package net.ypresto.qtfaststart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Scans the top-level atoms once, keeping the last moov and the first mdat, then writes the output
 * in four parts: the bytes before mdat, the moov with each stco and co64 entry under trak, mdia,
 * minf and stbl raised by moov's size, the bytes from mdat up to moov, and whatever follows moov;
 * an stco offset pushed past 32 bits throws IOException.
 */
public class QtFastStart {

    /** False, and no output, when the file has no index or already starts with it. */
    public static boolean fastStart(File in, File out) throws IOException {
        long moovStart = -1;
        long moovSize = 0;
        long mdatStart = -1;
        try (RandomAccessFile file = new RandomAccessFile(in, "r")) {
            long length = file.length();
            for (long pos = 0; pos + 8 <= length; ) {
                file.seek(pos);
                long size = file.readInt() & 0xffffffffL;
                int type = file.readInt();
                if (size == 1) {
                    size = file.readLong();
                } else if (size == 0) {
                    size = length - pos;
                }
                if (size < 8) {
                    throw new IOException("Bad atom size at " + pos);
                }
                if (type == atom("moov")) {
                    moovStart = pos;
                    moovSize = size;
                } else if (type == atom("mdat") && mdatStart < 0) {
                    mdatStart = pos;
                }
                pos += size;
            }
            if (moovStart < 0 || mdatStart < 0 || moovStart < mdatStart) {
                return false;
            }
            if (moovSize > Integer.MAX_VALUE) {
                throw new IOException("moov too large");
            }
            ByteBuffer moov = ByteBuffer.allocate((int) moovSize);
            file.seek(moovStart);
            file.readFully(moov.array());
            shiftChunkOffsets(moov, 8, (int) moovSize, moovSize);
            try (OutputStream output = new FileOutputStream(out); InputStream input = new FileInputStream(in)) {
                copy(input, output, mdatStart);
                output.write(moov.array());
                copy(input, output, moovStart - mdatStart);
                input.skip(moovSize);
                copy(input, output, length - moovStart - moovSize);
            }
        }
        return true;
    }

    /** Walks the atoms in [start, end) of the index, into its containers. */
    private static void shiftChunkOffsets(ByteBuffer moov, int start, int end, long shift) throws IOException {
        for (int pos = start; pos + 8 <= end; ) {
            int size = moov.getInt(pos);
            int type = moov.getInt(pos + 4);
            if (size < 8 || pos + size > end) {
                throw new IOException("Bad atom in moov at " + pos);
            }
            if (type == atom("trak") || type == atom("mdia") || type == atom("minf") || type == atom("stbl")) {
                shiftChunkOffsets(moov, pos + 8, pos + size, shift);
            } else if (type == atom("stco")) {
                int count = moov.getInt(pos + 12);
                for (int i = 0; i < count; i++) {
                    long offset = (moov.getInt(pos + 16 + i * 4) & 0xffffffffL) + shift;
                    if (offset > 0xffffffffL) {
                        throw new IOException("Chunk offset overflows stco");
                    }
                    moov.putInt(pos + 16 + i * 4, (int) offset);
                }
            } else if (type == atom("co64")) {
                int count = moov.getInt(pos + 12);
                for (int i = 0; i < count; i++) {
                    moov.putLong(pos + 16 + i * 8, moov.getLong(pos + 16 + i * 8) + shift);
                }
            }
            pos += size;
        }
    }

    private static int atom(String name) {
        return name.charAt(0) << 24 | name.charAt(1) << 16 | name.charAt(2) << 8 | name.charAt(3);
    }

    private static void copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (n < 0) {
                throw new IOException("Unexpected end of file");
            }
            out.write(buffer, 0, n);
            count -= n;
        }
    }
}
