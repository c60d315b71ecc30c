/*
 * Caches downloaded viewer images and event assets as files under ReqType.imageCacheDir and
 * ReqType.eventCacheDir, at paths built from a key, width, height and, for events, an index. As
 * the IRequestListener for ImageRequest and ImageEventRequest, handleResponse reads the response
 * stream, keeps the bytes on the request and writes them to the path for that request's kind and
 * event type. The get*Path lookups return a path only when its file exists, and decodeBitmap loads
 * one. onRequestStarted and onRequestError post the request's IImageListener callbacks to
 * LineManga's main handler, and getInstance lazily creates one shared instance.
 */
package jp.quatenex.linemanga.android.viewer.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.viewer.net.ImageEventRequest;
import jp.quatenex.linemanga.android.viewer.net.ImageRequest;
import jp.quatenex.linemanga.android.viewer.net.ReqType;
import jp.quatenex.linemanga.android.viewer.net.Request;
import jp.quatenex.linemanga.android.viewer.ui.event.EventPlayer$EventType;
import jp.quatenex.linemanga.android.viewer.util.DebugMsg;
import jp.quatenex.linemanga.android.viewer.util.Utility;

public class LineMangaImage extends Item implements IRequestListener {
    private static LineMangaImage instance;
    public  String bookId;
    public  String cacheKey;
    public  String episodeId;
    public String imageName;
    public LineMangaImage()
    {
    }

