package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the ad service, which is not part of this build. It listens on 127.0.0.1 and answers
 * every ad request (GET /ads?posid=..&adtype=..&count=..) with {"code":0,"ads":[...]}, the ads being
 * the JSON array in the file it was given, read anew for each request; or, once an error code is
 * set, with {"code":N}. An empty array in the file answers no ads.
 *
 * Run on its own: java stubs/adservice/AdServiceStub.java stubs/adservice/ads.json [port]
 */
public class AdServiceStub {
    private final HttpServer server;
    private volatile File adsFile;
    private volatile int errorCode;
    private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

    /** port 0 takes a free one. */
    public AdServiceStub(File adsFile, int port) throws IOException {
        this.adsFile = adsFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ads", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                queries.add(exchange.getRequestURI().getQuery());
                String body = errorCode != 0 ? "{\"code\":" + errorCode + "}"
                        : "{\"code\":0,\"ads\":" + new String(Files.readAllBytes(AdServiceStub.this.adsFile.toPath()), StandardCharsets.UTF_8) + "}";
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    /** The address to hand the SDK. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ads";
    }

    public void setAdsFile(File adsFile) {
        this.adsFile = adsFile;
    }

    /** A non-zero code is answered instead of ads; 0 answers ads again. */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /** The query string of each request so far. */
    public List<String> getQueries() {
        return queries;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AdServiceStub stub = new AdServiceStub(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("ad service stand-in at " + stub.getUrl());
    }
}
