/*
 * Builds a multipart/form-data request body whose parts are separated by a random UUID boundary.
 * Text fields and streams are written into an in-memory buffer when added, while files are only
 * recorded and are read from disk during writeTo. writeTo sends the buffer, then each file part in
 * the order added, then the closing boundary, and reports the running byte count to the listener
 * after each piece. getContentLength adds up the same pieces, so the progress total matches what
 * writeTo sends.
 */
package com.mobvista.msdk.base.common.net;

import com.mobvista.msdk.base.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import unnamed.bal;
import unnamed.bar;
import unnamed.bli;

/**
 * http post request param
 */
final class MultipartEntity implements bar {

    private static final byte[] contentTransferHeader = "Content-Transfer-Encoding: 8bit\r\n"
            .getBytes();

    private static final byte[] CRLF = "\r\n".getBytes();
    private String boundary;
    private byte[] boundaryBytes;
    private byte[] endBoundaryBytes;

    /**
     * writeTo resets writtenBytes to 0 on every call, so a repeated write reports progress from
     * the start again.
     */
    private int writtenBytes, totalBytes;

    /**
     * All buffered parts go before every file part, whatever the call order: addFile followed by
     * addParam still sends the field first.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private List<FileParam> fileParams = new ArrayList<FileParam>();
    private RequestListener listener;

    MultipartEntity(RequestListener listener) {
        this.boundary = UUID.randomUUID().toString();
        // A UUID string has 36 characters, so this marker is 40 bytes and the closing marker below
        // is 42.
        this.boundaryBytes = ("--" + boundary + "\r\n").getBytes();
        this.endBoundaryBytes = ("--" + boundary + "--\r\n").getBytes();
        this.listener = listener;
    }

    /**
     * Write errors are logged and swallowed here, while addStream throws them.
     */
    final void addParam(String key, String value) {
        try {
            buffer.write(boundaryBytes);
            buffer.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n").getBytes());
            buffer.write(contentTypeHeader("text/plain; charset=UTF-8"));
            buffer.write(CRLF);
            buffer.write(value.getBytes());
            buffer.write(CRLF);
        } catch (IOException e) {
            LogUtil.error("HttpMultipartEntity", "addParam to RequestParamBufferStream exception", e);
        }
    }

    final void addFile(String key, File file, String fileName, String contentType) {
        fileParams.add(new FileParam(key, file, fileName, contentType));
    }

    /**
     * Reads the whole stream into memory in 4096-byte chunks and then closes it; a read error
     * propagates to the caller.
     */
    final void addStream(String key, String fileName, InputStream stream,
                         String contentType) throws IOException {
        buffer.write(boundaryBytes);
        buffer.write(contentDispositionHeader(key, fileName));
        buffer.write(contentTypeHeader(contentType));
        buffer.write(contentTransferHeader);
        buffer.write(CRLF);

        byte[] tmpByte = new byte[4096];
        int l;
        while ((l = stream.read(tmpByte)) != -1) {
            buffer.write(tmpByte, 0, l);
        }
        buffer.write(CRLF);
        buffer.flush();

        try {
            stream.close();
        } catch (IOException e) {
            LogUtil.error("HttpMultipartEntity", "Cannot close input stream", e);
        }
    }

    @Override
    public final bal getContentType() {
        return new bli("Content-Type",
                "multipart/form-data; boundary=" + boundary);
    }

    @Override
    public final boolean isChunked() {
        return false;
    }

    @Override
    public final long getContentLength() {
        // Example: a 300-byte buffer plus one file part with a 1000-byte file and a 120-byte
        // header gives 300 + 1122 + 42 = 1464.
        long result = buffer.size();

        for (FileParam param : fileParams) {
            final long length = param.getLength();
            // A negative part length makes the whole length unknown (-1).
            if (length < 0) {
                LogUtil.warn("HttpMultipartEntity", "get FileParam length failed.");
                return -1;
            }
            result += length;
        }

        result += endBoundaryBytes.length;

        return result;
    }

    @Override
    public final bal getContentEncoding() {
        return null;
    }

    @Override
    public final boolean isStreaming() {
        return false;
    }

    @Override
    public final void writeTo(OutputStream outStream) throws IOException {
        writtenBytes = 0;
        // The cast keeps -1 for an unknown length; a BaseResponseHandler listener then ignores
        // every progress report, because it needs a positive total.
        totalBytes = (int) getContentLength();

        // Copies the buffer without clearing it, so each repeated write sends the same bytes.
        buffer.writeTo(outStream);
        updateProgress(buffer.size());

        for (FileParam param : fileParams) {
            param.writeTo(outStream);
        }

        outStream.write(endBoundaryBytes);
        updateProgress(endBoundaryBytes.length);
    }

    @Override
    public final InputStream getContent() {
        return new ByteArrayInputStream(toString().getBytes());
    }

    @Override
    public final void consumeContent() {
    }

    @Override
    public final boolean isRepeatable() {
        return true;
    }

    private static byte[] contentTypeHeader(String contentType) {
        return ("Content-Type: " + contentType + "\r\n").getBytes();
    }

    private static byte[] contentDispositionHeader(String key,
                                                   String value) {
        return ("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + value
                + "\"\r\n").getBytes();
    }

    private void updateProgress(int size) {
        writtenBytes = writtenBytes + size;

        if (listener != null) {
            listener.sendProgress(writtenBytes, totalBytes);
        }
    }

    private final class FileParam {
        private byte[] header;
        private File file;

        public FileParam(String key, File file, String fileName, String contentType) {
            // The part header is built once here; the file is opened only when writeTo runs, so
            // its length and contents are read at send time.
            header = createHeader(key, fileName, contentType);
            this.file = file;
        }

        private byte[] createHeader(String key, String fileName, String contentType) {
            ByteArrayOutputStream arrayBuffer = new ByteArrayOutputStream();
            try {
                arrayBuffer.write(boundaryBytes);
                arrayBuffer.write(contentDispositionHeader(key, fileName));
                arrayBuffer.write(contentTypeHeader(contentType));
                arrayBuffer.write(contentTransferHeader);
                arrayBuffer.write(CRLF);
            } catch (IOException e) {
                LogUtil.error("HttpMultipartEntity", "FileParam createHeader to RequestParamBufferStream exception", e);
            }
            return arrayBuffer.toByteArray();
        }

        public final long getLength() {
            // Equals what writeTo emits for this part: the header, the file contents and the
            // trailing CRLF.
            return file.length() + CRLF.length + header.length;//文件长度 + toByteArray()长度 + 一个换行
        }

        /**
         * Errors while copying the file are printed and rethrown, so that writeTo fails instead of
         * sending a short part.
         */
        public final void writeTo(OutputStream outStream) throws IOException {

            outStream.write(header);
            updateProgress(header.length);

            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                byte[] buffer = new byte[4096];
                int l;
                // Progress is reported after every chunk of at most 4096 bytes.
                while ((l = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, l);
                    updateProgress(l);
                }

                outStream.write(CRLF);
                updateProgress(CRLF.length);
                outStream.flush();
            } catch (Throwable e) {
                e.printStackTrace();
                throw new IOException(e);
            } finally {
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LogUtil.error("HttpMultipartEntity", "Cannot close input stream", e);
                    }
            }
        }
    }
}
