/*
 * Performs an HTTP GET for one URL through an injected client, either returning the body as a
 * stream or copying it into a file with cancellation and length checks. The client must be set
 * with setHttpClient first: openStream and downloadToFile check for it, and every release of
 * resources clears it, so a second request needs the client set again. An optional host resolver
 * rewrites the URL to a resolved IP address and carries the name in a Host header, and up to three
 * redirects are followed by hand, copying the request headers. openStream keeps its response in a
 * field for getContentLength and close, whereas downloadToFile keeps its response local.
 */
package jp.quatenex.toybox.download2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;

import jp.quatenex.toybox.LogFactory;
import jp.quatenex.toybox.cancel.CancelException;
import jp.quatenex.toybox.cancel.CancelableBase;
import jp.quatenex.toybox.system.LogLevel2;
import jp.quatenex.toybox.system.Logger2;
import jp.quatenex.toybox.system.SingleThreadExecutor;
import jp.quatenex.toybox.util.http.BadStatusException;
import jp.quatenex.toybox.util.http.HostResolver;
import jp.quatenex.toybox.util.http.HttpUtil;
import jp.quatenex.toybox.util.http.ResponseReleaseTask;
import jp.quatenex.toybox.util.http.ResponseWrapper;
import jp.quatenex.toybox.util.http.ToyboxHttpClient;
import jp.quatenex.toybox.util.io.IoUtil;
import jp.quatenex.toybox.util.text.Numbers;
import jp.quatenex.toybox.common.text.StringBuilderPool;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 *
 * @param <P> download parameter object
 */
public class FileDownloader2<P> extends CancelableBase implements Downloader<P> {

    protected final Logger2 logger = LogFactory.getLogger();

    private boolean aborted = false;

    protected final String url;
    protected final boolean resumable;
    protected final P key;
    /**
     * Only openStream stores a response here; close clears it again.
     */
    protected HttpResponse response;
    /**
     * Volatile because close and releaseResources clear it, possibly while another thread sets it.
     */
    protected volatile ToyboxHttpClient httpClient;
    /**
     * Null, or a resolver that HostResolver.isUsable accepted; resolveUrl does nothing when it is
     * null.
     */
    protected HostResolver dnsResolver;
    /**
     * Its getState value, when positive, is the number of bytes gathered before the progress
     * counter is bumped; it is not the read buffer size.
     */
    protected final jp.quatenex.toybox.download.CacheState bufferSizer;

    private FileDownloader2(String url, P key, jp.quatenex.toybox.download.CacheState bufferSizer, byte dummy) {
        this.url = url;
        this.key = key;
        this.bufferSizer = bufferSizer;
        this.resumable = false;
    }

    public FileDownloader2(String url, P key, jp.quatenex.toybox.download.CacheState bufferSizer) {
        this(url, key, bufferSizer, (byte) 0);
    }

    @Override
    public final void close(InputStream downloadStream) {
        // When the downloader was cancelled, the stream and response are closed on
        // SingleThreadExecutor instead of this thread; in both cases the client reference is
        // dropped.
        releaseResources(downloadStream, response);
        this.response = null;
        this.httpClient = null;
    }

    @Override
    public final InputStream openStream() throws CancelException, IOException {
        // Throws IllegalStateException if setHttpClient wasn't called, or if an earlier request
        // already released the client.
        checkInitialized();

        try {
            checkCanceled();

            if (logger.isLoggable(LogLevel2.VERBOSE)) {
                logger.verboseFormat(
                        "{0} Stream download starts.\n"
                        + " > url={1}"
                        , "[FileDownloader]", url
                );
            }

            // No file is passed, so the request never carries a Range header; the response is kept
            // in the field so getContentLength and close can use it.
            this.response = executeRequest(createRequest(null), null);

            // リクエスト中にcancelされた場合はResponseを用いて初期化処理をするのはやめる
            checkCanceled();

            // The caller owns this stream and must hand it back through close, which releases it
            // together with the stored response.
            return response.getEntity().getContent();

        } catch (CancelException e) {
            // On cancel or failure, close(null) releases the response and clears the client before
            // the exception is rethrown.
            close(null);
            throw e;
        } catch (IOException e) {
            close(null);
            throw e;
        }
    }

