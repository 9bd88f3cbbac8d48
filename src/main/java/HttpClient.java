import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

final class HttpClient {
    private int state = 0;
    private String host = null;
    private String path = null;
    private SocketConnection socket = null;
    private HttpConnection connection = null;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    private int responseCode = 0;
    private int contentLength = 0;
    private String body = "";

    public HttpClient() {
        this.state = 0;
    }

    public final int getContentLength() {
        return this.contentLength;
    }

    public final int getResponseCode() {
        return this.responseCode;
    }

    public final void closeOutput() throws IOException {
        if (this.outStream != null) {
            this.outStream.close();
            this.outStream = null;
        }
    }

    public final void closeInput() throws IOException {
        if (this.inStream != null) {
            this.inStream.close();
            this.inStream = null;
        }
    }

    /**
     * Closes only the connection; streams opened from it are left to closeInput and closeOutput.
     */
    public final void closeConnection(boolean b) throws IOException {
        try {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The first close that throws ends the sequence, so later resources stay open and keep their
     * fields.
     */
    public final void closeAll() {
        try {
            if (this.outStream != null) {
                this.outStream.close();
                this.outStream = null;
            }
            if (this.inStream != null) {
                this.inStream.close();
                this.inStream = null;
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
        } catch (IOException e) {
            CwMidlet.errorLogger.logMessage("Some stream/connection can't close");
            e.printStackTrace();
        }
    }

    public final String getHeader(String name) {
        try {
            return this.connection.getHeaderField(name);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void open(String url, byte[] data) {
        try {
            // The scheme is prefixed here, so url must be given without it, for example host/path.
            this.connection = (HttpConnection) Connector.open("http://" + url);
            if (data != null) {
                this.connection.setRequestMethod("POST");
                this.outStream = this.connection.openOutputStream();
                this.outStream.write(data);
                // The output stream is closed before the response code is asked for, so the body
                // is complete when the request goes out.
                this.outStream.close();
                this.outStream = null;
            }
            this.responseCode = this.connection.getResponseCode();
            // getLength gives -1 when the length is unknown, and the long is narrowed to int.
            this.contentLength = (int) this.connection.getLength();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final InputStream openInput() {
        try {
            DataInputStream stream = this.connection.openDataInputStream();
            this.inStream = stream;
            return stream;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable leaves unchanged; the return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
