// Stand-in for the game's HTTP server (handler.cgi), which can't be had here: a plain stand-in that lets the
// client run. It listens on 127.0.0.1 (port on the command line; the client reaches it through
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), keeps a small world in memory and answers every action with
// the reply layout that the client parses. SMS purchases are never credited: nothing is paid here.
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {
    /** A unit (T.MapObject, plus the map cell and count of T.Unit). */
    static class Unit {
        int id, mapX, mapY, count = 1;
        byte type, defense, moves, flags;
        short hp, attack, damage, width = 1, maxHp, tag;

        Unit(int id, int type, int x, int y, int hp, int attack, int damage, int defense, int moves) {
            this.id = id;
            this.type = (byte) type;
            this.mapX = x;
            this.mapY = y;
            this.hp = this.maxHp = (short) hp;
            this.attack = (short) attack;
            this.damage = (short) damage;
            this.defense = (byte) defense;
            this.moves = (byte) moves;
        }
    }

    static class Message {
        int id, time, count;
        String sender, text;
        byte flags, kind;
    }

    static class Account {
        String login, password, email, sid;
        int version = 1, money = 1000, gems = 10, actionPoints = 50, homeX = 20, homeY = 20;
        byte[] skills = {1, 1, 1, 1};
        short skill5 = 1;
        byte buildType = 0, buildHours = -1;
        String clan = "";
        boolean clanLeader;
        boolean kingdom = true;
        int kingdomX = 20, kingdomY = 20;
        List<Unit> units = new ArrayList<>();
        List<int[]> stored = new ArrayList<>(); // T.DataRecord: index, type, level, offset, count
        List<Integer> cards = new ArrayList<>();
        List<byte[]> replays = new ArrayList<>();
        int score;
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    final Map<Integer, List<Message>> channels = new HashMap<>();
    final Map<String, List<String>> clans = new HashMap<>();
    final List<Unit> foreign = new ArrayList<>();
    final Map<Integer, Integer> stock = new HashMap<>(); // the item shop's items; item 3 is sold out
    final int[] stackCell = {22, 20};
    final int[] town = {24, 22, 301, 3}; // x, y, id, garrison
    final int[] site = {18, 22, 401, 5}; // x, y, id, amount
    final int[] object = {21, 23, 501};
    int nextId = 1000, nextMessage = 1, configVersion = 1, pvpOffer = 601;
    boolean pvpJoined;

    public GameServer() {
        addAccount("player", "secret1", "player@example.org");
        Account rival = addAccount("rival", "rival", "rival@example.org");
        rival.score = 40;
        rival.skills = new byte[] {2, 2, 2, 2}; // an average skill of 2 may write messages
        rival.skill5 = 2;
        rival.gems = 3;
        foreign.add(new Unit(nextId++, 2, stackCell[0], stackCell[1], 30, 4, 3, 1, 3));
        foreign.add(new Unit(nextId++, 3, stackCell[0], stackCell[1], 25, 3, 2, 1, 3));
        for (int cid = 0; cid < 6; cid++) {
            channels.put(cid, new ArrayList<Message>());
            post(cid, "rival", "Welcome to channel " + cid, (byte) 0);
        }
        for (int i = 1; i <= 11; i++) post(2, "herald", "News " + i, (byte) 0);
        post(0, "rival", "Wolves", (byte) 1); // an invitation carries the clan name
        stock.put(1, 9);
        stock.put(2, 9);
        clans.put("Wolves", new ArrayList<String>());
        clans.get("Wolves").add("rival");
    }

    Account addAccount(String login, String password, String email) {
        Account a = new Account();
        a.login = login;
        a.password = password;
        a.email = email;
        a.units.add(new Unit(nextId++, 1, a.homeX, a.homeY, 40, 5, 4, 2, 4));
        a.units.add(new Unit(nextId++, 2, a.homeX + 1, a.homeY, 30, 4, 3, 1, 3));
        a.stored.add(new int[] {0, 3, 1, 0, 1});
        a.cards.add(1);
        accounts.put(login, a);
        return a;
    }

    void post(int cid, String sender, String text, byte flags) {
        Message m = new Message();
        m.id = nextMessage++;
        m.time = (int) (System.currentTimeMillis() / 1000);
        m.sender = sender;
        m.text = text;
        m.flags = flags;
        channels.get(cid).add(0, m);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        start(port);
        System.out.println("stand-in game server on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        final GameServer world = new GameServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", (HttpExchange ex) -> {
            byte[] reply;
            try {
                Map<String, String> q = new HashMap<>();
                String raw = ex.getRequestURI().getRawQuery();
                for (String kv : (raw == null ? "" : raw).split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) q.put(kv.substring(0, eq), kv.substring(eq + 1));
                }
                byte[] body = readAll(ex.getRequestBody());
                synchronized (world) {
                    reply = world.handle(q, new DataInputStream(new java.io.ByteArrayInputStream(body)));
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = new byte[] {(byte) 0xC0};
            }
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        http.start();
        return http;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    static int num(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    static int[] list(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.isEmpty()) return new int[0];
        String[] parts = v.split("[+ ,]");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Integer.parseInt(parts[i]);
        return out;
    }

    /** One request: the reply body, result code first. */
    byte[] handle(Map<String, String> q, DataInputStream in) throws IOException {
        String action = q.get("a");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Account me = sessions.get(q.get("sid"));
        System.out.println("request " + q);
        switch (action) {
            case "l": {
                String login = in.readUTF(), password = in.readUTF();
                Account a = accounts.get(login);
                if (a == null || !a.password.equals(password)) return new byte[] {4};
                return loggedIn(a, out, bytes);
            }
            case "r": {
                String login = in.readUTF(), password = in.readUTF(), email = in.readUTF();
                if (accounts.containsKey(login)) return new byte[] {5};
                return loggedIn(addAccount(login, password, email), out, bytes);
            }
            case "cp": {
                Account a = accounts.get(in.readUTF());
                String old = in.readUTF(), fresh = in.readUTF();
                if (a == null || !a.password.equals(old)) return new byte[] {4};
                a.password = fresh;
                out.writeByte(1);
                return bytes.toByteArray();
            }
            case "gi": {
                out.writeByte(1);
                byte[] png = blankPng(32, 32);
                out.writeShort(png.length);
                out.write(png);
                return bytes.toByteArray();
            }
            case "c": {
                int n = num(q, "n");
                out.writeByte(1);
                out.writeShort(n);
                for (int i = 0; i < n; i++) {
                    int bx = in.readInt(), by = in.readInt();
                    out.writeInt(bx);
                    out.writeInt(by);
                    for (int k = 0; k < 64; k++) out.writeByte(terrain(bx * 8 + k / 8, by * 8 + k % 8));
                }
                return bytes.toByteArray();
            }
            default:
                break;
        }
        if (me == null) return new byte[] {2};
        out.writeByte(1);
        int[] xs = list(q, "x"), ys = list(q, "y");
        Unit unit = find(me, num(q, "id"));
        switch (action) {
            case "s": case "et": case "eni": case "dp":
                if (action.equals("dp")) me.kingdom = false;
                if (action.equals("eni")) me.version = 2;
                writeState(me, out);
                break;
            case "esi":
                me.version = 1;
                writeState(me, out);
                writeConfig(out);
                break;
            case "bp":
                me.kingdom = true;
                me.kingdomX = num(q, "x");
                me.kingdomY = -num(q, "y");
                writeState(me, out);
                break;
            case "sc":
                if (num(q, "s") == 0 && town[3] == 0) town[3] = -1; // razed
                out.writeByte(0);
                writeState(me, out);
                break;
            case "m": {
                int last = xs.length - 1;
                unit.mapX = xs[last];
                unit.mapY = ys[last];
                unit.moves = (byte) Math.max(0, unit.moves - last);
                out.writeByte(unit.moves);
                writeTables(me, out);
                break;
            }
            case "u":
                writeZone(num(q, "x"), num(q, "y"), out);
                break;
            case "a": case "he": case "hm": case "ca": case "ac": case "acm": {
                if (xs.length > 1) {
                    unit.mapX = xs[xs.length - 1];
                    unit.mapY = ys[ys.length - 1];
                    unit.moves = (byte) Math.max(0, unit.moves - (xs.length - 1));
                    out.writeByte(unit.moves);
                    writeTables(me, out);
                }
                me.actionPoints = Math.max(0, me.actionPoints - 1);
                if (action.equals("acm")) out.writeInt(me.actionPoints);
                boolean hit = !action.equals("he");
                Unit target = foreign.isEmpty() ? null : foreign.get(0);
                if (hit && target != null && !action.startsWith("ac")) {
                    target.hp -= Math.max(1, unit.attack - target.defense);
                    if (target.hp <= 0) foreign.remove(0);
                    unit.hp -= Math.max(0, target.damage - unit.defense);
                } else if (!hit) {
                    unit.hp = unit.maxHp;
                } else if (action.startsWith("ac")) {
                    int[] place = num(q, "uid") == town[2] ? town : site;
                    place[3] = Math.max(0, place[3] - Math.max(1, unit.attack / 2));
                }
                boolean targetLeft = target != null && foreign.contains(target);
                writeAction(unit, targetLeft, out);
                writeZone(xs.length > 0 ? xs[xs.length - 1] : stackCell[0], ys.length > 0 ? ys[ys.length - 1] : stackCell[1], out);
                if (action.startsWith("ac") || action.equals("a")) {
                    if ((unit.flags & 1) != 0) writeStored(new int[] {me.stored.size(), unit.type, 1, 0, 1}, out);
                }
                if (action.startsWith("ac")) {
                    out.writeShort((num(q, "uid") == town[2] ? town : site)[3]);
                } else if (!action.equals("a")) {
                    out.writeInt(me.actionPoints);
                }
                me.replays.add(logEntry(me.replays.size() + 1, unit, target));
                break;
            }
            case "h": case "rs": {
                Unit fresh;
                if (action.equals("h")) {
                    fresh = new Unit(nextId++, num(q, "type"), me.homeX, me.homeY, 30, 4, 3, 1, 3);
                    me.money -= 100;
                } else {
                    int[] rec = me.stored.remove(Math.min(num(q, "id"), me.stored.size() - 1));
                    fresh = new Unit(nextId++, rec[1], me.homeX, me.homeY, 30, 4, 3, 1, 3);
                }
                me.units.add(fresh);
                writeUnit(fresh, out);
                out.writeInt(me.money);
                out.writeShort(0);
                break;
            }
            case "b":
                me.buildType = (byte) num(q, "bt");
                me.buildHours = 2;
                me.money -= 50;
                out.writeByte(me.buildType);
                out.writeByte(me.buildHours);
                out.writeInt(me.money);
                break;
            case "cb":
                me.buildType = 0;
                me.buildHours = -1;
                break;
            case "d":
                if (unit != null) {
                    me.units.remove(unit);
                    if ((unit.flags & 1) != 0) writeStored(new int[] {me.stored.size(), unit.type, 1, 0, 1}, out);
                }
                break;
            case "sh":
                if (unit != null) {
                    unit.flags |= 1;
                    me.money -= 10;
                }
                out.writeInt(me.money);
                out.writeInt(me.gems);
                break;
            case "uh":
                if (num(q, "d") == 1 && num(q, "id") < me.stored.size()) me.stored.remove(num(q, "id"));
                else if (unit != null) unit.flags &= ~1;
                break;
            case "re": {
                Unit into = find(me, num(q, "tid"));
                if (unit != null && into != null) {
                    into.count += unit.count;
                    me.units.remove(unit);
                }
                break;
            }
            case "tu":
                if (unit != null) {
                    me.units.remove(unit);
                    me.stored.add(new int[] {me.stored.size(), unit.type, 1, 0, 1});
                }
                break;
            case "ms": {
                String text = in.readUTF(), to = in.readUTF();
                int cid = num(q, "cid");
                post(cid, me.login, to.isEmpty() ? text : "@" + to + ": " + text, (byte) 0);
                if (num(q, "mnum") > 0) writePage(channels.get(cid), Integer.MAX_VALUE, false, num(q, "mnum"), out);
                else out.writeShort(0); // mnum: how many of the newest messages the client wants back
                break;
            }
            case "ml":
                writePage(channels.get(num(q, "cid")), num(q, "first_id"), num(q, "b") == 1, num(q, "num"), out);
                break;
            case "md": {
                List<Message> list = channels.get(num(q, "cid"));
                if (num(q, "id") == -1) {
                    list.clear();
                    break;
                }
                for (Iterator<Message> it = list.iterator(); it.hasNext();)
                    if (it.next().id == num(q, "id")) it.remove();
                writePage(list, num(q, "rid"), false, num(q, "num"), out); // the page that was on screen
                break;
            }
            case "kp":
                if (num(q, "pid") != -1) pvpJoined = false;
                writePage(channels.get(3), Integer.MAX_VALUE, false, 10, out);
                break;
            case "gh":
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(0);
                out.writeUTF("~BHelp " + num(q, "id") + "~b~nThe help page for topic " + num(q, "id") + ".");
                break;
            case "hi": {
                int first = num(q, "first_id");
                List<byte[]> page = new ArrayList<>();
                for (int i = me.replays.size(); i >= 1 && page.size() < 20; i--)
                    if (first <= 0 || first == Integer.MAX_VALUE || i <= first) page.add(me.replays.get(i - 1));
                out.writeInt(me.replays.size());
                out.writeShort(page.size());
                if (page.isEmpty()) break;
                for (byte[] entry : page) out.write(entry);
                out.writeShort(1);
                out.writeInt(me.units.isEmpty() ? 0 : me.units.get(0).id);
                out.writeUTF(me.login);
                out.writeUTF("");
                break;
            }
            case "wl": case "gbf":
                out.writeShort(2);
                writeQuest(701, "Caves", "Clear the caves", false, 1, out);
                writeQuest(702, "Tower", "Take the tower", false, 0, out);
                break;
            case "gs": {
                List<Account> all = new ArrayList<>(accounts.values());
                all.sort((x, y) -> y.score - x.score);
                out.writeInt(num(q, "f"));
                out.writeInt(num(q, "l"));
                out.writeShort(all.size() + 1);
                out.writeInt(all.indexOf(me) + 1);
                out.writeInt(me.score);
                out.writeUTF(me.login);
                for (int i = 0; i < all.size(); i++) {
                    out.writeInt(i + 1);
                    out.writeInt(all.get(i).score);
                    out.writeUTF(all.get(i).login);
                }
                break;
            }
            case "ai": {
                String clan = in.readUTF();
                if (num(q, "ia") == 1 && clans.containsKey(clan)) {
                    me.clan = clan;
                    me.clanLeader = false;
                    clans.get(clan).add(me.login);
                }
                break;
            }
            case "cc": {
                String name = in.readUTF();
                me.clan = name;
                me.clanLeader = true;
                me.gems -= 5;
                clans.put(name, new ArrayList<String>());
                clans.get(name).add(me.login);
                break;
            }
            case "dc":
                clans.remove(me.clan);
                me.clan = "";
                me.clanLeader = false;
                break;
            case "lc":
                if (clans.containsKey(me.clan)) clans.get(me.clan).remove(me.login);
                me.clan = "";
                me.clanLeader = false;
                break;
            case "iuc": case "euc": {
                String who = in.readUTF();
                List<String> members = clans.get(me.clan);
                if (members != null && action.equals("iuc")) members.add(who);
                if (members != null && action.equals("euc")) members.remove(who);
                break;
            }
            case "lcu": {
                List<String> members = clans.containsKey(me.clan) ? clans.get(me.clan) : new ArrayList<String>();
                out.writeShort(members.size());
                for (String m : members) {
                    Account a = accounts.get(m);
                    out.writeUTF(m);
                    out.writeInt(a == null ? 0 : a.homeX);
                    out.writeInt(a == null ? 0 : a.homeY);
                    out.writeInt(a == null ? 0 : a.score);
                }
                break;
            }
            case "spvp":
                if (pvpJoined) {
                    out.writeByte(1);
                    writeState(me, out);
                } else {
                    out.writeByte(0);
                    out.writeInt(20);
                }
                break;
            case "cbt": case "jb":
                pvpJoined = true;
                break;
            case "lb":
                pvpJoined = false;
                break;
            case "sb":
                me.version = 3;
                out.writeByte(0);
                writeState(me, out);
                break;
            case "acard":
                if (unit != null) unit.tag = (short) num(q, "cid");
                writeUnit(unit, out);
                break;
            case "bcard": case "bcards": {
                // A chest (bcard) holds an item for its price in gems: item 2, or the rare item 3 for 20 gems. The
                // item shop sells each item for its price in gold (10 * id, as writeRank tells the client) while
                // it has the item in stock. A purchase that can't be paid or served buys nothing.
                boolean chest = action.equals("bcard");
                int[] ids = chest ? new int[] {num(q, "cost") >= 20 ? 3 : 2, 1} : list(q, "ids");
                int gems = chest ? num(q, "cost") : 0, gold = 0;
                boolean inStock = true;
                List<Integer> bought = new ArrayList<>();
                for (int i = 0; i + 1 < ids.length; i += 2) {
                    inStock &= chest || ids[i + 1] <= stock.getOrDefault(ids[i], 0);
                    for (int k = 0; k < ids[i + 1]; k++) bought.add(ids[i]);
                    gold += chest ? 0 : 10 * ids[i] * ids[i + 1];
                }
                if (!inStock || gold > me.money || gems > me.gems) {
                    bought.clear();
                    gold = gems = 0;
                }
                for (int id : bought) if (!chest) stock.put(id, stock.get(id) - 1);
                me.money -= gold;
                me.gems -= gems;
                me.cards.addAll(bought);
                out.writeShort(bought.size());
                for (int id : bought) writeRank(id, out);
                out.writeInt(me.gems);
                out.writeInt(me.money);
                break;
            }
            case "gpn":
                out.writeInt(5555);
                out.writeUTF("PAY " + num(q, "cid") + " ");
                out.writeUTF("Send an SMS to buy gems: {button}");
                break;
            case "eg": {
                int n = Math.min(num(q, "n"), me.gems);
                me.gems -= n;
                me.money += 100 * n;
                out.writeInt(me.money);
                out.writeInt(me.gems);
                break;
            }
            default:
                return new byte[] {(byte) 0xC0};
        }
        return bytes.toByteArray();
    }

    byte[] loggedIn(Account a, DataOutputStream out, ByteArrayOutputStream bytes) throws IOException {
        a.sid = "S" + (nextId++);
        sessions.put(a.sid, a);
        out.writeByte(1);
        out.writeShort(0);
        out.writeUTF(a.sid);
        out.writeUTF("id-" + a.login);
        writeState(a, out);
        writeConfig(out);
        return bytes.toByteArray();
    }

    Unit find(Account a, int id) {
        for (Unit u : a.units) if (u.id == id) return u;
        return a.units.isEmpty() ? null : a.units.get(0);
    }

    static int terrain(int x, int y) {
        int h = (x * 31 + y * 17) & 0xff;
        return h % 23 == 0 ? 3 : h % 3 == 0 ? 1 : 0;
    }

    /** T.GameState. */
    void writeState(Account a, DataOutputStream out) throws IOException {
        out.writeInt(a.version);
        out.writeInt(a.money);
        out.writeInt(a.gems);
        out.writeInt(a.actionPoints);
        out.writeInt(0);
        out.writeInt(a.homeX);
        out.writeInt(a.homeY);
        out.write(a.skills);
        out.writeByte(0);
        out.writeShort(a.skill5);
        out.writeByte(a.buildType);
        out.writeByte(a.buildHours);
        out.writeUTF("");
        out.writeShort(0);
        out.writeShort(a.units.size());
        out.writeShort(10);
        out.writeByte(a.version == 1 ? 0 : 2 | (a.version == 3 ? 1 : 0));
        out.writeInt(a.version == 3 ? 60 : 0);
        out.writeUTF(a.clan);
        out.writeShort(a.units.size());
        for (Unit u : a.units) writeUnit(u, out);
        out.writeByte(a.stored.size());
        for (int[] r : a.stored) writeStored(r, out);
        writeTables(a, out);
        out.writeShort(0);
        out.writeInt(nextMessage - 1);
        out.writeShort(0);
        out.writeInt(a.replays.size());
        out.writeUTF("");
        out.writeByte(0);
        out.writeByte((a.kingdom ? 8 : 0) | (a.clanLeader ? 16 : 0));
        out.writeInt(0); // T.Log: unused int, no entries, no names
        out.writeShort(0);
        out.writeShort(0);
        if (a.kingdom) {
            out.writeInt(a.kingdomX);
            out.writeInt(a.kingdomY);
            out.writeInt(3);
            out.writeInt(0);
            out.writeInt(100);
        }
        out.writeByte(a.cards.size());
        for (int id : a.cards) out.writeInt(id);
    }

    /** T.Config: unit types, item types (the first is skipped by the client), AP costs, version, SMS products. */
    void writeConfig(DataOutputStream out) throws IOException {
        out.writeByte(12);
        for (int t = 0; t < 12; t++) {
            out.writeByte(t);
            out.writeByte(1 + t % 3);
            out.writeShort(30 + t);
            out.writeShort(4 + t % 4);
            out.writeShort(2 + t % 3);
            out.writeByte(3);
            out.writeShort(3);
            out.writeShort(100 + 10 * t);
            out.writeByte(1);
            out.writeShort(10);
            out.writeByte(t % 4);
            out.writeUTF("Unit type " + t);
        }
        out.writeByte(6);
        for (int t = 0; t < 6; t++) { // ItemType: cost, build time, requirement, available, recruitable
            out.writeShort(50 * t);
            out.writeShort(2);
            out.writeShort(t);
            out.writeBoolean(true);
            out.writeBoolean(true);
        }
        for (int t = 0; t < 5; t++) out.writeShort(2 + t);
        out.writeInt(configVersion);
        out.writeUTF("Gems x10:1,Gems x50:2");
    }

    /** T.DataTables: objects and sites, names, foreign stacks, towns, ranks. */
    void writeTables(Account a, DataOutputStream out) throws IOException {
        out.writeShort(2);
        out.writeInt(object[2]);
        out.writeByte(0);
        out.writeInt(object[0]);
        out.writeInt(object[1]);
        out.writeInt(7);
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(site[2]);
        out.writeByte(1);
        out.writeInt(site[0]);
        out.writeInt(site[1]);
        out.writeInt(site[3]);
        out.writeInt(7200);
        out.writeInt(2);
        out.writeShort(2);
        out.writeInt(1);
        out.writeUTF("Old mill");
        out.writeUTF("A mill by the river");
        out.writeInt(2);
        out.writeUTF("Ruins");
        out.writeUTF("Ruins of a fort");
        out.writeShort(foreign.isEmpty() ? 0 : 1);
        if (!foreign.isEmpty()) {
            out.writeInt(stackCell[0]);
            out.writeInt(stackCell[1]);
            out.writeInt(7);
            out.writeByte(foreign.size());
            writeObject(foreign.get(0), out);
        }
        out.writeShort(town[3] < 0 ? 0 : 1);
        if (town[3] >= 0) {
            out.writeInt(town[0]);
            out.writeInt(town[1]);
            out.writeInt(town[2]);
            out.writeShort(town[3]);
            out.writeByte(0);
            out.writeByte(3);
            out.writeUTF("Riverton");
        }
        out.writeShort(3);
        for (int id = 1; id <= 3; id++) writeRank(id, out);
    }

    static void writeRank(int id, DataOutputStream out) throws IOException {
        out.writeInt(id);
        out.writeInt(49);
        out.writeInt(0);
        out.writeUTF("Card " + id);
        out.writeUTF("Rank " + id);
        out.writeInt(4 + id % 3);
        out.writeInt(0);
        out.writeShort(10 * id);
        out.writeShort(0);
    }

    static void writeObject(Unit u, DataOutputStream out) throws IOException {
        out.writeInt(u.id);
        out.writeByte(u.type);
        out.writeShort(u.hp);
        out.writeByte(u.defense);
        out.writeByte(u.moves);
        out.writeByte(u.flags);
        out.writeShort(u.attack);
        out.writeShort(u.damage);
        out.writeShort(u.width);
        out.writeShort(u.maxHp);
        out.writeShort(u.tag);
        out.writeByte(0);
    }

    static void writeUnit(Unit u, DataOutputStream out) throws IOException {
        writeObject(u, out);
        out.writeInt(u.mapX);
        out.writeInt(u.mapY);
        out.writeInt(u.count);
    }

    static void writeStored(int[] r, DataOutputStream out) throws IOException {
        out.writeInt(r[0]);
        out.writeByte(r[1]);
        out.writeByte(r[2]);
        out.writeInt(r[3]);
        out.writeInt(r[4]);
    }

    /** T.Zone: the units standing on a cell. */
    void writeZone(int x, int y, DataOutputStream out) throws IOException {
        List<Unit> here = new ArrayList<>();
        if (x == stackCell[0] && y == stackCell[1]) here.addAll(foreign);
        out.writeInt(0);
        out.writeByte(here.size());
        for (Unit u : here) writeObject(u, out);
    }

    /** T.Action: the acting unit's result (flags 0x08 = it survived, 0x80 = the target is still there). */
    static void writeAction(Unit u, boolean targetLeft, DataOutputStream out) throws IOException {
        byte flags = (byte) ((u.hp > 0 ? 0x08 : 0) | (targetLeft ? 0x80 : 0));
        out.writeByte(flags);
        out.writeByte(u.type);
        out.writeShort(u.hp);
        out.writeInt(u.count);
        out.writeByte(u.moves);
        out.writeShort(u.attack);
        out.writeShort(u.hp);
        if ((flags & 0x01) != 0 || (flags & 0x80) == 0) {
            out.writeInt(0);
            out.writeInt(0);
            out.writeByte(0);
        }
        out.writeByte(0);
    }

    static byte[] logEntry(int id, Unit u, Unit target) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        out.writeInt(u.type);
        out.writeByte(0);
        out.writeInt(u.id);
        out.writeShort(u.hp);
        out.writeShort(target == null ? 0 : target.hp);
        out.writeShort(u.attack);
        out.writeShort(u.damage);
        out.writeInt(target == null ? 0 : target.id);
        out.writeByte(0);
        out.writeBoolean(true);
        out.writeByte(0);
        out.writeInt(u.mapX);
        out.writeInt(u.mapY);
        out.writeInt(target == null ? 0 : target.mapX);
        out.writeInt(target == null ? 0 : target.mapY);
        out.writeInt((int) (System.currentTimeMillis() / 1000));
        out.writeByte(0);
        out.writeBoolean(false);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    static void writeQuest(int id, String name, String text, boolean done, int stage, DataOutputStream out)
            throws IOException {
        out.writeInt(id);
        out.writeUTF(name);
        out.writeUTF(text);
        out.writeByte(done ? 1 : 0);
        out.writeShort(stage);
    }

    /** short n, then T.MsgPage(n): the newest messages at or below the given id (with newer: those just above it). */
    static void writePage(List<Message> all, int from, boolean newer, int size, DataOutputStream out)
            throws IOException {
        List<Message> page = new ArrayList<>();
        for (Message m : all)
            if (newer ? m.id > from : m.id <= from) page.add(m);
        int n = Math.min(Math.max(size, 1), page.size());
        page = newer ? page.subList(page.size() - n, page.size()) : page.subList(0, n);
        out.writeShort(page.size());
        out.writeShort(-1);
        out.writeShort(0);
        out.writeInt(page.isEmpty() || page.get(0) == all.get(0) ? -1 : from); // -1: nothing newer
        for (Message m : page) {
            out.writeInt(m.id);
            out.writeInt(m.time);
            out.writeInt(m.count);
            out.writeUTF(m.sender);
            out.writeUTF(m.text);
            out.writeByte(m.flags);
            out.writeByte(m.kind);
        }
    }

    static byte[] blankPng(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }
}