    @Override
    public final void downloadToFile(final File file) throws CancelException, IOException {
        checkInitialized();
        // Taken before the request because releaseResources nulls the field, while the
        // SocketException handling below still needs this client to reset its connections.
        final ToyboxHttpClient currentClient = this.httpClient;

        // This local variable shadows the field, so getContentLength and close never see this
        // response. It is released in the outer finally.
        HttpResponse response = null;
        try {
            checkCanceled();

            // A Range header is added only when resumable is set and the file already has bytes.
            HttpUriRequest request = createRequest(file);

            if (logger.isLoggable(LogLevel2.VERBOSE)) {
                StringBuilder sb = StringBuilderPool.getInstance().obtain();
                sb.append("[FileDownloader] File download starts.\n");
                sb.append(" > url=").append(url);
                sb.append("\n > file=").append(file.getAbsolutePath());
                sb.append("\n > headers={");
                for (Header header : request.getAllHeaders()) {
                    sb.append("\n   ");
                    sb.append(header.getName()).append(':').append(header.getValue());
                }
                sb.append("\n}");
                logger.verbose(sb.toString());
                StringBuilderPool.getInstance().recycle(sb);
            }

            response = executeRequest(request, file);

            // リクエスト中にcancelされた場合はResponseを用いて初期化処理をするのはやめる
            checkCanceled();

            // Progress is tracked only when a bufferSizer was given; otherwise progress stays null
            // and every use of it below is guarded by the same check.
            DownloadProgress progress;
            if (bufferSizer != null) {
                progress = new DownloadProgress();
            } else {
                progress = null;
            }

            InputStream is = null;
            OutputStream out = null;
            try {
                is = response.getEntity().getContent();
                out = null;

                // 一部分だけダウンロードする場合のボディ
                boolean addContentRange = false;
                // Resuming needs a non-empty existing file and a Content-Range header; without the
                // header the file is overwritten from the start.
                if (resumable && file.isFile()) {
                    long fileBytes = file.length();
                    if (0 < fileBytes) {

                        Header rangeHeader = response.getFirstHeader("Content-Range");
                        if (rangeHeader != null) {
                            if (logger.isLoggable(LogLevel2.VERBOSE)) {
                                logger.verboseFormat(
                                        "{0} openFileOutputStream()\n"
                                        + " > fileBytes = {1}\n"
                                        + " > Content-Range = {2}"
                                        , "[FileDownloader]", fileBytes, rangeHeader.getValue()
                                );
                            }
                            String range = rangeHeader.getValue().trim();

                            // The range must begin at the current file size: with a 1000-byte
                            // file, "bytes 1000-1999/2000" matches and the body is appended, while
                            // "bytes 0-1999/2000" deletes the file and throws.
                            boolean sameRange = range.startsWith("bytes") && range.substring(5).trim().startsWith(String.valueOf(fileBytes));
                            if (sameRange) {
                                addContentRange = true;
                            } else {
                                file.delete();
                                throw new IOException("not same range : file bytes=" + fileBytes + ", Content-Range=" + range);
                            }
                        }
                    }
                }
                // Opening without append truncates the file to zero bytes, so file.length() below
                // counts only the resumed prefix when appending.
                out = new FileOutputStream(file, addContentRange);

                long contentLength = response.getEntity().getContentLength();
                long totalLength;
                // totalLength is the expected final size: appending 1000 body bytes to a 1000-byte
                // file gives 2000; without append the file is now empty, so it equals
                // contentLength; an unknown length of -1 stays -1.
                if (0 <= contentLength && file.isFile()) {
                    totalLength = contentLength + file.length();
                } else {
                    totalLength = contentLength;
                }
                if (bufferSizer != null) {
                    progress.downloadedLength = file.isFile() ? file.length() : 0;
                    progress.totalLength = totalLength;
                }

                if (logger.isLoggable(LogLevel2.VERBOSE)) {
                    logger.verboseFormat(
                            "{0} File downloading.\n"
                            + " > url={1}\n"
                            + " > content length={2}"
                            , "[FileDownloader]", url, contentLength
                    );
                }

                // Falls back to 8192 bytes between progress updates when bufferSizer is null or
                // reports zero or less.
                int bufferSize = (bufferSizer != null && bufferSizer.getState() > 0) ? bufferSizer.getState() : 8192;
                int downloadLength = 0;
                boolean needCheck = false;
                final int BUFFER_SIZE = 8192;
                int bufferCount = 0;
                byte[] buffer = new byte[BUFFER_SIZE];
                for (;;) {
                    // バッファサイズに満たなくても読み込みをストップしない。
                    int readCount = is.read(buffer, bufferCount, BUFFER_SIZE - bufferCount);
                    if (readCount == -1) {
                        break;
                    }
                    if (aborted) {
                        cancel();
                    }
                    // A read of zero bytes changes nothing but still reaches the cancel check
                    // below.
                    if (readCount > 0) {
                        bufferCount += readCount;
                        // バッファがまるまるダウンロードできたら書き込み
                        if (bufferCount == BUFFER_SIZE) {
                            out.write(buffer);
                            bufferCount = 0;
                        }
                        // ダウンロード量を累積
                        if (bufferSizer != null) {
                            // Progress moves in steps: with a threshold of 8192, reads of 3000,
                            // 3000 and 3000 add 9000 at the third read; a remainder below the
                            // threshold at the end is never added.
                            downloadLength += readCount;
                            if (bufferSize <= downloadLength) {
                                progress.downloadedLength += downloadLength;
                                downloadLength = 0;
                            }
                        }
                    }
                    // canceled is checked after every read; breaking here still writes and flushes
                    // the buffered bytes below.
                    if (canceled) {
                        needCheck = true;
                        break;
                    }
                }
                // Writes the tail that never filled a whole buffer, such as the last 1808 bytes of
                // a 10000-byte body.
                if (bufferCount > 0) {
                    out.write(buffer, 0, bufferCount);
                }
                out.flush();

                // キャンセルされたときの後処理
                if (needCheck && (contentLength < 0 || file.length() < totalLength)) {
                    throwIfCanceled();
                }
                // ファイルサイズをチェック
                if (0 <= contentLength) {
                    long fileSize = file.length();
                    if (totalLength != fileSize) {
                        file.delete();
                        throw new IOException("downloaded file is corrupted. e=" + totalLength + ", a=" + fileSize);
                    }
                }
                // ダウンロード完了時にダウンロード量サイズが未設定だったらダウンロード量で設定し直す。
                if (bufferSizer != null && contentLength < 0) {
                    progress.totalLength = progress.downloadedLength;
                }

                if (logger.isLoggable(LogLevel2.VERBOSE)) {
                    logger.verboseFormat(
                            "{0} File download is completed.\n"
                            + " > url={1}\n"
                            + " > file={2}"
                            , "[FileDownloader]", url, file.getAbsolutePath()
                    );
                }
            } finally {
                // Runs on success and failure alike; releasing also clears the client field, so
                // this instance needs setHttpClient again before another request.
                releaseResources(is, null);
                IoUtil.closeQuietly(out);
            }
        } catch (IOException e) {
            if (logger.isLoggable(LogLevel2.VERBOSE)) {
                logger.verboseFormatWithThrowable(e, "{0} file download is failed.\n"
                        + " > url={1}\n"
                        + " > file={2}"
                        , "[FileDownloader]", url, file.getAbsolutePath()
                );
            }
            // Any socket error resets the captured client's pooled connections; only messages
            // containing "Connection reset" or "Broken pipe" are rewrapped as
            // SocketResetException, and other socket errors are rethrown unchanged.
            if (e instanceof SocketException) {
                ToyboxHttpClient httpClient = currentClient;
                if (httpClient != null) {
                    httpClient.resetConnections();
                }
                String message = e.getMessage();
                if (message != null && (message.indexOf("Connection reset") >= 0 || message.indexOf("Broken pipe") >= 0)) {
                    throw new SocketResetException(e);
                }
            }
            throw e;
        } finally {
            // Releases the local response, on the executor thread if the download was cancelled.
            releaseResources(null, response);
        }
    }

