/*
 * Bridges OkHttp's worker-thread Callback to delivery on the main thread. The constructor picks an
 * IResponseParser: one given by the caller, a StringParser, or a FileOutputParser for a target
 * path. onResponse parses a 2xx body with it, and the transport and HTTP outcomes become
 * SUCCESSFUL or FAILED messages posted to a ResponseHandler. That handler unpacks each message on
 * the main looper and calls onResponse(T), onFailure(int, String) or onProgress, which subclasses
 * override. PROGRESS messages carry a long[] of progress and max and come from whichever parser or
 * request body holds the handler.
 */
package com.meizu.netaccess;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meizu.netaccess.parser.FileOutputParser;
import com.meizu.netaccess.parser.IResponseParser;
import com.meizu.netaccess.parser.StringParser;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class ResultCallback<T> implements IResultCallback<T>, Callback {

    /**
     * Message what codes that ResponseHandler switches on; each one selects the matching callback
     * method.
     */
    public static final int SUCCESSFUL = 0x01;
    public static final int FAILED = 0x02;
    public static final int PROGRESS = 0x03;

    private ResponseHandler mHandler;

    private IResponseParser<T> mParser;
    
    /**
     * A null parser is rejected before the handler is created, so a half-built callback is never
     * left behind.
     */
    public ResultCallback(IResponseParser<T> parser) {
        if (null == parser) {
            throw new IllegalArgumentException("Respnose Parser can't be null");
        }
        this.mParser = parser;
        this.mHandler = new ResponseHandler(this);
    }

    public ResultCallback() {
        this.mHandler = new ResponseHandler(this);
        // Unchecked cast; it only yields a correct T when this constructor is used with T =
        // String, as in uploadFiles.
        mParser = (IResponseParser<T>) new StringParser();
    }

    public ResultCallback(String filePath, String filename) {
        this.mHandler = new ResponseHandler(this);
        // The handler is created before the parser because FileOutputParser needs it to post
        // progress.
        mParser = (IResponseParser<T>) new FileOutputParser(filePath, filename, mHandler);
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        mHandler.sendMessage(mHandler.obtainMessage(FAILED,
                new ResponseException(-1, "IOException:" + e.getMessage())));
    }
    
    @Override
    public void onResponse(Response response) throws IOException {
        // OkHttp counts only codes from 200 to 299 as successful.
        if (response.isSuccessful()) {
            try {
                T result = mParser.parse(response);
                mHandler.sendMessage(mHandler.obtainMessage(SUCCESSFUL, result));
            } catch (Exception e) {
                mHandler.sendMessage(mHandler.obtainMessage(
                        FAILED,
                        new ResponseException(response.code(),e.getMessage())));
            } finally {
                // The body is closed after parsing to free the connection; with a null body, the
                // IOException thrown here escapes to OkHttp after a message has already been
                // posted.
                if ( null != response.body()) {
                    response.body().close();
                } else {
                    throw new IOException("okhttp Response: " + response);
                }
            }
        } else {
            // For a non-2xx response, such as 404, onFailure receives 404 and the server's reason
            // phrase.
            mHandler.sendMessage(mHandler.obtainMessage(
                    FAILED,
                    new ResponseException(response.code(), response.message())));
            if (null != response.body()) {
                response.body().close();
            }
        }
    }

    /**
     * Does nothing by default; subclasses override it to receive progress on the main thread.
     */
    @Override
    public void onProgress(long progress, long max) {
        
    }
    
    @SuppressWarnings("unchecked")
    public static class ResponseHandler<T> extends Handler {

        /**
         * Weak reference to the callback; the handler also holds it strongly so that messages still
         * in the queue are delivered.
         */
        public WeakReference<ResultCallback<T>> callbackRef;

        /**
         * Never read directly; holding it keeps the callback reachable for as long as this handler
         * is, so callbackRef is not cleared while messages wait.
         */
        private final ResultCallback<T> mWrapped;

        public ResponseHandler(ResultCallback<T> wrapped) {
            // Binding to the main looper makes every callback run on the UI thread, whichever
            // thread built the callback.
            super(Looper.getMainLooper());
            mWrapped = wrapped;
            callbackRef = new WeakReference<ResultCallback<T>>(wrapped);
        }

        @Override
        public void handleMessage(Message msg) {
            ResultCallback<T> wrapped;
            switch (msg.what) {
            case PROGRESS:
                // Index 0 holds the current progress and index 1 holds the maximum.
                long[] progressAndTotalNum = (long[])msg.obj;
                wrapped = callbackRef.get();
                if (wrapped != null) {
                    wrapped.onProgress(progressAndTotalNum[0], progressAndTotalNum[1]);
                }
                break;
            case SUCCESSFUL:
                T result = (T) msg.obj;
                wrapped = callbackRef.get();
                if (wrapped != null) {
                    wrapped.onResponse(result);
                }
                break;
            case FAILED:
                ResponseException ex = (ResponseException) msg.obj;
                wrapped = callbackRef.get();
                if (wrapped != null) {
                    wrapped.onFailure(ex.getErrCode(), ex.getMessage());
                }
                break;
            default:
                // Any unknown what code falls through to Handler's default handling.
                super.handleMessage(msg);
                break;
            }
        }

    }
}
