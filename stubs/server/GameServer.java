/*
 * Stand-in for the game server (the Playverse MobileService) that Battle Blocks talks to.
 * It is not the real server: one HTTP endpoint on loopback that keeps everything in memory
 * and answers each request from what it has been sent before.
 *
 * A request, as RequestWorker writes it: UTF user name, byte client type, int version, byte 1,
 * then the Message: long id, byte type, int length, body.
 * The answer, as RequestWorker reads it: int count (always 1 here), long id (the request's own),
 * byte type (the request's type, or 99 with the request type and a reason), int length, payload.
 *
 * java server.GameServer [port [searchSeconds [minimumVersion]]]   (port 0: any free port)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class GameServer {
    static final byte REGISTER = 1, LOGIN = 2, STATUS = 3, STATS = 4, DETAILS = 5, SAVE_DETAILS = 6,
            FETCH = 7, SEND = 8, SEARCH = 9, ACCEPT = 10, CANCEL = 11, POLL = 12, PACKET = 13, ERROR = 99;
    static final String PATH = "/MobileService/play.game";

    private static final class Account {
        String password, email = "", phone = "", greeting = "";
        final Map<Byte, Integer> points = new HashMap<>();
        final List<byte[]> inbox = new ArrayList<>();
    }

    private static final class Search {
        long started, lastSeen;
        byte gameType;
        String wanted;
    }

    /** One player's place in a game: packets wait here until the player polls. */
    private static final class Seat {
        String player;
        byte gameType;
        Seat opponent;
        boolean announced, accepted, cancelled;
        final List<byte[]> packets = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Byte, List<byte[]>> boards = new HashMap<>();
    private final Map<String, Search> searches = new HashMap<>();
    private final Map<String, Seat> seats = new HashMap<>();
    private final HttpServer http;
    private final long searchMillis;
    private final int minimumVersion;

    public GameServer(int port, int searchSeconds, int minimumVersion) throws IOException {
        this.searchMillis = searchSeconds * 1000L;
        this.minimumVersion = minimumVersion;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PATH, this::exchange);
        http.start();
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + PATH;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        int search = args.length > 1 ? Integer.parseInt(args[1]) : 30;
        int version = args.length > 2 ? Integer.parseInt(args[2]) : 5;
        System.out.println("Game server stand-in at " + new GameServer(port, search, version).url());
    }

    private synchronized void exchange(HttpExchange ex) throws IOException {
        DataInputStream in = new DataInputStream(ex.getRequestBody());
        String user = in.readUTF();
        in.readByte();
        int version = in.readInt();
        in.readByte();
        long id = in.readLong();
        byte type = in.readByte();
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        byte answer;
        try {
            answer = answer(user, version, type, new DataInputStream(new ByteArrayInputStream(body)),
                    new DataOutputStream(payload));
        } catch (Refusal refusal) {
            payload.reset();
            DataOutputStream out = new DataOutputStream(payload);
            out.writeByte(type);
            out.writeUTF(refusal.getMessage());
            answer = ERROR;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeLong(id);
        out.writeByte(answer);
        out.writeInt(payload.size());
        payload.writeTo(out);
        ex.sendResponseHeaders(200, bytes.size());
        try (OutputStream os = ex.getResponseBody()) {
            bytes.writeTo(os);
        }
    }

    private static final class Refusal extends Exception {
        Refusal(String reason) {
            super(reason);
        }
    }

    private Account account(String name, String password) throws Refusal {
        Account account = accounts.get(name);
        if (account == null) {
            throw new Refusal("Unknown player " + name + ".");
        }
        if (!account.password.equals(password)) {
            throw new Refusal("Wrong password for " + name + ".");
        }
        return account;
    }

    private byte answer(String user, int version, byte type, DataInputStream in, DataOutputStream out)
            throws IOException, Refusal {
        switch (type) {
        case REGISTER: {
            String name = in.readUTF();
            if (accounts.containsKey(name)) {
                throw new Refusal("The name " + name + " is taken.");
            }
            Account account = new Account();
            account.password = in.readUTF();
            accounts.put(name, account);
            return type;
        }
        case LOGIN:
            account(in.readUTF(), in.readUTF());
            return type;
        case STATUS: {
            if (version < minimumVersion) {
                out.writeByte(2);
                out.writeUTF("This version of the game is no longer served. Please install the new one.");
                return type;
            }
            Account account = account(in.readUTF(), in.readUTF());
            out.writeByte(account.inbox.isEmpty() ? 0 : 1);
            out.writeUTF("You have " + account.inbox.size() + " new messages. Check your inbox.");
            return type;
        }
        }
        Account me = accounts.get(user);
        if (me == null) {
            throw new Refusal("Please login first.");
        }
        switch (type) {
        case STATS:
            out.writeInt(me.points.getOrDefault(in.readByte(), 0));
            return type;
        case DETAILS:
            out.writeUTF(me.email);
            out.writeUTF(me.phone);
            out.writeUTF(me.greeting);
            out.writeInt(0);
            return type;
        case SAVE_DETAILS:
            me.email = in.readUTF();
            me.phone = in.readUTF();
            me.greeting = in.readUTF();
            return type;
        case FETCH: {
            boolean inbox = in.readBoolean();
            List<byte[]> messages = new ArrayList<>();
            if (inbox) {
                messages.addAll(me.inbox);
                me.inbox.clear();
            } else {
                messages.addAll(boards.getOrDefault(in.readByte(), new ArrayList<>()));
            }
            out.writeBoolean(inbox);
            out.writeInt(messages.size());
            for (byte[] message : messages) {
                out.write(message);
            }
            return type;
        }
        case SEND: {
            boolean inbox = in.readBoolean();
            byte board = in.readByte();
            byte[] message = in.readAllBytes();
            DataInputStream fields = new DataInputStream(new ByteArrayInputStream(message));
            fields.readUTF();
            String recipient = fields.readUTF();
            if (inbox) {
                Account to = accounts.get(recipient);
                if (to == null) {
                    throw new Refusal("Unknown player " + recipient + ".");
                }
                to.inbox.add(message);
            } else {
                boards.computeIfAbsent(board, b -> new ArrayList<>()).add(message);
            }
            out.writeBoolean(inbox);
            out.writeByte(board);
            return type;
        }
        case SEARCH:
            return search(user, in, out);
        case ACCEPT: {
            Seat seat = seats.get(user);
            if (seat == null || seat.cancelled) {
                seats.remove(user);
                out.writeByte(2);
            } else {
                seat.accepted = true;
                out.writeByte(seat.opponent.accepted ? 1 : 0);
            }
            return type;
        }
        case CANCEL: {
            searches.remove(user);
            Seat seat = seats.remove(user);
            if (seat != null) {
                seat.opponent.cancelled = true;
            }
            return type;
        }
        case POLL: {
            Seat seat = seats.get(user);
            if (seat == null) {
                out.writeInt(1);
                out.writeByte(-2);
                out.writeBoolean(true);
                out.writeUTF("Your game is no longer on the server.");
                out.writeByte(0);
            } else {
                out.writeInt(seat.packets.size());
                for (byte[] packet : seat.packets) {
                    out.write(packet);
                }
                seat.packets.clear();
            }
            return type;
        }
        case PACKET: {
            Seat seat = seats.get(user);
            byte[] packet = in.readAllBytes();
            if (seat == null) {
                throw new Refusal("You are not in a game.");
            }
            seat.opponent.packets.add(packet);
            // a GameEvent (type 0) whose sender did not win: the opponent won
            if (packet[0] == 0 && packet[1] == 0) {
                Account winner = accounts.get(seat.opponent.player);
                winner.points.merge(seat.gameType, 1, Integer::sum);
            }
            return type;
        }
        default:
            throw new Refusal("Unknown request " + type + ".");
        }
    }

    /** Pairs two players searching for the same game type; a search seen less often than every 5 s is over. */
    private byte search(String user, DataInputStream in, DataOutputStream out) throws IOException {
        long now = System.currentTimeMillis();
        byte gameType = in.readByte();
        in.readInt();
        String wanted = in.readUTF();
        Seat seat = seats.get(user);
        if (seat != null && !seat.announced) {
            seat.announced = true;
            found(seat, out);
            return SEARCH;
        }
        seats.remove(user);
        Search mine = searches.get(user);
        if (mine == null || mine.lastSeen + 5000 < now) {
            mine = new Search();
            mine.started = now;
            searches.put(user, mine);
        }
        mine.lastSeen = now;
        mine.gameType = gameType;
        mine.wanted = wanted;
        for (Iterator<Map.Entry<String, Search>> it = searches.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Search> other = it.next();
            Search them = other.getValue();
            String name = other.getKey();
            if (!name.equals(user) && them.gameType == gameType && them.lastSeen + 5000 >= now
                    && (wanted.isEmpty() || wanted.equals(name)) && (them.wanted.isEmpty() || them.wanted.equals(user))) {
                it.remove();
                searches.remove(user);
                Seat a = new Seat(), b = new Seat();
                a.player = user;
                b.player = name;
                a.opponent = b;
                b.opponent = a;
                a.gameType = b.gameType = gameType;
                a.announced = true;
                seats.put(user, a);
                seats.put(name, b);
                found(a, out);
                return SEARCH;
            }
        }
        if (mine.started + searchMillis < now) {
            searches.remove(user);
            out.writeByte(2);
        } else {
            out.writeByte(0);
        }
        return SEARCH;
    }

    private void found(Seat seat, DataOutputStream out) throws IOException {
        Account opponent = accounts.get(seat.opponent.player);
        out.writeByte(1);
        out.writeUTF(seat.opponent.player);
        out.writeUTF(opponent.greeting);
        out.writeInt(opponent.points.getOrDefault(seat.gameType, 0));
        out.writeInt(0);
    }
}
