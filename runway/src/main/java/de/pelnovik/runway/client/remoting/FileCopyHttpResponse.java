/*
 * Presents a local file, given as a file uri, as an HTTP response with an InputStream body. The
 * constructor opens the file once, and a null body marks a missing file. The status code, headers
 * and body are all derived from that one field. The caller owns the open stream and must release
 * it through close.
 */
package de.pelnovik.runway.client.remoting;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.net.ssl.SSLSession;

/**
 * Answers a download of a file:// uri from the local file, the way a web server would: 200 with the
 * file as body, or 404 when the file can't be read.
 */
public class FileCopyHttpResponse implements HttpResponse<InputStream>, AutoCloseable {

    private final URI uri;
    private final InputStream body;
    private final HttpHeaders headers;

    public FileCopyHttpResponse(URI uri) throws IOException {
        this.uri = uri;
        Path file = Path.of(uri);
        InputStream inputStream;
        try {
            inputStream = Files.newInputStream(file);
        } catch (NoSuchFileException e) {
            inputStream = null;
        }
        this.body = inputStream;
        // Content-length is the file size in bytes, for example "1024" for a 1 KiB file. A missing
        // file gets no headers, and the filter accepts every header.
        this.headers = HttpHeaders.of(
                body == null ? Map.of() : Map.of("content-length", List.of(String.valueOf(Files.size(file)))),
                (name, value) -> true);
    }

    @Override
    public int statusCode() {
        return body == null ? 404 : 200;
    }

    @Override
    public HttpRequest request() {
        return null;
    }

    @Override
    public Optional<HttpResponse<InputStream>> previousResponse() {
        return Optional.empty();
    }

    @Override
    public HttpHeaders headers() {
        return headers;
    }

    @Override
    public InputStream body() {
        // A missing file reads as an empty stream, never null.
        return body == null ? InputStream.nullInputStream() : body;
    }

    @Override
    public Optional<SSLSession> sslSession() {
        return Optional.empty();
    }

    @Override
    public URI uri() {
        return uri;
    }

    @Override
    public HttpClient.Version version() {
        return HttpClient.Version.HTTP_1_1;
    }

    @Override
    public void close() throws IOException {
        if (body != null) {
            body.close();
        }
    }
}
