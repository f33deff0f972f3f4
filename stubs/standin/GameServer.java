// Stand-in for the online game server and the crash-report server that the app reaches over TLS
// (coinche-server.example and reports.example, port 9090), which cannot be had here. It speaks the
// app's own frames: it authenticates every connection with a new uuid, keeps the games and the
// users, creates games, answers the game list, tells a host who wants to join, relays every frame
// between a joining client and the connection its host opened for that client (each with the
// uuid of the side that receives it), tells the other side when one leaves, and keeps the crash
// reports it receives. Start: mvn -q compile && java -cp target/classes standin.GameServer [port]
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class GameServer implements Runnable {
    private static final String END = "{#!#}";
    private static final String SEP = "{#;#}";
    private static final String INFO_SEP = "{#-#}";
    private static final String APP_UUID = "beb129d7-6935-4039-b5a7-451ae97e833d";
    private static final int VERSION = 10;

    private final SSLServerSocket serverSocket;
    private final List<Connection> users = new ArrayList<>();
    private final Map<String, Game> games = new LinkedHashMap<>();
    private final List<String> reports = new ArrayList<>();

    private static class Game {
        String name;
        String password;
        String hostLogin;
        String type;
        Connection host;
        boolean started;
        String scoreNS = "0";
        String scoreEW = "0";
        int players = 1;
        final List<Connection> waiting = new ArrayList<>();
    }

    private class Connection implements Runnable {
        final Socket socket;
        OutputStream out;
        String uuid;
        String deviceId;
        Game hosted;
        Connection peer;
        boolean hostSide;

        Connection(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            StringBuilder pending = new StringBuilder();
            byte[] data = new byte[10000];
            try {
                out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                int count;
                while ((count = in.read(data)) > 0) {
                    pending.append(new String(data, 0, count, StandardCharsets.UTF_8));
                    int end;
                    while ((end = pending.indexOf(END)) >= 0) {
                        String frame = pending.substring(0, end);
                        pending.delete(0, end + END.length());
                        handle(this, frame);
                    }
                }
            } catch (Exception e) {
                // the connection is gone; what it held is released below
            }
            closed(this);
        }

        synchronized void send(String frame) {
            try {
                out.write((frame + END).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                close();
            }
        }

        void send(int type, int detail, String... args) {
            StringBuilder frame = new StringBuilder(uuid == null ? "" : uuid);
            frame.append(SEP).append(type).append(SEP).append(detail);
            for (String arg : args) {
                frame.append(SEP).append(arg);
            }
            send(frame.toString());
        }

        void close() {
            try {
                socket.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    /** Listens on the given port with the key store kept beside this file. */
    public GameServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
        Thread thread = new Thread(this, "stand-in server");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
        System.out.println("Stand-in server listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "9090"));
        Thread.currentThread().join();
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Thread thread = new Thread(new Connection(serverSocket.accept()), "stand-in connection");
                thread.setDaemon(true);
                thread.start();
            } catch (Exception e) {
                // closed by stop()
            }
        }
    }

    public void stop() throws Exception {
        serverSocket.close();
        for (Connection user : new ArrayList<>(users)) {
            user.close();
        }
    }

    /** The crash reports received so far, one entry a report. */
    public synchronized List<String> getReports() {
        return new ArrayList<>(reports);
    }

    private synchronized void handle(Connection c, String frame) {
        String[] fields = split(frame, SEP);
        if (fields.length < 3) {
            return;
        }
        int type = Integer.parseInt(fields[1]);
        int detail = Integer.parseInt(fields[2]);
        String[] args = new String[fields.length - 3];
        System.arraycopy(fields, 3, args, 0, args.length);

        if (type == 9) {
            for (String report : args) {
                reports.add(report);
                System.out.println("Crash report received:\n" + report);
            }
            return;
        }
        if (type == 11 && detail == 0) {
            authenticate(c, args);
            return;
        }
        // every other frame must carry the uuid this connection was given
        if (c.uuid == null || !c.uuid.equals(fields[0])) {
            return;
        }
        if (c.peer != null) {
            c.peer.send(c.peer.uuid + frame.substring(frame.indexOf(SEP)));
            return;
        }
        if (type == 5 && detail == 6) {
            sendGameList(c);
        } else if (type == 8 && detail == 0 && args.length >= 4) {
            createGame(c, args);
        } else if (type == 8 && detail == 1 && args.length >= 3) {
            joinGame(c, args);
        } else if (type == 8 && detail == 2 && args.length >= 3) {
            pair(c, args);
        } else if (type == 5 && detail == 0 && c.hosted != null) {
            c.hosted.started = true;
        } else if (type == 0 && detail == 2 && c.hosted != null && args.length >= 2) {
            c.hosted.scoreNS = currentScore(args[0]);
            c.hosted.scoreEW = currentScore(args[1]);
        } else if (type == 6) {
            c.close();
        }
    }

    private void authenticate(Connection c, String[] args) {
        String reason = null;
        int version = args.length > 1 && args[0].matches("\\d+") ? Integer.parseInt(args[0]) : -1;
        if (version < VERSION) {
            reason = "1";
        } else if (version > VERSION) {
            reason = "2";
        } else if (!APP_UUID.equals(args[1])) {
            reason = "3";
        }
        if (reason != null) {
            c.send(SEP + 11 + SEP + 2 + SEP + reason);
            return;
        }
        c.uuid = UUID.randomUUID().toString();
        if (args.length > 3) {
            String[] info = split(args[3], INFO_SEP);
            c.deviceId = info.length > 3 ? info[3] : null;
        }
        users.add(c);
        c.send(11, 1);
    }

    private void sendGameList(Connection c) {
        StringBuilder list = new StringBuilder();
        int waiting = 0;
        int playing = 0;
        for (Game game : games.values()) {
            if (list.length() > 0) {
                list.append("{#/#}");
            }
            list.append(game.hostLogin).append(INFO_SEP).append(game.name).append(INFO_SEP).append(game.players)
                    .append(INFO_SEP).append(game.type).append(INFO_SEP).append(game.started)
                    .append(INFO_SEP).append(game.scoreNS).append(INFO_SEP).append(game.scoreEW);
            if (game.players < 4) {
                waiting++;
            }
            playing += game.players;
        }
        c.send(5, 6, list.toString(), "" + games.size(), "" + waiting, "" + users.size(), "" + playing);
    }

    private void createGame(Connection c, String[] args) {
        if (games.containsKey(args[0])) {
            c.send(5, 4);
            return;
        }
        Game game = new Game();
        game.name = args[0];
        game.password = args[1];
        game.hostLogin = args[2];
        game.type = args[3];
        game.host = c;
        games.put(game.name, game);
        c.hosted = game;
        c.send(5, 8, game.name);
    }

    /** The host is told who wants to join, with the player info in its short form. */
    private void joinGame(Connection c, String[] args) {
        Game game = games.get(args[0]);
        String[] info = split(args[2], INFO_SEP);
        if (game == null || !game.password.equals(args[1]) || info.length < 4) {
            c.send(5, 3);
            return;
        }
        c.deviceId = info[3];
        game.waiting.add(c);
        game.host.send(8, 1, game.name, game.password, info[0] + INFO_SEP + info[2] + INFO_SEP + info[3]);
    }

    /** The connection a host opened for a joining client: from now on the two are relayed. */
    private void pair(Connection c, String[] args) {
        Game game = games.get(args[0]);
        String[] info = split(args[2], INFO_SEP);
        if (game == null || info.length < 3) {
            return;
        }
        for (Connection client : game.waiting) {
            if (info[2].equals(client.deviceId)) {
                game.waiting.remove(client);
                users.remove(c);
                c.peer = client;
                c.hostSide = true;
                c.hosted = game;
                client.peer = c;
                client.hosted = game;
                game.players++;
                return;
            }
        }
    }

    private synchronized void closed(Connection c) {
        users.remove(c);
        c.close();
        if (c.peer != null) {
            Connection peer = c.peer;
            peer.peer = null;
            peer.send(6, c.hostSide ? 0 : 1);
            c.hosted.players--;
        } else if (c.hosted != null && c.hosted.host == c) {
            games.remove(c.hosted.name);
            for (Connection client : c.hosted.waiting) {
                client.send(6, 0);
            }
        }
    }

    private static String currentScore(String score) {
        String[] fields = split(score, "{#/#}");
        return fields.length >= 3 ? fields[fields.length - 3] : "0";
    }

    /** Splits on a literal separator and keeps the empty fields. */
    private static String[] split(String text, String separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int index;
        while ((index = text.indexOf(separator, start)) >= 0) {
            parts.add(text.substring(start, index));
            start = index + separator.length();
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }
}
