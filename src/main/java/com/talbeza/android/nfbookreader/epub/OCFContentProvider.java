/*
 * Serves entries of registered OCF containers through a content provider. createURIConverter puts
 * a container into a static map under a new numeric id. The returned converter builds content URIs
 * whose first path segment is that id, and turns them back into container-relative URIs. openFile
 * splits a URI path back into the id and the entry path, copies the entry into a temporary cache
 * file, and returns a read-only descriptor. Every map access locks on the map itself. The
 * remaining provider operations return null or 0.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.talbeza.android.nfbookreader.StaticConfig;
import com.talbeza.util.epub.OCFContainer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * OCFコンテナのエントリを content://{authority}/{コンテナID}/{パス} で提供するContentProvider。
 * レンダラ(WebView, PDF)はこのURIでチャプターとリソースを読み込む。
 */
public final class OCFContentProvider extends ContentProvider {
    /**
     * Static, so containers registered from anywhere in the process are visible to the provider
     * instance that the system creates.
     */
    private static final Map<String, OCFContainer> containers = new HashMap<String, OCFContainer>();
    /**
     * Read and incremented only while holding the lock on containers, so every id is new. Removing
     * a container does not free its id for reuse.
     */
    private static int lastId = 0;

    /** コンテナを登録し、そのエントリのURIを変換するコンバータを返す。 */
    public static URIConverter createURIConverter(OCFContainer container) {
        synchronized (containers) {
            // Because of the pre-increment, the first container gets the id "1".
            String identifier = String.valueOf(++lastId);
            containers.put(identifier, container);
            return new URIConverter(identifier);
        }
    }

    /** コンバータに対応するコンテナ。なければnull。 */
    public static OCFContainer findContainer(URIConverter converter) {
        synchronized (containers) {
            return containers.get(converter.identifier);
        }
    }

    /** 本を閉じたときにコンテナの登録を外す。 */
    public static void removeContainer(URIConverter converter) {
        synchronized (containers) {
            containers.remove(converter.identifier);
        }
    }

    /** コンテナ内の相対パスと content:// URI を相互に変換する。 */
    public static final class URIConverter {
        final String identifier;
        private final URI base;

        public URIConverter(String identifier) {
            this.identifier = identifier;
            this.base = URI.create("content://" + StaticConfig.contentProviderAuthority + "/" + identifier + "/");
        }

        /** コンテナルートからの相対URIを content:// URI にする。 */
        public URI resolve(URI relative) {
            return base.resolve(relative);
        }

        /** content:// URI をコンテナルートからの相対URIにする。このコンテナのものでなければnull。 */
        public URI relativize(URI absolute) {
            URI relative = base.relativize(absolute);
            // URI.relativize returns its argument unchanged when it is not under the base, so an
            // absolute result means the URI belongs to another container or to no container.
            return relative.isAbsolute() ? null : relative;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** エントリをキャッシュのファイルに書き出して読み取り専用で開く。 */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is never read; the returned descriptor is always read-only.
        String path = uri.getPath();
        // For the path "/1/OEBPS/ch1.xhtml", the search starts at index 1 to skip the leading
        // slash and finds the slash at index 2, so the id is "1" and the entry is
        // "OEBPS/ch1.xhtml". A path with no second slash finds no container and fails.
        int slash = path.indexOf('/', 1);
        OCFContainer container;
        synchronized (containers) {
            container = slash < 0 ? null : containers.get(path.substring(1, slash));
        }
        if (container == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // openEntry is called outside the lock, so a container removed in the meantime is still
        // read through the local reference.
        try (InputStream in = container.openEntry(path.substring(slash + 1))) {
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = File.createTempFile("ocf", null, getContext().getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The whole entry is copied before opening, so the reader gets a plain file descriptor
            // rather than a stream into the container.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // Deleting the file only unlinks it: the open descriptor stays readable, and the space
            // is freed when the reader closes it.
            file.delete();
            return descriptor;
        } catch (IOException e) {
            // Every I/O failure is reported as FileNotFoundException, the only checked exception
            // openFile declares.
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
