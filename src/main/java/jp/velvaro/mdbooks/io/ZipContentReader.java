/*
 * Reads the entry list of a ZIP archive from a ContentStream and serves each entry's data,
 * inflating compressed entries into memory. open first looks for the central directory at the
 * archive's end. If none is found, such as when the stream does not yet hold the whole file, the
 * reader registers as the stream's listener. It then scans local file headers from the start on a
 * background AsyncTask, rerunning whenever the stream reports it grew. Entries live in a
 * synchronized map keyed by lower-cased name, and the scan resumes from scanOffset until completed
 * is set. The listener gets the item count whenever a load adds entries.
 */
package jp.velvaro.mdbooks.io;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * ZIP形式の読み取り
 */
class ZipContentReader implements ContentReader, ContentStream.Listener {
   /**
    * Insertion-ordered and synchronized because LoadTask fills it on a background thread while the
    * getters read it; keys are lower-cased names so lookups ignore case.
    */
   private final Map<String, Entry> entries = Collections.synchronizedMap(new LinkedHashMap<String, Entry>());
   private ContentStream stream;
   private Listener listener;
   /**
    * Offset of the next local header to read during a sequential scan, moved past each entry's
    * data.
    */
   private long scanOffset;
   private boolean opened;
   /**
    * Set once the central directory was parsed or the scan met a non-local-header signature or a
    * bad header; later loads then do nothing.
    */
   private boolean completed;
   /**
    * Set when a scanned entry has a data descriptor, since its local-header sizes can't then
    * locate the next header; later loads read the central directory instead.
    */
   private boolean useCentralDirectory;

   ZipContentReader(final ContentStream stream) {
      this.stream = stream;
   }

   @Override
   public boolean open() throws IOException {
      // False only when built with a null stream or after close; a repeated call returns true
      // without re-reading.
      if (stream == null) {
         return false;
      }
      if (opened) {
         return true;
      }

      // ZIP ファイルの末尾にあるセントラルディレクトリ構造読み込み
      if (!findCentralDirectory()) {
         // セントラルディレクトリが見つからなかった場合
         stream.setListener(this);
         // The listener is set before loading, so stream growth after this point also triggers
         // loads through onStreamExtended.
         startLoading();
      }
      // Also set when only a background scan was started, so a true result doesn't mean entries
      // are ready yet.
      opened = true;
      return true;
   }

   @Override
   public void close() throws IOException {
      // Uses the same monitor as LoadTask.doInBackground, so closing waits for a running load
      // before dropping the stream and entries.
      synchronized (this) {
         if (stream != null) {
            stream.close();
            stream = null;
            entries.clear();
         }
      }
   }

   /**
    * 非同期で読み込みを開始
    */
   private void startLoading() {
      new LoadTask().execute();
   }

   /**
    * エントリー名からエントリーを取得
    * @param name エントリー名
    */
   protected final Entry findEntry(final String name) {
      if (name == null) {
         return null;
      }
      // Keys were stored lower-cased, so "A.TXT" and "a.txt" find the same entry.
      return entries.get(name.toLowerCase());
   }

