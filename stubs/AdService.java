// Stand-in for the ad service (it can't be had here): serves one short plain placeholder clip,
// stubs/adv.mp4 (one second of a solid green frame).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class AdService implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] clip = Files.readAllBytes(Path.of("stubs", "adv.mp4"));
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.sendResponseHeaders(200, clip.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(clip);
        }
    }
}
