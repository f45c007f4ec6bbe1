/*
 * Reads the contents of a list of URLs one after another as a single stream. The constructor opens
 * the first URL. When a read reaches the end of the current stream, the stream is closed, the next
 * URL is opened and the read is retried, until the list runs out and reads return -1. urlIndex
 * always points at the next URL to open.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

public class ConcatUrlInputStream extends InputStream {

    private Vector<String> urls = new Vector<String>();

    private InputStream currentStream;

    private int urlIndex;

    /**
     * Opens the first URL at once. An IOException is printed and passed on to the caller.
     */
    public ConcatUrlInputStream(ArrayList<String> urls) throws IOException {
        this.urls.addAll(urls);
        try {
            openNextStream();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Closes the current stream, then opens the URL at urlIndex and advances the index, or sets
     * the stream to null once every URL has been opened. With three URLs, successive calls open
     * indexes 0, 1 and 2, and the fourth call leaves currentStream null.
     */
    public void openNextStream() throws IOException {
        if (currentStream!=null){
            currentStream.close();
        }

        if (urlIndex<=urls.size()-1){
            currentStream = new URL(urls.get(urlIndex)).openStream();
            if (currentStream == null){
                throw new NullPointerException("Cannot unit a null inputStream !");
            }
            urlIndex++;
        }else {
            currentStream = null;
        }
    }

    @Override
    public int read(byte[] buffer,int offset,int length) throws IOException {

        if (currentStream == null) {
            return -1;
        }
        if (buffer == null){
            throw new NullPointerException();
        }
        // The same bounds rule as InputStream.read: with a buffer of length 10 and offset 8,
        // length may be at most 2.
        if (offset<0 || length < 0 || length > buffer.length-offset){
            throw new IndexOutOfBoundsException();
        }
        if (length == 0){
            return 0;
        }


        int result = currentStream.read(buffer,offset,length);

        // End of the current stream: move to the next URL and read again. The recursion ends when
        // openNextStream sets the stream to null and the retried call returns -1.
        if (result <= 0) {
            openNextStream();
            return read(buffer, offset, length);
        }

        return result;
    }

    @Override
    public int read() throws IOException {
        if (currentStream == null) {
            return -1;
        }
        int result = currentStream.read();
        if (result == -1){
            openNextStream();
            return read();
        }
        return result;
    }

    @Override
    public int available() throws IOException {
        // Counts only the bytes of the open stream, not those of URLs that are not yet open.
        return currentStream == null ? 0 : currentStream.available();
    }


    @Override
    public void close() throws IOException {
        // Steps through openNextStream until the list ends; each step closes the open stream and
        // opens the next remaining URL.
        do {
            openNextStream();
        }while (currentStream != null);
    }
}