    @Override
    public final long getContentLength() {
        // Returns -1 before openStream, after close, and whenever only downloadToFile was used,
        // since that method never stores its response in the field.
        return response != null ? response.getEntity().getContentLength() : -1;
    }

    private void checkInitialized() throws IllegalStateException {
        if (httpClient == null) {
            throw new IllegalStateException("HttpClient isn't initialized.");
        }
    }

    /**
     * Either argument may be null; the cancelled path hands both to a ResponseReleaseTask as they
     * are.
     */
    private void releaseResources(InputStream downloadStream, HttpResponse response) {
        if (canceled) {
            // キャンセル時は別スレッドで解放する
            SingleThreadExecutor.execute(new ResponseReleaseTask(downloadStream, response));

        } else {
            IoUtil.closeQuietly(downloadStream);
            HttpUtil.release(response);
        }
        // Clearing the client here is what makes checkInitialized fail on any later request until
        // setHttpClient is called again.
        this.httpClient = null;
    }

    private HttpUriRequest createRequest(File file) throws IOException {
        // The local url shadows the field and holds the possibly IP-rewritten URL; host is the
        // original name when a rewrite happened, else null.
        String[] resolved = resolveUrl(url);
        String url = resolved[0];
        String host = resolved[1];

        HttpUriRequest request = new HttpGet(url);
        if (host != null) {
            request.setHeader("Host", host);
        }

        if (resumable && file != null && file.isFile()) {
            long fileBytes = file.length();
            if (0 < fileBytes) {
                // The range asks for everything after the bytes already on disk: a 1000-byte file
                // gives "bytes=1000-".
                String range = "bytes=" + fileBytes + "-";
                request.addHeader("Range", range);

                if (logger.isLoggable(LogLevel2.VERBOSE)) {
                    logger.verboseWithStack("[FileDownloader] makeRequest() : Range = " + range);
                }
            }
        }
        return request;
    }

