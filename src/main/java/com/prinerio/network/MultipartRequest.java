/*
 * Builds a multipart/form-data upload for Volley and hands the raw response back unparsed. getBody
 * writes each text field through writeParams and writeTextPart, then each file through
 * writeFileParts and writeFilePart, and ends with the closing delimiter. Every part and the
 * Content-Type header share the one boundary fixed when the request is created. Subclasses supply
 * the fields by overriding getParams and getFileParams, and success or failure goes straight to
 * the listeners passed to the constructor.
 */
package com.prinerio.network;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.prinerio.StApplication;
import com.prinerio.util.CookieUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * POST request that sends getParams() text fields first, then getFileParams() files, as
 * multipart/form-data with stored cookies. The URL is prefixed with StApplication.backendUrl.
 */
public class MultipartRequest extends Request {

    private Response.ErrorListener errorListener;
    private Response.Listener<NetworkResponse> listener;
    private Map<String, String> params;

    private final String dashes = "--";
    private final String newline = "\r\n";
    /**
     * Built once per request from the clock; getBodyContentType and every delimiter in getBody
     * must use this same value or the server cannot split the parts.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();

    public MultipartRequest(String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, StApplication.backendUrl + url, errorListener);

        this.listener = listener;
        this.errorListener = errorListener;
        this.params = new HashMap();
    }

    private void writeFilePart(DataOutputStream dos, FilePart filePart, String paramName) throws IOException {
        dos.writeBytes(dashes + boundary + newline);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + filePart.getFileName() + "\"" + newline);
        if (filePart.getMimeType() != null && !filePart.getMimeType().trim().isEmpty()) {
            dos.writeBytes("Content-Type: " + filePart.getMimeType() + newline);
        }
        dos.writeBytes(newline);

        // Copies content in chunks of at most 1 MiB (1024*1024 bytes). For 2.5 MiB it writes 1
        // MiB, 1 MiB and 0.5 MiB; then read reports end of stream and the loop stops. Writing
        // bufferSize equals writing bytesRead because a ByteArrayInputStream fills each request in
        // full. Empty content writes no bytes but still emits the part headers and trailing CRLF.
        // Null content throws NullPointerException here.
        ByteArrayInputStream fileInputStream = new ByteArrayInputStream(filePart.getContent());
        int bytesAvailable, maxBufferSize = 1024*1024;
        int bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
        byte[] buffer = new byte[bufferSize];

        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

        while (bytesRead > 0) {
            dos.write(buffer, 0, bufferSize);
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }

        dos.writeBytes(newline);
    }

    /**
     * The value is written in the given encoding and followed by CRLF so the next delimiter starts
     * on its own line.
     */
    private void writeTextPart(DataOutputStream dos, String key, String val, String encoding) throws IOException {
        dos.writeBytes(dashes + boundary + newline);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + newline);
        dos.writeBytes(newline);
        dos.write(val.getBytes(encoding));
        dos.writeBytes(newline);
    }

    private void writeFileParts(DataOutputStream dos, Map<String, FilePart> fileParams) throws IOException {
        for (Map.Entry<String, FilePart> entry : fileParams.entrySet())
            writeFilePart(dos, entry.getValue(), entry.getKey());
    }

    /**
     * Values go out in encoding; an encoding the platform lacks ends in a RuntimeException.
     */
    private void writeParams(DataOutputStream dos, Map<String, String> params, String encoding) throws IOException {
        try {
            for (Map.Entry<String, String> entry : params.entrySet())
                writeTextPart(dos, entry.getKey(), entry.getValue(), encoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + encoding, uee);
        }
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is passed on as the raw NetworkResponse and only the cache entry is
            // derived, from the response headers; any exception there becomes a ParseError.
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(Object response) {
        // Request is used as a raw type, so the object is cast back to the NetworkResponse that
        // parseNetworkResponse produced.
        this.deliverSuccess((NetworkResponse) response);
    }

    protected void deliverSuccess(NetworkResponse response) {
        this.listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        this.errorListener.onErrorResponse(error);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Same scheme as CookieRequest: stored cookies are joined with semicolons into one Cookie
        // header, and the map is empty when none are stored.
        Map headers = new HashMap();

        // add cookie information
        List<HttpCookie> arr = CookieUtils.getCookies();
        if (arr.size() > 0) {
            headers.put("Cookie", TextUtils.join(";", arr));
        }

        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // With one field name=a and no files, the body is --B CRLF, Content-Disposition:
        // form-data; name="name" CRLF, CRLF, a CRLF, then --B-- CRLF, where B is the boundary.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        byte[] body = null;
        try {
            // populate text payload
            Map paramsMap = this.getParams();
            if (paramsMap != null && paramsMap.size() > 0) {
                this.writeParams(dos, paramsMap, this.getParamsEncoding());
            }

            // populate file payload
            Map filesMap = this.getFileParams();
            if (filesMap != null && filesMap.size() > 0) {
                this.writeFileParts(dos, filesMap);
            }

            // close multipart form data after text and file data
            dos.writeBytes(dashes + boundary + dashes + newline);

            body = bos.toByteArray();
        } catch (IOException e) {
            ;
        }
        return body;
    }

    // file parts to upload, keyed by form field name; none by default
    protected Map<String, FilePart> getFileParams() {
        return null;
    }

    /**
     * Inner non-static class, so each instance needs an enclosing MultipartRequest, as in
     * request.new FilePart(...) or from inside a subclass; the content array is held as passed in.
     */
    public class FilePart {

        private String fileName;
        private byte[] content;
        private String mimeType;

        public FilePart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.mimeType = type;
        }

        public String getFileName() {
            return fileName;
        }
        public byte[] getContent() {
            return content;
        }
        public String getMimeType() {
            return mimeType;
        }
    }
}
