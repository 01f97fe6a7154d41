/*
 * Wraps one OkHttpClient set up with 30-second timeouts, a cookie manager, retry on connection
 * failure and a pool of reusable connections; getInstance lazily creates a shared instance, and
 * the public constructor can also make separate ones. The synchronous get and post check the
 * RequestParams, build a request through GetRequestor or PostRequestor, run it on the calling
 * thread and return the raw Response. The asynchronous variants, downFile and uploadFiles, enqueue
 * the request with a ResultCallback subclass. That subclass parses the body on OkHttp's worker
 * thread and relays the outcome, on the main thread, to the listener when one is given.
 */
package com.meizu.netaccess;

import android.util.Log;

import com.meizu.netaccess.requestor.FileUploadRequestor;
import com.meizu.netaccess.requestor.FileWrapper;
import com.meizu.netaccess.requestor.GetRequestor;
import com.meizu.netaccess.requestor.PostRequestor;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

public class RequestManager {
    
    /**
     * volatile is required for the double-checked locking in getInstance, so that another thread
     * never sees a reference to a half-built instance.
     */
    private static volatile RequestManager mInstance;  
    private static final Object mLock = new Object();

    /**
     * Value in seconds, applied to connect, read and write alike.
     */
    private final static int timeout = 30;
    /**
     * Public field; every request method and setCertificates go through this one client, so
     * changes to it affect all later calls made by this manager.
     */
    public OkHttpClient mOkHttpClient;

    public RequestManager() {
        mOkHttpClient = new OkHttpClient();
        // set timeout
        mOkHttpClient.setConnectTimeout(timeout, TimeUnit.SECONDS);
        mOkHttpClient.setReadTimeout(timeout, TimeUnit.SECONDS);
        mOkHttpClient.setWriteTimeout(timeout, TimeUnit.SECONDS);
        
        // A null store makes CookieManager use its default in-memory store, and
        // ACCEPT_ORIGINAL_SERVER accepts cookies only from the server that set them.
        mOkHttpClient.setCookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        mOkHttpClient.setRetryOnConnectionFailure(true);
        // Keeps up to 5 idle connections alive for 300000 ms, which is 5 minutes.
        mOkHttpClient.setConnectionPool(new ConnectionPool(5, 300000));

    }

    public static RequestManager getInstance() {  
        // The first check skips the lock once the instance exists, and the second check inside the
        // lock stops two threads that both saw null from each creating an instance.
        if (mInstance == null) {  
            synchronized (mLock) {  
                if (mInstance == null) {  
                    mInstance = new RequestManager();  
                }  
            }  
        }  
        return mInstance;  
    }  

    /**
     * Shutting down the dispatcher's executor lets queued work finish but rejects new tasks, so
     * async calls enqueued on that client afterwards will not run; any exception is logged and not
     * rethrown.
     */
    public static void releaseHttpClient(OkHttpClient okHttpClient) {
        try {
            if (okHttpClient != null) {
                okHttpClient.getDispatcher().getExecutorService().shutdown();
            }
        }
        catch (Exception e) {
            Log.w("HttpConfig", "exception in releaseHttpClient(): " + e);
        }
    }

    /**
     * Never returns false: it either throws IllegalArgumentException for null params or a null or
     * empty URL, or returns true.
     */
    private boolean validateParams(RequestParams params) {
        if ( null == params) {
            throw new IllegalArgumentException("params can't be empty,at last has a url");
        }
        if (null == params.getUrl() || params.getUrl().length() <=0) {
            throw new IllegalArgumentException("request url can't be empty");
        }
        return true;
    }