    private HttpResponse executeRequest(HttpUriRequest request, File file) throws IOException {
        HttpResponse response = null;
        try {
            int redirectCount = 0;
            // Relative Location values are resolved against the last unrewritten URL, so a
            // redirect keeps the host name rather than the resolved IP.
            String currentUrl = url;
            int status;
            while (true) {
                if (logger.isLoggable(LogLevel2.VERBOSE)) {
                    logger.verboseFormat("{0} request() : {1}", "[FileDownloader]", request.getURI());
                }

                // Uses the client field directly; callers reach this only after checkInitialized.
                response = this.httpClient.execute(request);
                status = response.getStatusLine().getStatusCode();
                switch (status) {
                    case HttpStatus.SC_MULTIPLE_CHOICES:
                    case HttpStatus.SC_MOVED_PERMANENTLY:
                    case HttpStatus.SC_MOVED_TEMPORARILY:
                    case HttpStatus.SC_SEE_OTHER:
                    case HttpStatus.SC_TEMPORARY_REDIRECT:
                        // Three redirects are followed: the fourth redirect status gives
                        // redirectCount 4, leaves the loop with that status and ends in
                        // BadStatusException, as does a redirect with no usable Location.
                        redirectCount++;
                        if (redirectCount < 4) {
                            Header locationHeader = response.getFirstHeader("Location");
                            String location = (locationHeader != null) ? locationHeader.getValue() : null;
                            if (location != null && location.length() > 0) {
                                location = new URL(new URL(currentUrl), location).toString();
                                currentUrl = location;
                                String[] resolved = resolveUrl(location);
                                String domain = resolved[0];
                                String host = resolved[1];

                                HttpGet redirectRequest = new HttpGet(domain);

                                // All headers except Host are copied, so a Range header survives
                                // the redirect; a new Host is set only if the new location was
                                // rewritten to an IP.
                                Header[] headers = request.getAllHeaders();
                                if (headers != null) {
                                    for (Header header : headers) {
                                        if (!"Host".equals(header.getName())) {
                                            redirectRequest.setHeader(header);
                                        }
                                    }
                                }
                                if (host != null) {
                                    redirectRequest.setHeader("Host", host);
                                }

                                // The previous response is released before the next request so its
                                // connection isn't held during the redirect chain.
                                HttpUtil.release(response);
                                request = redirectRequest;

                                continue;
                            }
                        }
                        break;
                }
                break;
            }

            // Only 200 and 206 succeed; any other final status, including an unfollowed redirect,
            // becomes BadStatusException.
            if ((status == HttpStatus.SC_OK) || (status == HttpStatus.SC_PARTIAL_CONTENT)) {
                response.getAllHeaders();
                return ResponseWrapper.wrap(response);
            }
            throw new BadStatusException(status);

        } catch (BadStatusException e) {
            // A 4xx answer for a file download deletes the file, so a partial file isn't resumed
            // against a resource the server refuses; other statuses leave it in place.
            if (file != null && 400 <= e.statusCode && e.statusCode < 500) {
                file.delete();
            }
            HttpUtil.release(response);
            throw e;
        } catch (IOException e) {
            // The last response is released on every failure path before the exception leaves.
            HttpUtil.release(response);
            throw e;
        }
    }

