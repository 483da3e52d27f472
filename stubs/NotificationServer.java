// Stand-in for the notification server (it can't be had here): a TCP server on loopback that reads each
// client's hello line, then sends every connected client each notification message given to it (one JSON
// line each) and an {"Meskind":"Alive"} line every aliveMillis.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationServer {

    final ServerSocket server;
    final List<PrintWriter> clients = new CopyOnWriteArrayList<>();
    final List<Socket> sockets = new CopyOnWriteArrayList<>();

    public NotificationServer(int port, long aliveMillis) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    sockets.add(s);
                    clients.add(new PrintWriter(s.getOutputStream(), true));
                } catch (IOException e) {
                    return;
                }
            }
        });
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Thread.sleep(aliveMillis);
                } catch (InterruptedException e) {
                    return;
                }
                send("{\"Meskind\":\"Alive\"}");
            }
        });
    }

    public int port() {
        return server.getLocalPort();
    }

    public int clientCount() {
        return clients.size();
    }

    /** Closes every client's connection. */
    public void closeClients() throws IOException {
        clients.clear();
        for (Socket s : sockets) s.close();
        sockets.clear();
    }

    /** Sends one message line to every connected client. */
    public void send(String json) {
        for (PrintWriter c : clients) c.println(json);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
