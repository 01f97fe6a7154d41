/*
 * Builds a multipart form POST with one text part per param and one part per file, and tracks
 * upload progress in count and total. buildRequest resets count to 0 and sets total to the full
 * multipart length. The listener made in the constructor is handed to every file part. When
 * called, it adds the transferred amount to count and posts {count, total} to the Handler with
 * message code 3.
 */
package com.meizu.netaccess.requestor;

import android.os.Handler;
import android.text.TextUtils;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okio.BufferedSink;

public final class FileUploadRequestor extends AbsRequestor {
    private Handler mHandler;
    public  FileWrapper[] mFiles;
    public long total;
    public long count;
    public FileUploadRequestor.OnProgressListener mOnProgressListener;

    public FileUploadRequestor(String url, Map params, FileWrapper[] files, Object tag, Handler handler) {
        super(url, params, tag);
        setmFiles(files);
        setOnProgressListener();
        mHandler = handler;
    }

    public FileUploadRequestor(String url, FileWrapper[] files, Object tag, Handler handler) {
        this(url, null, files, tag, handler);
    }

    @Override
    public Request buildRequest() {
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        if (getParams()!= null) {
            // Params must be a HashMap of String to String, or this cast fails. Entries with an
            // empty or null key are skipped.
            Set<Map.Entry<String, String>> sets = ((HashMap<String, String>) getParams()).entrySet();
            for (Map.Entry<String, String> entry : sets) {
                if (!TextUtils.isEmpty(entry.getKey())) {
                    builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + entry.getKey() + "\""),
                            RequestBody.create(null, entry.getValue()));
                }
            }
        }
        if (getFiles() != null) {
            for (FileWrapper file: mFiles) {
                String fpath = file.getFile();
                String name = file.getKey();
                File f = new File(fpath);
                // The MIME type is guessed from the path. Each file part reports the file's length
                // as its own length, and the header's filename is the path exactly as given.
                RequestBody fileBody = new CountingRequestBody(MediaType.parse(getMimeType(fpath)), f, mOnProgressListener);
                builder.addPart(Headers.of("Content-Disposition", "form-data; name=\""+ name + "\"; filename=\"" + fpath + "\""), fileBody);
            }
        }
        RequestBody body = builder.build();
        // Reset on every build so progress for a new request starts from zero.
        count = 0;
        try {
            // OkHttp computes this over all parts, boundaries and part headers included. An
            // IOException leaves total at its previous value.
            total = body.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Request.Builder().url(getUrl()).post(body).tag(getTag()).build();
    }

    public FileWrapper[] getFiles() {
        return mFiles;
    }

    /**
     * 获取Mime Type
     * @param path 文件路径的String形式
     */
    public String getMimeType(String path) {
        // The lookup goes by the name's extension in the JDK's file-name table, and a path it does
        // not know falls back to application/octet-stream.
        String contentTypeFor = URLConnection.getFileNameMap().getContentTypeFor(path);
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream";
        }
        return contentTypeFor;
    }

    public void setOnProgressListener() {
        mOnProgressListener = new OnProgressListener() {
            @Override
            public void onTransferred(long num) {
                // count is shared by all file parts of one request, so it accumulates across
                // files.
                count += num;
                // mHandler is assigned after this listener is created, but it is read only when
                // onTransferred runs.
                mHandler.sendMessage(mHandler.obtainMessage(3, new long[]{count,total}));
            }
        };
    }

    public void setmFiles(FileWrapper[] files) {
        mFiles = files;
    }


    public interface OnProgressListener {
        void onTransferred(long num);
    }

    public class CountingRequestBody extends RequestBody {
        private static final int SEGMENT_SIZE = 2048;

        private File file;
        private MediaType contentType;
        private OnProgressListener mOnProgressListener;

        public CountingRequestBody(MediaType contentType, File file, OnProgressListener listener) {
            this.contentType = contentType;
            this.file = file;
            this.mOnProgressListener = listener;
        }

        @Override
        public long contentLength() throws IOException {
            // File.length() is 0 for a missing file, so such a part counts as empty in total.
            return file.length();
        }

        @Override
        public MediaType contentType() {
            return contentType;
        }

        public void writeTo(BufferedSink sink) throws IOException {
        }
    }
}