    /**
     * [0]:url, [1]:host
     */
    private String[] resolveUrl(String url) throws IOException {
        // Without a resolver the URL comes back unchanged with a null host, and
        // HostResolver.setResolvedHost is not called.
        String host = null;
        HostResolver dnsResolver = this.dnsResolver;
        if (dnsResolver != null) {

            final String https = "https://";
            final String http = "http://";

            // The scheme prefix is assumed to open the URL, since the next check reads the
            // character right after it.
            String scheme = HttpUtil.isHttps(url) ? https : http;
            if (url.charAt(scheme.length()) != '[') { // URLs with an IPv6 literal host are not resolved.

                String authority;
                int authorityEnd;
                {
                    int pathPos = url.indexOf('/', scheme.length());
                    if (pathPos < 0) {
                        pathPos = url.length();
                    }
                    authority = url.substring(scheme.length(), pathPos);
                    authorityEnd = pathPos;
                }
                int port = -1;
                {
                    // Splits at the first colon: "example.com:8080" leaves authority "example.com"
                    // and port 8080; without a colon the port stays -1 and is left out of the
                    // rebuilt URL.
                    int portPos = authority.indexOf(':');
                    if (portPos >= 0) {
                        port = Numbers.parseInt(authority.substring(portPos + 1));
                        authority = authority.substring(0, portPos);
                    }
                }
                // Literal IP addresses are left as they are and clear the recorded resolved host.
                if (!HttpUtil.isIpAddress(authority)) {
                    String domain;
                    boolean ipv6;
                    {
                        InetAddress ipAddress = this.dnsResolver.resolve(authority);
                        domain = (ipAddress != null) ? ipAddress.getHostAddress() : null;
                        // An IPv6 result needs brackets in the URL unless its text already starts
                        // with one.
                        ipv6 = (ipAddress instanceof Inet6Address && domain.charAt(0) != '[');
                    }
                    if (domain != null && domain.length() > 0) {
                        StringBuilder sb = StringBuilderPool.getInstance().obtain();
                        sb.append(scheme);
                        sb.append(ipv6 ? "[" : "");
                        sb.append(domain);
                        sb.append(ipv6 ? "]" : "");
                        sb.append(port >= 0 ? ":" : "");
                        sb.append(port >= 0 ? String.valueOf(port) : "");
                        sb.append(url.substring(authorityEnd));
                        url = sb.toString();
                        StringBuilderPool.getInstance().recycle(sb);

                        HostResolver.setResolvedHost(authority);
                        host = authority;
                    } else {
                        // A failed or empty resolution keeps the original URL and records no
                        // resolved host.
                        HostResolver.setResolvedHost(null);
                    }
                } else {
                    HostResolver.setResolvedHost(null);
                }
            } else {
                HostResolver.setResolvedHost(null);
            }
        }
        return new String[] {url, host};
    }

    public final void setDnsResolver(HostResolver dnsResolver) {
        // A resolver that HostResolver.isUsable rejects is stored as null, which turns URL
        // rewriting off.
        this.dnsResolver = !HostResolver.isUsable(dnsResolver) ? null : dnsResolver;
    }

    public final void setHttpClient(ToyboxHttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
