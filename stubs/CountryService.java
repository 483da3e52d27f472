// Stand-in for the country look-up service (it can't be had here): answers {country, countryCode, city}
// for the caller's address from a small table, and {"status":"fail"} for an address it doesn't know.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class CountryService implements HttpHandler {

    static final Map<String, String[]> TABLE = Map.of(
            "127.0.0.1", new String[]{"Iran", "IR", "Tehran"},
            "0:0:0:0:0:0:0:1", new String[]{"Iran", "IR", "Tehran"});

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] row = TABLE.get(ex.getRemoteAddress().getAddress().getHostAddress());
        String answer = row == null ? "{\"status\":\"fail\"}"
                : "{\"status\":\"success\",\"country\":\"" + row[0] + "\",\"countryCode\":\"" + row[1] + "\",\"city\":\"" + row[2] + "\"}";
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