   /**
    * セントラルディレクトリの読み込み
    * @throws IOException
    */
   private boolean findCentralDirectory() throws IOException {
      final long length = stream.length();
      Pair<Integer, Integer> pair = null;
      // 22 bytes is the fixed size of an end record with no comment, so shorter streams can't hold
      // one.
      if (length >= 22) {
         // The end record may be followed by a comment of at most 0xFFFF bytes, so only the last
         // 0xFFFF + 22 bytes are searched. Example: a 100000-byte stream gives end = 100000 -
         // 65557 = 34443.
         final long end = length - Math.min(length, 0xFFFF + 22);
         long pos = length;
         search:
         while (end < pos) {
            long size;
            // The first read is exactly the final 22 bytes, which holds the record when the
            // archive has no comment.
            if (pos == length) {
               // 読み込み EOF レコードの開始位置
               size = 22;
            }
            else {
               // 読み込み END + EOF レコードの開始位置（前回の範囲と 21 バイト重ねる）
               pos += 21;
               // Example: after the first pass pos = length - 22; adding 21 makes this chunk end
               // at length - 1, so a record straddling the boundary is still seen whole.
               size = Math.min(4096, pos - end);
            }
            pos -= size;
            final ByteBuffer buffer = ByteBuffer.allocate((int) size).order(ByteOrder.LITTLE_ENDIAN);
            stream.read(buffer, pos);
            buffer.flip();
            // Tries each start offset from the chunk's end backwards, so the match nearest the
            // stream's end wins.
            for (int p = buffer.limit(); 22 <= p; --p) {
               // END + EOF レコードを探す
               buffer.position(p - 22);
               final EndOfCentralDirectory eocd = new EndOfCentralDirectory(buffer);
               // A candidate counts only if its comment length reaches exactly to the stream's end
               // and the signature matches; the mask reads the 16-bit length as unsigned.
               if ((eocd.commentLength & 0xFFFF) == length - (pos + p) &&
                   eocd.signature == 0x06054b50) {
                  pair = new Pair<Integer, Integer>(eocd.centralDirOffset, eocd.centralDirSize);
                  break search;
               }
            }
         }

      }
      // False when no end record was found; otherwise the result of parsing the directory it
      // points to.
      return pair != null && readCentralDirectory(pair.first, pair.second);
   }

   /**
    * セントラルディレクトリの読み込み
    * @throws IOException
    */
   private boolean readCentralDirectory(final int centralDirOffset, final int centralDirSize) throws IOException {
      // Offset and size are signed ints, so values of 2^31 or more arrive negative and are
      // rejected, as is a directory reaching past the stream's current length.
      if (centralDirOffset < 0 || centralDirSize < 0 ||
          stream.length() < (long) centralDirOffset + centralDirSize) {
         // セントラルディレクトリの範囲がファイル外
         return false;
      }
      final ByteBuffer buffer = ByteBuffer.allocate(centralDirSize).order(ByteOrder.LITTLE_ENDIAN);
      stream.read(buffer, centralDirOffset);
      buffer.flip();
      while (CentralDirectoryHeader.SIZE <= buffer.remaining()) {
         // ディレクトリエントリーを開く
         final CentralDirectoryHeader header;
         // Underflow means a name runs past the buffer, IllegalArgumentException that skipping
         // extra and comment passes the limit, NegativeArraySizeException a name length read as
         // negative; each ends the parse with false.
         try {
            header = new CentralDirectoryHeader(buffer);
         }
         catch (final BufferUnderflowException ex) {
            return false;
         }
         catch (final IllegalArgumentException ex) {
            return false;
         }
         catch (final NegativeArraySizeException ex) {
            return false;
         }
         if (header.signature != 0x02014b50) {
            // 読み込み エラー
            return false;
         }
         // Names ending in "/" are directory records and are not listed.
         if (!header.name.endsWith("/")) {
            // エントリー データの場合
            final Entry entry = new Entry();
            entry.name = header.name;
            entry.encrypted = (header.flags & CentralDirectoryHeader.FLAG_ENCRYPTED) != 0;
            entry.hasDataDescriptor = (header.flags & CentralDirectoryHeader.FLAG_DATA_DESC) != 0;
            entry.compressed = header.compressionMethod != CentralDirectoryHeader.COMP_STORE;
            entry.compressedSize = header.compressedSize;
            entry.uncompressedSize = header.uncompressedSize;
            entry.localHeaderOffset = header.localHeaderOffset;
            // A later record with the same lower-cased name replaces the earlier one, so
            // getItemCount can be below the record count.
            entries.put(entry.name.toLowerCase(), entry);

         }
      }
      completed = true;
      return true;
   }

