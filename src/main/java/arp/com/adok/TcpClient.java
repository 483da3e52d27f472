package arp.com.adok;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// The connection to the notification server at starter.ServerIP: one hello line naming this app and
// player, then every line the server sends (one JSON message each) goes to the listener until it closes.
public class TcpClient {

    public static final int SERVER_PORT = Integer.getInteger("adok.notify.port", 7415);

    private final OnMessageReceived mMessageListener;
    private final Context mContext;

    public TcpClient(OnMessageReceived listener, Context context) {
        mMessageListener = listener;
        mContext = context;
    }

    public void run() {
        try (Socket socket = new Socket(starter.ServerIP, SERVER_PORT)) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println(new JSONObject()
                    .put("pkgName", mContext.getPackageName())
                    .put("playerId", starter.readFile(starter.FolderPathDt, "pid15.arp")));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                mMessageListener.messageReceived(line);
            }
        } catch (Exception e) {
            Log.i("adokPlugLog", "TcpClient: " + e.getMessage());
        }
    }

    public interface OnMessageReceived {
        void messageReceived(String message);
    }
}
