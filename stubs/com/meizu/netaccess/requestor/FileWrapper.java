// Stand-in for com.meizu.netaccess.requestor.FileWrapper of the netaccess HTTP library that the
// tree holds only in part: one file of a multipart upload, as a form field name and a file path.
package com.meizu.netaccess.requestor;

public class FileWrapper {
    private final String key;
    private final String file;

    public FileWrapper(String key, String file) {
        this.key = key;
        this.file = file;
    }

    /** The form field name of the part. */
    public String getKey() {
        return key;
    }

    /** The path of the file to send. */
    public String getFile() {
        return file;
    }
}