   /**
    * ローカルディレクトの読み込み
    *
    * @throws IOException
    */
   private Entry readLocalEntry(final long offset) throws IOException {
      final ByteBuffer buffer = ByteBuffer.allocate(LocalFileHeader.SIZE).order(ByteOrder.LITTLE_ENDIAN);
      stream.read(buffer, offset);
      buffer.flip();
      // Too few bytes even for the signature: returning null without setting completed lets a
      // later load retry at the same offset.
      if (buffer.limit() < 4) {
         // 読み込むデータが不足
         return null;
      }
      final LocalFileHeader header = new LocalFileHeader(buffer);
      // Any other signature, such as the central directory that follows the last entry, ends the
      // scan for good.
      if (header.signature != 0x04034b50) {
         // 読み込み エラー またはデータの終了
         completed = true;
         return null;
      }
      // Partial header: like a short name or data below, this returns null without completing, so
      // the scan waits for more stream data.
      if (header.truncated) {
         // ヘッダーのデータが不足
         return null;
      }
      if (header.nameLength < 0 || header.extraLength < 0 || header.compressedSize < 0) {
         // 読み込み エラー
         completed = true;
         return null;
      }
      final long dataOffset = offset + LocalFileHeader.SIZE;
      // Example: a header at offset 0 with a 5-byte name, no extra field and 100 compressed bytes
      // needs at least 30 + 5 + 100 = 135 bytes.
      if (stream.length() < dataOffset + header.nameLength +
          header.extraLength + header.compressedSize) {
         // データが未完成の場合
         return null;
      }
      final ByteBuffer nameBuffer = ByteBuffer.allocate(header.nameLength);
      stream.read(nameBuffer, dataOffset);
      final Entry entry = new Entry();
      // Name bytes are decoded with the platform default charset, as in CentralDirectoryHeader.
      entry.name = new String(nameBuffer.array(), 0, nameBuffer.limit());
      entry.encrypted = (header.flags & LocalFileHeader.FLAG_ENCRYPTED) != 0;
      entry.hasDataDescriptor = (header.flags & LocalFileHeader.FLAG_DATA_DESC) != 0;
      entry.compressed = header.compressionMethod != LocalFileHeader.COMP_STORE;
      entry.compressedSize = header.compressedSize;
      entry.uncompressedSize = header.uncompressedSize;
      entry.localHeaderOffset = offset;
      // The entry's data starts right after the name and extra field.
      entry.dataOffset = dataOffset + header.nameLength + header.extraLength;
      return entry;
   }
   @Override
   public boolean isCompletion() {
      return completed;
   }
   @Override
   public int getItemCount() {
      return entries.size();
   }
   @Override
   public List<String> getItemNames() {
      // Iterating a synchronized map's view requires holding its lock, or a background put could
      // break the iteration.
      synchronized (entries) {
         final List<String> names = new ArrayList<String>(entries.size());
         for (final Entry entry : entries.values()) {
            names.add(entry.name);
         }
         return names;
      }
   }
   @Override
   public boolean containsItem(final String name) {
      return findEntry(name) != null;
   }
   @Override
   public InputStream getItemStream(final String name) {
      final Entry entry = findEntry(name);
      if (entry == null) {
         return null;
      }
      final InputStream input;
      try {
         // Directory entries carry only the local header offset; dataOffset 0 marks one whose
         // local header is unread, and the found offset is cached in the entry.
         if (entry.dataOffset == 0) {
            final Entry newEntry = readLocalEntry(entry.localHeaderOffset);
            if (newEntry == null) {
               return null;
            }
            entry.dataOffset = newEntry.dataOffset;
         }
         input = new RangeInputStream(
               stream, entry.dataOffset, entry.compressedSize);
      }
      catch (final IOException ex) {
         return null;
      }
      // Any method other than stored is inflated fully into memory; stored data streams straight
      // from the range.
      if (entry.compressed) {
         try {
            // 圧縮データを展開する場合
            return inflate(input, entry.uncompressedSize);
         }
         catch (final IOException ex) {
            // 展開に失敗した場合は null を返す
            return null;
         }
      }
      return input;
   }
   /**
    * 圧縮を展開する
    * @throws IOException
    */
   private static InputStream inflate(final InputStream stream, final long length) throws IOException {
      // nowrap=true lets the Inflater read raw deflate data with no zlib header, as ZIP stores it.
      final InflaterInputStream input = new InflaterInputStream(
            stream, new Inflater(true), 64 * 1024);
      if (length < 0) {
         input.close();
         throw new IOException("invalid uncompressed size");
      }
      // Initial capacity is capped at 64 KiB; the buffer grows as needed up to the declared size.
      final ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(length, 64 * 1024));
      final byte[] chunk = new byte[64 * 1024];
      long remaining = length;
      try {
         while (0 < remaining) {
            // Never reads past the declared size; if the data ends early the result is just
            // shorter.
            final int readBytes = input.read(chunk, 0, (int) Math.min(chunk.length, remaining));
            if (readBytes <= 0) {
               break;
            }
            output.write(chunk, 0, readBytes);
            remaining -= readBytes;
         }
      }
      catch (final EOFException ex) {
         // ignore
      }
      finally {
         input.close();
      }
      // Closing the InflaterInputStream above also closed the range stream, so only this
      // memory-backed copy remains.
      return new ByteArrayInputStream(output.toByteArray());
   }

   @Override
   public void setListener(final Listener listener) {
      this.listener = listener;
   }

   @Override
   public void onStreamExtended() {
      // Each growth starts a new task; tasks queue on the reader's monitor, and one run after
      // completion does nothing.
      startLoading();
   }

   final class LoadTask extends AsyncTask<Object, Integer, Object> {
      @Override
      protected void onProgressUpdate(final Integer... values) {
         // Runs on the UI thread and passes the total item count after the load, not the number
         // just added.
         final int count = values[0];
         if (listener != null) {
            listener.onAddItem(count);
         }
      }

      @Override
      protected Object doInBackground(final Object... params) {
         synchronized (ZipContentReader.this) {
            // Taken before loading so progress is published only if this run added entries.
            final int saveCount = getItemCount();
            try {
               if (stream != null && !completed) {
                  if (useCentralDirectory) {
                     // セントラルディレクトリから読み込む
                     findCentralDirectory();
                  }
                  else {
                     Map<String, Entry> map = null;
                     // Reads headers from scanOffset until one is incomplete, has a data
                     // descriptor, or ends the scan.
                     while (!completed) {
                        final Entry entry = readLocalEntry(scanOffset);
                        if (entry == null) {
                           break;
                        }
                        // scanOffset stays at this entry, and the next run reads the central
                        // directory instead.
                        if (entry.hasDataDescriptor) {
                           useCentralDirectory = true;
                           break;
                        }
                        // Example: data starting at 45 with 100 compressed bytes puts the next
                        // header at 145.
                        scanOffset = entry.dataOffset + entry.compressedSize;
                        if (!entry.name.endsWith("/")) {
                           if (map == null) {
                              map = new HashMap<String, Entry>();
                           }
                           map.put(entry.name.toLowerCase(), entry);
                        }
                     }
                     // Entries from one run are gathered locally and added in one call, so readers
                     // see them appear together.
                     if (map != null) {
                        entries.putAll(map);
                     }
                  }
               }
            }
            catch (final IOException ex) {
               return null;
            }
            catch (final OutOfMemoryError ex) {
               return null;
            }
            final int loadedCount = getItemCount();
            if (saveCount < loadedCount) {
               publishProgress(loadedCount);
            }
         }
         return null;
      }
   }

   /**
    * ZIP ローカルエントリデータ
    */
   protected static final class Entry {
      /** データ名 */
      String name;
      boolean encrypted;
      boolean hasDataDescriptor;
      boolean compressed;
      int compressedSize;
      int uncompressedSize;
      /** ローカルヘッダーのオフセット */
      long localHeaderOffset;
      /**
       * Zero until known: set by a scan or by the first getItemStream call for this entry.
       */
      long dataOffset;
   }

   /**
    * エンドレコードヘッダー
    */
   static final class EndOfCentralDirectory {
      int signature;
      short diskNumber;
      /** セントラルディレクトリレコードのディスク */
      short centralDirDisk;
      short entriesOnDisk;
      /** 総レコード数 */
      short totalEntries;
      /**  セントラルディレクトリの大きさ(byte) */
      int centralDirSize;
      /**  セントラルディレクトリの先頭からのオフセット(byte) */
      int centralDirOffset;
      /**
       * Read as a signed short; callers mask it with 0xFFFF to get the unsigned length.
       */
      short commentLength;

      /**
       * Reads the fields in record order from the buffer's current position, advancing it 22
       * bytes; byte order comes from the caller's buffer.
       */
      EndOfCentralDirectory(final ByteBuffer buffer) {
         signature = buffer.getInt();
         diskNumber = buffer.getShort();
         centralDirDisk = buffer.getShort();
         entriesOnDisk = buffer.getShort();
         totalEntries = buffer.getShort();
         centralDirSize = buffer.getInt();
         centralDirOffset = buffer.getInt();
         commentLength = buffer.getShort();
      }
   }

   /**
    * セントラル ディレクトリエントリヘッダー
    */
   static final class CentralDirectoryHeader {
      static final int FLAG_ENCRYPTED = 1;
      static final int FLAG_DATA_DESC = 8;

      static final int COMP_STORE = 0;
      /** ヘッダーサイズ */
      static final int SIZE = 46;

      int signature; // 0x02014b50
      short versionMadeBy;
      short versionNeeded;
      short flags;
      short compressionMethod;
      short modTime;
      short modDate;
      int crc;
      int compressedSize;
      int uncompressedSize;
      short nameLength;
      short extraLength;
      short commentLength;
      short diskStart;
      short internalAttributes;
      int externalAttributes;
      /** ローカルヘッダーの先頭からのオフセット(byte) */
      int localHeaderOffset;
      String name; // (variable size)

      CentralDirectoryHeader(final ByteBuffer buffer) {
         signature = buffer.getInt();
         versionMadeBy = buffer.getShort();
         versionNeeded = buffer.getShort();
         flags = buffer.getShort();
         compressionMethod = buffer.getShort();
         modTime = buffer.getShort();
         modDate = buffer.getShort();
         crc = buffer.getInt();
         compressedSize = buffer.getInt();
         uncompressedSize = buffer.getInt();
         nameLength = buffer.getShort();
         extraLength = buffer.getShort();
         commentLength = buffer.getShort();
         diskStart = buffer.getShort();
         internalAttributes = buffer.getShort();
         externalAttributes = buffer.getInt();
         localHeaderOffset = buffer.getInt();
         final byte[] bytes = new byte[nameLength];
         buffer.get(bytes);
         name = new String(bytes);
         // Skips extra field and comment so the buffer rests at the next header; a position past
         // the limit throws IllegalArgumentException.
         buffer.position(buffer.position() + extraLength + commentLength);
      }
   }

   /**
    * ローカル ヘッダー
    */
   static final class LocalFileHeader {
      static final int FLAG_ENCRYPTED = 1;
      static final int FLAG_DATA_DESC = 8;

      static final int COMP_STORE = 0;

      /** ヘッダーサイズ */
      static final int SIZE = 30;

      int signature; // 0x04034b50
      short versionNeeded;
      short flags;
      short compressionMethod;
      short modTime;
      short modDate;
      int crc;
      int compressedSize;
      int uncompressedSize;
      short nameLength;
      short extraLength;
      /**
       * Set when the buffer ends before all fields are read, leaving the remaining fields zero.
       */
      boolean truncated;

      LocalFileHeader(final ByteBuffer buffer) {
         try {
            signature = buffer.getInt();
            versionNeeded = buffer.getShort();
            flags = buffer.getShort();
            compressionMethod = buffer.getShort();
            modTime = buffer.getShort();
            modDate = buffer.getShort();
            crc = buffer.getInt();
            compressedSize = buffer.getInt();
            uncompressedSize = buffer.getInt();
            nameLength = buffer.getShort();
            extraLength = buffer.getShort();
         }
         catch (final BufferUnderflowException ex) {
            truncated = true;
         }
      }
   }
}
