/*
 * Base for requests that upload one file as a multipart POST. Subclasses pick the URL and response
 * type through APIRequest. buildMethod wraps the file in a single form part whose name and content
 * type default to FileData and application/octet-stream. The setters change these and take effect
 * when buildMethod runs.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.models.Language;

import java.io.File;
import java.net.MalformedURLException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public abstract class FileUploadRequest<T extends APIResponse> extends APIRequest<T> {
    
    private static final long serialVersionUID = -1921150590764810945L;
    
    public static final String MIME_APPLICATION_BINARY = "application/octet-stream";
    public static final String MIME_IMAGE_JPEG = "image/jpeg";
    
    private File mFile;
    private String mContentType = MIME_APPLICATION_BINARY;
    private String mParamName = "FileData";
    
    public FileUploadRequest(Context context, File file) {
        super(context);
        mFile = file;
    }
    
    public FileUploadRequest(Context context, String urlSuffix, File file) {
        super(context, urlSuffix);
        mFile = file;
    }
    
    public FileUploadRequest(Context context, Language language, File file) {
        super(context, language);
        mFile = file;
    }
    
    public FileUploadRequest(Context context, Language language, String urlSuffix, File file) {
        super(context, language, urlSuffix);
        mFile = file;
    }
    
    @Override
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        HttpPost method = new HttpPost(build());
        // BROWSER_COMPATIBLE mode writes part headers the way web browsers do.
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        // FileBody reads the file when the entity is written, not here, so the file must still
        // exist when the request is sent.
        entity.addPart(mParamName, new FileBody(mFile, mContentType));
        method.setEntity(entity);
        // Adds the shared APIRequest headers to the POST.
        setHeaders(method);
        
        return method;
    }
    
    public void setContentType(String contentType) {
        mContentType = contentType;
    }
    
    public String getParamName() {
        return mParamName;
    }
    
    public void setParamName(String paramName) {
        mParamName = paramName;
    }
}