    /**
     * Returns at once; OkHttp calls the callback on a worker thread, and ResultCallback reposts
     * the outcome to the main thread.
     */
    public void addRequest(Request request, ResultCallback callback) {  
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Asks OkHttp to cancel every call whose request carries this tag.
     */
    public void cancle(Object tag) {
        mOkHttpClient.cancel(tag);
    }

    /**
     * download file
     */
    public void downFile(Object tag, String url, String filePath, String filename,
            final OnFileResponseListener responseListener) {
        GetRequestor getRequestor = new GetRequestor(url, tag);
        // The (filePath, filename) constructor makes the parser a FileOutputParser, which is given
        // this callback's handler so it can post PROGRESS messages while it writes the body.
        ResultCallback callback = new ResultCallback<String>(filePath, filename) {
            @Override
            public void onResponse(String data) {
                if ( null != responseListener) {
                    responseListener.onSuccess(data);
                }
            }
            @Override
            public void onFailure(int errCode, String errMsg) {
                if ( null != responseListener) {
                    responseListener.onFailure(errCode, errMsg);
                }
            }
            @Override
            public void onProgress(long progress, long max) {
                if ( null != responseListener) {
                    responseListener.onProgress(progress, max);
                }
            }
        };
        addRequest(getRequestor.buildRequest(), callback);
    }

    /**
     * Blocks the calling thread until the response arrives; the caller owns the returned Response
     * and must close its body to release the connection.
     */
    public Response executeRequest(Request request) throws IOException {
        return mOkHttpClient.newCall(request).execute();
    }
    
    /**
     * do get request
     */
    public Response get(RequestParams params) throws IOException {
        if (!validateParams(params)) {
            return null;
        }
        
        GetRequestor getRequestor = new GetRequestor(params);
        return executeRequest(getRequestor.buildRequest());
    }

    /**
     * Get request will async-execute. And the caller can get the parser data in the OnResponseListener#onSuccess.
     * If use the {@link com.meizu.netaccess.parser.StringParser} to parser, the data will be {@link java.lang.String}<br/>
     * This is kind of Syntactic sugar that will hidden the Callback logic.
     */
    public <T> void get(final RequestParams params, final OnResponseListener<T> responseListener) {
        if (!validateParams(params)) {
            return;
        }
        
        GetRequestor getRequestor = new GetRequestor(params);
        // params.getParser() must be non-null, or the ResultCallback constructor throws
        // IllegalArgumentException before anything is enqueued.
        addRequest(getRequestor.buildRequest(), new ResultCallback<T>(params.getParser()) {
            @Override
            public void onFailure(int errCode, String errMsg) {
                if ( null != responseListener) {
                    responseListener.onFailure(errCode, errMsg);
                }
            }
            
            @Override
            public void onResponse(T result) {
                if ( null != responseListener) {
                    responseListener.onSuccess(result);
                }
            }
        });
    }
    
    /**
     * Blocking counterpart of the async post; it validates and builds the request the same way.
     */
    public Response post(RequestParams params) throws IOException {
        if (!validateParams(params)) {
            return null;
        }
        PostRequestor postRequestor = new PostRequestor(params);
        return executeRequest(postRequestor.buildRequest());
    }

    /**
     * post 请求
     */
    public <T> void post(RequestParams params, final OnResponseListener<T> responseListener) {
        if (!validateParams(params)) {
            return;
        }
        PostRequestor postRequestor = new PostRequestor(params);
        addRequest(postRequestor.buildRequest(), new ResultCallback<T>(params.getParser()) {
            @Override
            public void onFailure(int errCode, String errMsg) {
                if ( null != responseListener) {
                    responseListener.onFailure(errCode, errMsg);
                }
            }
            
            @Override
            public void onResponse(T result) {
                if ( null != responseListener) {
                    responseListener.onSuccess(result);
                }
            } 
        });
    }

    public void setCertificates(InputStream... certificates) {
        // Hands the shared client, together with the certificate streams, to SetHttpCertificate.
        SetHttpCertificate setter = new SetHttpCertificate(mOkHttpClient);
        setter.setCertificates(certificates);
    }

    public void uploadFiles(Object tag, String url, FileWrapper[] files,
            final OnFileResponseListener responseListener) {
        // The no-argument constructor selects StringParser, which fits T = String here.
        ResultCallback<String> callback = new ResultCallback<String>(){
            @Override
            public void onResponse(String result) {
                if ( null != responseListener) {
                    responseListener.onSuccess(result);
                }
            }
            @Override
            public void onFailure(int errCode, String errMsg) {
                if ( null != responseListener) {
                    responseListener.onFailure(errCode, errMsg);
                }
            }
            @Override
            public void onProgress(long progress, long max) {
                if ( null != responseListener) {
                    responseListener.onProgress(progress, max);
                }
            }
        };
        // The callback must be built first because its handler only exists after construction, and
        // the upload requestor needs that handler to report progress.
        FileUploadRequestor fileUploadRequestor = new FileUploadRequestor(url, files, tag, callback.getHandler());
        addRequest(fileUploadRequestor.buildRequest(), callback);
    }
}
