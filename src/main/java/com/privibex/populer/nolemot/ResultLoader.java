package com.privibex.populer.nolemot;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Resolves where a track plays from: its cached file when the cache holds it, else its URL.
 * The answer reaches the listener on the main thread. When the track can't be played, the
 * listener first gets a message with its code, then a null result.
 */
public class ResultLoader {

    public interface ResultListener {
        void onResult(LoadResult result);

        void onMessage(String message, int what);
    }

    /** The track is not cached and there is no network to stream it. */
    static final int UNREACHABLE = -1;
    /** The track's location is neither a valid URL nor a path. */
    static final int INVALID_LOCATION = -3;

    private final Context context;
    private final CacheController cache;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param cache the audio cache, or null while it is not bound
     */
    public ResultLoader(Context context, CacheController cache) {
        this.context = context;
        this.cache = cache;
    }

    /**
     * Returns the path of the track's cached file, or null when it has none.
     */
    static String getCachedPath(CacheController cache, String url) {
        if (cache != null && cache.isItemCached(url)) {
            String path = cache.getItemPath(url);
            if (path != null && new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    public void load(AudioItem item, final ResultListener listener) {
        final String url = item.url;
        final String cachedPath = getCachedPath(cache, url);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cachedPath != null) {
                    listener.onResult(new LoadResult(cachedPath, true));
                } else if (url == null
                        || !(URLUtil.isValidUrl(url) || new File(url).isAbsolute())) {
                    listener.onMessage(context.getString(R.string.invalid_track_location),
                            INVALID_LOCATION);
                    listener.onResult(null);
                } else if (URLUtil.isNetworkUrl(url) && !NetworkChecker.isAvailable()) {
                    listener.onMessage(context.getString(R.string.track_unreachable), UNREACHABLE);
                    listener.onResult(null);
                } else {
                    listener.onResult(new LoadResult(url, false));
                }
            }
        });
    }
}
