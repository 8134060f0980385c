/*
 * Sends one HTTP request per post call and parses the answer. Callers set the method, doOutput,
 * cookie, content type and header names first, and openConnection applies them to every
 * connection. Both posts build the body up front (the multipart one all but the file bytes), fix
 * its length, connect, stream it and pass the connection to readAnswer. readAnswer records the
 * requested headers into the shared response map and turns a 200 body into key=value pairs.
 * Connect failures surface as URLConnectException, file failures as FileAccessException and other
 * I/O as IOException.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.seldevex.printrush.integration.net.lang.FileAccessException;
import jp.co.seldevex.printrush.integration.net.lang.URLConnectException;
import jp.co.seldevex.printrush.utils.Logger;

/**
 * One HTTP request over HttpURLConnection: a url-encoded form or a multipart/form-data post of a
 * file. The answer body holds key=value lines, which are returned as a map.
 */
public class MultipartHttpClient {
    private static final String LINE_END = "\r\n";

    private String charset;
    /**
     * Must be true for both posts, since HttpURLConnection refuses getOutputStream on a connection
     * without output.
     */
    private boolean doOutput;
    private String httpMethod;
    private String contentType;
    private String cookie;
    private List<String> headerNames;
    /**
     * Kept for the client's life and never cleared, so a header from an earlier post stays until
     * the same name is read again.
     */
    private HashMap<String, String> response = new HashMap<>();

    public MultipartHttpClient(String charset) {
        this.charset = charset;
    }

    public void setDoOutput(boolean doOutput) {
        this.doOutput = doOutput;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Content type of the url-encoded form post.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Cookie header sent with the request.
     */
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Names of the answer headers that getResponse keeps.
     */
    public void setHeaderNames(List<String> headerNames) {
        this.headerNames = headerNames;
    }

    /**
     * The kept answer headers by name.
     */
    public HashMap<String, String> getResponse() {
        return this.response;
    }

    /**
     * Posts the fields url-encoded.
     *
     * @return the answer's key=value pairs, or null when the answer is not HTTP 200.
     */
    public HashMap<String, String> postForm(String url, HashMap<String, String> fields) throws IOException, URLConnectException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Pairs are joined with '&' in HashMap order, which is unspecified; for example {a="x
            // y"} gives "a=x+y".
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), this.charset)).append('=')
                    .append(URLEncoder.encode(field.getValue(), this.charset));
        }
        // The length is taken from the encoded bytes, not the characters, because the fixed-length
        // mode below counts bytes.
        byte[] bytes = body.toString().getBytes(this.charset);

        HttpURLConnection conn = openConnection(url);
        conn.setRequestProperty("Content-Type", this.contentType);
        conn.setFixedLengthStreamingMode(bytes.length);
        // Connecting before getOutputStream lets connect map connection failures to
        // URLConnectException, while errors during writing stay IOException.
        connect(conn);
        try {
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            return readAnswer(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Posts the fields and the file as multipart/form-data, the file under the part fileField.
     *
     * @return the answer's key=value pairs, or null when the answer is not HTTP 200.
     * @throws FileAccessException the file cannot be read.
     */
    public HashMap<String, String> postMultipart(String url, HashMap<String, String> fields, String fileField, String filePath) throws IOException, URLConnectException, FileAccessException {
        File file = new File(filePath);
        InputStream in;
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            // Only a failure to open becomes FileAccessException here; read failures are wrapped
            // by readFile.
            throw new FileAccessException("cannot open " + filePath, e);
        }
        try {
            // The boundary must not occur inside the body, which a fresh random UUID makes very
            // unlikely.
            String boundary = UUID.randomUUID().toString();
            StringBuilder head = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                head.append("--").append(boundary).append(LINE_END);
                head.append("Content-Disposition: form-data; name=\"").append(field.getKey()).append('"').append(LINE_END);
                // Each field part is a boundary line, a disposition header, a blank line, the
                // value and a CRLF.
                head.append(LINE_END).append(field.getValue()).append(LINE_END);
            }
            head.append("--").append(boundary).append(LINE_END);
            head.append("Content-Disposition: form-data; name=\"").append(fileField)
                    .append("\"; filename=\"").append(file.getName()).append('"').append(LINE_END);
            // The blank line ends the file part's headers, and the raw file bytes follow directly.
            head.append("Content-Type: application/octet-stream").append(LINE_END).append(LINE_END);
            byte[] headBytes = head.toString().getBytes(this.charset);
            // The CRLF ends the file bytes, and the boundary with a trailing "--" closes the whole
            // body.
            byte[] tailBytes = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes(this.charset);

            HttpURLConnection conn = openConnection(url);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The declared length must equal the bytes written (head, file and tail, e.g. 200 +
            // 1000 + 44 = 1244), so the file must not change size before the copy loop ends.
            conn.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);
            connect(conn);
            try {
                OutputStream out = conn.getOutputStream();
                out.write(headBytes);
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at end of file, and each chunk of up to 8192 bytes is written as
                // soon as it is read.
                while ((read = readFile(in, buffer, filePath)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.write(tailBytes);
                out.close();
                return readAnswer(conn);
            } finally {
                conn.disconnect();
            }
        } finally {
            // The file stream is closed here even when connecting or sending fails.
            in.close();
        }
    }

    private int readFile(InputStream in, byte[] buffer, String filePath) throws FileAccessException {
        try {
            return in.read(buffer);
        } catch (IOException e) {
            throw new FileAccessException("cannot read " + filePath, e);
        }
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(this.doOutput);
        conn.setRequestMethod(this.httpMethod);
        if (this.cookie != null) {
            conn.setRequestProperty("Cookie", this.cookie);
        }
        return conn;
    }

    private void connect(HttpURLConnection conn) throws URLConnectException {
        try {
            conn.connect();
        } catch (IOException e) {
            Logger.logDebug("devlog", "cannot connect to " + conn.getURL());
            throw new URLConnectException(e);
        }
    }

    private HashMap<String, String> readAnswer(HttpURLConnection conn) throws IOException {
        int status = conn.getResponseCode();
        // Headers are recorded before the status check, so they are kept even for a non-200
        // answer.
        if (this.headerNames != null) {
            for (String name : this.headerNames) {
                // A header missing from the answer is stored as null.
                this.response.put(name, conn.getHeaderField(name));
            }
        }
        if (status != HttpURLConnection.HTTP_OK) {
            Logger.logDebug("devlog", "http status " + status);
            return null;
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        in.close();
        HashMap<String, String> answer = new HashMap<>();
        // Lines split on LF or CRLF. A line without '=' or starting with '=' is dropped, a value
        // may itself contain '=', and a repeated key keeps its last value; for example
        // "Result=1\nErrCode=" gives {Result=1, ErrCode=""}.
        for (String line : bytes.toString(this.charset).split("\r?\n")) {
            int pos = line.indexOf('=');
            if (pos > 0) {
                answer.put(line.substring(0, pos), line.substring(pos + 1));
            }
        }
        return answer;
    }
}
