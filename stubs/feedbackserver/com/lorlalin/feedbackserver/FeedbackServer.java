package com.lorlalin.feedbackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the feedback server that SendRequestTask calls (the real one can't be had). A JDK
 * HttpServer on 127.0.0.1 that records each feedback text it gets at
 * /resources/feedback/setfeedback/&lt;text&gt; (decoded) and answers 200. The app's own URL stays:
 * the JVM reaches this server through the http.proxyHost / http.proxyPort settings.
 */
public class FeedbackServer {
    private static final String PATH = "/resources/feedback/setfeedback/";

    private final HttpServer mServer;
    private final List<String> mReceived = new CopyOnWriteArrayList<String>();

    /** Starts a server on any free port. */
    public FeedbackServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Through a proxy the request line carries the whole URL; getPath is the same.
                URI uri = exchange.getRequestURI();
                String path = uri.getPath();
                int code = 404;
                if (path != null && path.startsWith(PATH)) {
                    mReceived.add(path.substring(PATH.length()));
                    code = 200;
                }
                byte[] body = (code == 200 ? "OK" : "Not Found").getBytes("UTF-8");
                exchange.sendResponseHeaders(code, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The decoded feedback texts received so far, in order. */
    public List<String> getReceived() {
        return mReceived;
    }

    public void stop() {
        mServer.stop(0);
    }
}