    /**
     * Returns null for a null path or a failed decode. An OutOfMemoryError is caught here and
     * logged with memory usage, then becomes a null result instead of being rethrown.
     */
    public static Bitmap decodeBitmap(String path, BitmapFactory.Options option) {
        Bitmap bitmap = null;
        if (path != null)
            try
            {
                bitmap = BitmapFactory.decodeFile(path, option);
            }
            catch (OutOfMemoryError err)
            {
                err.printStackTrace();
                DebugMsg.logMemoryUsage();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        return bitmap;
    }

    /**
     * Returns the path only when a file is already there, else null, so a non-null result means
     * the image is cached. Example: key "abc" at 800 by 1200 gives ReqType.imageCacheDir followed
     * by "abc/800/1200".
     */
    public static String getImagePath(String key, int w, int h)
    {
        String p = null;
        if (key != null)
        {
            String path = buildImagePath(key, w, h);
            File file = new File(path);
            if (file.exists())
                p = path;
        }
        return p;
    }

    /**
     * Applies the same existence check as getImagePath to the layout from buildAnimationPath; a
     * null type gives null.
     */
    public static String getAnimationPath(String type, int w, int h, int i) {

        String p = null;
        if (type != null)
        {
            String path = buildAnimationPath(type, w, h, i);
            File file = new File(path);
            if (file.exists())
                p = path;
        }
        return p;
    }

    public static LineMangaImage getInstance() {
        if (instance == null) {
            instance = new LineMangaImage();
        }
        return instance;
    }

    // Write failures are only logged and the partly written file is deleted; the result stays true
    private static boolean writeFile(String path, byte[] data) {
        File file = new File(path);
        FileOutputStream fs = null;
        boolean ok = true;
        try {
            // Missing parent directories are created first. If that fails, opening the stream
            // throws FileNotFoundException, which sets ok to false.
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            fs = new FileOutputStream(file);
            fs.write(data);
        } catch (FileNotFoundException e) {
            new StringBuilder("FileNotFoundException: ").append(e.getLocalizedMessage());
            DebugMsg.noOpTwo();
            ok = false;
        } catch (IOException e) {
            new StringBuilder("IOException: ").append(e.getLocalizedMessage());
            DebugMsg.noOpTwo();
            ok = false;
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    new StringBuilder("FileOutputStream close failed : ").append(e.getLocalizedMessage());
                    DebugMsg.noOpTwo();
                }
            }
            // Deleting after a failed open or write keeps a partial file from being found later by
            // the exists() checks in the get*Path methods. A failed close alone leaves ok true and
            // keeps the file.
            if (!ok) {
                file.delete();
            }
        }
        return true;
    }

    /**
     * The key is appended straight after ReqType.imageCacheDir with no separator added, and width
     * and height become two more directory levels. handleResponse writes to this path and
     * getImagePath looks for it.
     */
    public static String buildImagePath(String key, int w, int h)
    {
        StringBuilder build = new StringBuilder(ReqType.imageCacheDir);
        build.append(key);
        build.append("/");
        build.append(w);
        build.append("/");
        build.append(h);
        return build.toString();
    }

    /**
     * Returns the sound effect path only when its file exists, else null, using the layout from
     * buildSoundEffectPath.
     */
    public static String getSoundEffectPath(String paramString, int width, int height, int index) {
        String path = null;
        if (paramString != null)
        {
            String p = buildSoundEffectPath(paramString, width, height, index);
            File f = new File(p);
            if (f.exists())
                path = p;
        }
        return path;
    }

    /**
     * Deletes both cache trees, so every get*Path lookup returns null until the files are
     * downloaded again.
     */
    public static void clearCache() {
        Utility.deleteRecursively(ReqType.imageCacheDir);
        Utility.deleteRecursively(ReqType.eventCacheDir);
    }


    /**
     * Example: key "k" at 720 by 1280 with index 3 gives ReqType.eventCacheDir followed by
     * "k/720/1280/animation/3". buildSoundEffectPath differs only in its "soundeffect" segment.
     */
    private static String buildAnimationPath(String paramString, int paramInt1, int paramInt2, int paramInt3)
    {
        StringBuilder localStringBuilder = new StringBuilder(ReqType.eventCacheDir);
        localStringBuilder.append(paramString).append("/").append(paramInt1).append("/").append(String.valueOf(paramInt2)).append("/animation/").append(paramInt3);
        return localStringBuilder.toString();
    }

    private static String buildSoundEffectPath(String paramString, int paramInt1, int paramInt2, int paramInt3)
    {
        StringBuilder localStringBuilder = new StringBuilder(ReqType.eventCacheDir);
        localStringBuilder.append(paramString).append("/").append(paramInt1).append("/").append(String.valueOf(paramInt2)).append("/soundeffect/").append(paramInt3);
        return localStringBuilder.toString();
    }

    @Override
    public final void onRequestError(final Request request) {
        // Requests whose getStatus() is 2 get no error callback.
        if (request.getStatus() != 2)
        {
            Handler h = LineManga.getMainHandler();
            // Nothing is reported when there is no main handler, no listener, or a request that is
            // neither ImageRequest nor ImageEventRequest. Posting runs the listener on the
            // handler's thread, not the caller's.
            if (h != null)
                if ((request instanceof ImageRequest)) {
                    final IImageListener listener = ((ImageRequest)request).imageListener;
                    if (listener != null)
                        h.post(new Runnable()
                        {
                            public void run()
                            {
                                listener.onImageError(request);
                            }
                        });
                } else if ((request instanceof ImageEventRequest)) {
                    final IImageListener listener2 = ((ImageEventRequest)request).imageListener;
                    if (listener2 != null)
                        h.post(new Runnable()
                        {
                            public void run()
                            {
                                listener2.onImageError(request);
                            }
                        });
                }
        }

    }

    @Override
    public final boolean handleResponse(InputStream stream, Request request) {
        boolean isSuccess = false;
        if (request == null)
        {
            DebugMsg.noOpFive();
        }
        else
        {
            byte[] stringBuilder= null;
            try
            {
                // If readFully throws, close is skipped and the bytes stay null, so the method
                // returns false.
                stringBuilder = Utility.readFully(stream);
                stream.close();
            }
            catch (IOException e)
            {
                new StringBuilder("handleToonListThumbnail() : ").append(e.getLocalizedMessage());
                DebugMsg.noOpTwo();
            }
            if ((stringBuilder == null) || (stringBuilder.length == 0))
                DebugMsg.noOpTwo();
            else {
                String p = "";
                if ((request instanceof ImageRequest))
                {
                    ImageRequest imageRequest = (ImageRequest)request;
                    imageRequest.data = stringBuilder;
                    p = buildImagePath(imageRequest.key, imageRequest.width, imageRequest.height);
                }
                else if ((request instanceof ImageEventRequest))
                {
                    ImageEventRequest imageEventRequest = (ImageEventRequest)request;
                    imageEventRequest.data = stringBuilder;
                    // Frame and fade animations share the animation layout, and sound effects and
                    // background music share the sound effect layout. The request's mode becomes
                    // the last path segment.
                    if ((EventPlayer$EventType.FRAME_ANIMATION.value.equals(imageEventRequest.path)) || (EventPlayer$EventType.FADE_ANIMATION.value.equals(imageEventRequest.path)))
                        p = buildAnimationPath(imageEventRequest.key, imageEventRequest.width, imageEventRequest.height, imageEventRequest.mode);
                    else if ((EventPlayer$EventType.SOUND_EFFECT.value.equals(imageEventRequest.path)) || (EventPlayer$EventType.BGM.value.equals(imageEventRequest.path)))
                        p = buildSoundEffectPath(imageEventRequest.key, imageEventRequest.width, imageEventRequest.height, imageEventRequest.mode);
                }

                isSuccess = writeFile(p, stringBuilder);
            }
        }
        return isSuccess;
    }

    @Override
    public final void onRequestStarted(final Request request) {
        Handler h = LineManga.getMainHandler();
        if (h != null) {
            if ((request instanceof ImageRequest)) {
                final IImageListener listener = ((ImageRequest)request).imageListener;
                if (listener != null) {
                    h.post(new Runnable()
                    {
                        public void run()
                        {
                            listener.onImageLoaded(request);
                        }
                    });
                }
            }
            else if ((request instanceof ImageEventRequest)) {
                final IImageListener listener = ((ImageEventRequest)request).imageListener;
                if (listener != null) {
                    h.post(new Runnable()
                    {
                        public void run()
                        {
                            listener.onImageLoaded(request);
                        }
                    });
                }
            }
        }
    }
}
