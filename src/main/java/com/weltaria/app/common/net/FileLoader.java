/*
 * Fetches raw bytes for a URL through a Volley request queue, with a caller-supplied cache in
 * front. get checks the calling thread, answers straight from the FileCache when it holds data for
 * the URL, and otherwise queues a GET whose body is returned unparsed. On delivery the bytes are
 * stored under the same URL and handed to the listener, whose isImmediate flag is true for cache
 * hits and false for network results.
 */
package com.weltaria.app.common.net;

import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * 基于 Volley 的文件下载器（同 ImageLoader，取的是字节数据）
 */
public class FileLoader {
    private final RequestQueue mRequestQueue;
    private final FileCache mCache;
    private boolean mUseCache = true;
    /**
     * When true, get throws IllegalStateException unless it is called on the main looper's thread.
     */
    private boolean mMastRunMainThread = true;

    public interface FileCache {
        byte[] getData(String tag);

        void putData(String tag, byte[] data);
    }

    public interface FileListener {
        void onResponse(FileContainer container, boolean isImmediate);

        void onErrorResponse(VolleyError volleyError);
    }

    public static class FileContainer {
        private byte[] mData;

        FileContainer(byte[] data) {
            mData = data;
        }

        public byte[] getData() {
            return mData;
        }
    }

    public FileLoader(RequestQueue queue, FileCache cache) {
        mRequestQueue = queue;
        mCache = cache;
    }

    public void setUseCache(boolean useCache) {
        mUseCache = useCache;
    }

    public void setmMastRunMainThread(boolean mastRunMainThread) {
        mMastRunMainThread = mastRunMainThread;
    }

    /**
     * 取 url 的数据：缓存中有则立即回调，否则加入请求队列，下载完成后回调
     */
    public void get(final String requestUrl, final FileListener listener) {
        if (mMastRunMainThread && Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("FileLoader must be invoked from the main thread.");
        }
        if (mUseCache) {
            // The cache key is the request URL itself, the same key deliverResponse writes to.
            byte[] cached = mCache.getData(requestUrl);
            if (cached != null) {
                listener.onResponse(new FileContainer(cached), true);
                return;
            }
        }
        mRequestQueue.add(new Request<byte[]>(Request.Method.GET, requestUrl, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        }) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // The body is kept byte for byte; HttpHeaderParser turns the response headers into
                // Volley's cache entry.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] data) {
                if (mUseCache) {
                    mCache.putData(requestUrl, data);
                }
                listener.onResponse(new FileContainer(data), false);
            }
        });
    }
}
