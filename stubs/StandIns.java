// Starts every stand-in on loopback (see the README): the game server, the country service and the ad
// service on one HTTP port, the notification server on a TCP port, and points the SDK's address settings
// at them. Run as a program, it prints the settings and gives each JSON line read from standard input to
// the notification server.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class StandIns {

    public static GameServer game;
    public static NotificationServer notifications;
    static HttpServer http;

    /** Starts the stand-ins once (port 0: any free port); each call sets the SDK's address settings. */
    public static synchronized void start(int httpPort, int tcpPort, long aliveMillis) throws Exception {
        if (http == null) {
            game = new GameServer();
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
            http.createContext("/GamesData/Plugin/v1.6/", game);
            http.createContext("/GamesData/Plugin/v1.6/adv.mp4", new AdService());
            http.createContext("/json", new CountryService());
            http.start();
            notifications = new NotificationServer(tcpPort, aliveMillis);
        }
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        System.setProperty("adok.server", base);
        System.setProperty("adok.ads", base + "/GamesData/Plugin/v1.6/adv.mp4");
        System.setProperty("adok.country", base + "/json");
        System.setProperty("adok.notify.ip", "127.0.0.1");
        System.setProperty("adok.notify.port", String.valueOf(notifications.port()));
    }

    public static void main(String[] args) throws Exception {
        start(8715, 7415, 60000);
        for (String p : new String[]{"adok.server", "adok.ads", "adok.country", "adok.notify.ip", "adok.notify.port"}) {
            System.out.println("-D" + p + "=" + System.getProperty(p));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) notifications.send(line);
        }
        Thread.currentThread().join();
    }
}
