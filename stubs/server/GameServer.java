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
        List<Integer> items = new ArrayList<>(); // rank (card) ids applied to the unit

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
        int kingdomX = 30, kingdomY = 20, kingdomUses = 3; // the portal, ten cells east of the castle
        List<Unit> units = new ArrayList<>();
        List<int[]> stored = new ArrayList<>(); // T.DataRecord: index, type, level, offset, count
        List<Integer> cards = new ArrayList<>();
        List<byte[]> replays = new ArrayList<>();
        int score;
        String world = ""; // the quest or battle an instance world (version 2 or 3) is about
        long rivalTurnEnds; // in a battle: 0 on the player's turn, else when the rival's turn ends
        boolean battleOver;
        byte[] turnLog; // in a battle: the T.LogEntry of the rival's last move
        boolean outdated; // the client that logged in is older than the newest one: the state's update bit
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
    final int stackOwner = 7;
    String townOwner = "Lord Riverton";
    static final int[] AP_COST = {2, 3, 4, 5, 6}; // spell, mass spell, heal, mass heal, join (config F..J)
    int nextId = 1000, nextMessage = 1, configVersion = 1, pvpOffer = 601;
    int newestVersion, oldestVersion; // the client versions of the command line; 0: none
    final List<Account> lobby = new ArrayList<>(); // the players of the open PvP battle, its owner first

    public GameServer() throws IOException {
        addAccount("player", "secret1", "player@example.org");
        Account rival = addAccount("rival", "rival", "rival@example.org");
        rival.score = 40;
        foreign.add(new Unit(nextId++, 2, stackCell[0], stackCell[1], 30, 4, 3, 1, 3));
        foreign.add(new Unit(nextId++, 3, stackCell[0], stackCell[1], 25, 3, 2, 1, 3));
        rival.replays.add(logEntry(1, rival.units.get(0), foreign.get(0)));
        // The rival is a veteran: skills 4 and 5 at 3, a wounded level-3 archer, and a level-3 healer
        // (type 5, no attack range), as the spells and mass heal need.
        rival.skills = new byte[] {2, 2, 2, 3}; // and an average skill over 2: it may write messages
        rival.skill5 = 3;
        rival.gems = 3;
        rival.actionPoints = 30;
        rival.units.get(0).hp = 25;
        rival.units.get(0).defense = 3;
        rival.units.get(1).flags = 1; // kept at home: its attack replies carry its reward record
        for (Unit u : rival.units) u.moves = 10;
        rival.units.add(new Unit(nextId++, 5, rival.homeX + 1, rival.homeY + 1, 30, 2, 1, 3, 10));
        Account keeper = addAccount("keeper", "keeper1", "keeper@example.org");
        keeper.skills[3] = 5; // a level-5 skill 4 and a level-10 first hero: that hero may summon others (cmd 97)
        keeper.units.get(0).defense = 10;
        keeper.kingdomX = keeper.homeX; // its portal stands on the castle cell: heroes hired there stand on it too
        keeper.kingdomY = keeper.homeY;
        for (int cid = 0; cid < 6; cid++) {
            channels.put(cid, new ArrayList<Message>());
            post(cid, "rival", "Welcome to channel " + cid, (byte) 0);
        }
        for (int i = 1; i <= 11; i++) post(2, "herald", "News " + i, (byte) 0);
        post(0, "rival", "Wolves", (byte) 1); // an invitation carries the clan name
        stock.put(1, 9);
        stock.put(2, 9);
        // Channel 4 announces the rival's open battle: kind 4, a '|'-separated record, count = the offer id;
        // its last field is how many heroes each side brings.
        post(4, "rival", "Arena of rival|2|1|open|1 of 2|Heroes fight to the end|50 gold|2|", (byte) 2);
        channels.get(4).get(0).kind = 4;
        channels.get(4).get(0).count = pvpOffer;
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
        start(port, args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("stand-in game server on 127.0.0.1:" + port);
    }

    /** versions: the newest client version (an older one is told of the update), then the oldest still served. */
    public static HttpServer start(int port, int... versions) throws IOException {
        final GameServer world = new GameServer();
        world.newestVersion = versions.length > 0 ? versions[0] : 0;
        world.oldestVersion = versions.length > 1 ? versions[1] : 0;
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
        if (q.containsKey("v") && num(q, "v") < oldestVersion) return new byte[] {8}; // too old to be served
        switch (action) {
            case "l": {
                String login = in.readUTF(), password = in.readUTF();
                Account a = accounts.get(login);
                if (a == null || !a.password.equals(password)) return new byte[] {4};
                return loggedIn(a, num(q, "v"), out, bytes);
            }
            case "r": {
                String login = in.readUTF(), password = in.readUTF(), email = in.readUTF();
                if (accounts.containsKey(login)) return new byte[] {5};
                return loggedIn(addAccount(login, password, email), num(q, "v"), out, bytes);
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
                if (action.equals("eni")) {
                    if (num(q, "wid") != 701) return new byte[] {0x40}; // the tower quest is done: refused
                    me.version = 2;
                    me.world = "Caves";
                }
                if (action.equals("et") && me.battleOver) return new byte[] {2}; // no turn to end: the client is behind
                if (action.equals("et") && me.version == 3) me.rivalTurnEnds = System.currentTimeMillis() + 20000;
                writeState(me, out);
                break;
            case "esi":
                me.version = 1;
                me.rivalTurnEnds = 0;
                me.battleOver = false;
                me.turnLog = null;
                writeState(me, out);
                writeConfig(out);
                break;
            case "bp":
                me.kingdom = true;
                me.kingdomX = num(q, "x");
                me.kingdomY = num(q, "y"); // the client sends the map y (it shows y negated)
                me.kingdomUses = 0;
                me.money -= 200;
                me.gems -= 3;
                me.actionPoints -= 10;
                writeState(me, out);
                break;
            case "sc":
                if (num(q, "s") == 0 && town[3] == 0) town[3] = -1; // razed
                if (num(q, "s") == 1 && town[3] == 0) { // kept, for the price the capture offer named
                    townOwner = me.login;
                    me.money -= 40;
                }
                out.writeByte(0);
                writeState(me, out);
                break;
            case "m": {
                int last = xs.length - 1;
                unit.mapX = xs[last];
                unit.mapY = ys[last];
                unit.moves = (byte) Math.max(0, unit.moves - xs.length); // the path leaves out the start cell
                out.writeByte(unit.moves);
                writeTables(me, out);
                break;
            }
            case "u":
                writeZone(me, num(q, "x"), num(q, "y"), out);
                break;
            case "a": case "he": case "hm": case "ca": case "ac": case "acm": {
                // The path's last point is the target: the unit walks up to the point before it.
                int tx = xs.length > 0 ? xs[xs.length - 1] : unit.mapX, ty = ys.length > 0 ? ys[ys.length - 1] : unit.mapY;
                if (xs.length > 1) {
                    unit.mapX = xs[xs.length - 2];
                    unit.mapY = ys[ys.length - 2];
                    unit.moves = (byte) Math.max(0, unit.moves - (xs.length - 1));
                    out.writeByte(unit.moves);
                    writeTables(me, out);
                }
                boolean mass = action.equals("hm") || action.equals("ca") && num(q, "t") == 2;
                int cost = action.equals("he") ? AP_COST[2] : action.equals("hm") ? AP_COST[3]
                        : action.equals("acm") || action.equals("ca") ? AP_COST[mass ? 1 : 0] : 0;
                me.actionPoints -= cost;
                if (action.equals("acm")) out.writeInt(me.actionPoints);
                int change = 0, taken = 0, gold = 0, score = 0;
                boolean defenderLeft = true, captured = false;
                int[] place = null;
                Unit target = null;
                if (action.startsWith("ac")) {
                    place = num(q, "uid") == town[2] ? town : site;
                    change = -Math.min(1, place[3]);
                    place[3] += change;
                    defenderLeft = place[3] > 0;
                    captured = place == town && !defenderLeft;
                    score = captured ? 40 : 0;
                    gold = place == site && !defenderLeft ? 25 : 0;
                } else {
                    List<Unit> cell = unitsAt(me, tx, ty);
                    for (Unit u : cell) if (target == null || u.id == num(q, "tid")) target = u;
                    for (Unit u : cell) {
                        if (!mass && u != target) continue;
                        if (action.startsWith("h")) {
                            change += u.maxHp - u.hp;
                            u.hp = u.maxHp;
                        } else {
                            int hit = Math.min(u.hp, Math.max(1, unit.attack - u.defense));
                            change -= hit;
                            u.hp -= hit;
                        }
                    }
                    if (action.equals("a") && target != null && target.hp > 0) {
                        taken = Math.min(unit.hp, Math.max(0, target.damage - unit.defense));
                        unit.hp -= taken;
                    }
                    defenderLeft = target == null || target.hp > 0;
                    for (Iterator<Unit> it = foreign.iterator(); it.hasNext();)
                        if (it.next().hp <= 0) {
                            it.remove();
                            gold += 10;
                        }
                }
                if (unit.hp <= 0) me.units.remove(unit);
                me.gems += gold; // the client adds it to the currency of the third int of T.GameState
                writeAction(unit, defenderLeft, captured, change, -taken, gold, score, me.units.size(), out);
                writeZone(me, tx, ty, out);
                if (action.startsWith("ac") || action.equals("a")) {
                    if ((unit.flags & 1) != 0) writeStored(new int[] {me.stored.size(), unit.type, 1, 0, 1}, out);
                }
                if (place != null) {
                    out.writeShort(place[3]);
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
                    me.money -= 30 + num(q, "type"); // the config's costs: 30 + type gold, type % 4 gems
                    me.gems -= num(q, "type") % 4;
                } else {
                    int[] rec = stored(me, num(q, "id"));
                    me.stored.remove(rec);
                    fresh = new Unit(nextId++, rec[1], me.homeX, me.homeY, 30, 4, 3, rec[2], 3);
                    me.money -= rec[4];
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
                me.money -= 50 * me.buildType; // the config's cost of skill bt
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
                    if ((unit.flags & 1) != 0) {
                        int[] rec = {nextId++, unit.type, unit.defense, 0, 1};
                        me.stored.add(rec);
                        writeStored(rec, out);
                    }
                }
                break;
            case "sh":
                if (unit != null) {
                    unit.flags |= 1;
                    me.money -= (30 + unit.type) * (unit.defense + 10) / 10;
                    me.gems -= 1;
                }
                out.writeInt(me.money);
                out.writeInt(me.gems);
                break;
            case "uh":
                if (num(q, "d") == 1) me.stored.remove(stored(me, num(q, "id")));
                else if (unit != null) unit.flags &= ~1;
                break;
            case "re": { // the hero tid is summoned to the cell of the hero id
                Unit summoned = find(me, num(q, "tid"));
                if (unit != null && summoned != null) {
                    summoned.mapX = unit.mapX;
                    summoned.mapY = unit.mapY;
                    unit.moves--;
                    me.actionPoints -= 6;
                }
                break;
            }
            case "tu": // the hero goes to the kingdom; each use costs 2 * uses + 1 gems
                if (unit != null) {
                    unit.mapX = me.kingdomX;
                    unit.mapY = me.kingdomY;
                    me.gems -= 2 * me.kingdomUses + 1;
                    me.kingdomUses++;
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
                if (num(q, "cid") == 5) {
                    writeLobby(me, out);
                    break;
                }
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
            case "kp": // the owner kicks a player; -1 (or anyone else asking) only lists the lobby again
                if (!lobby.isEmpty() && lobby.get(0) == me) lobby.removeIf(a -> a != me && pid(a) == num(q, "pid"));
                writeLobby(me, out);
                break;
            case "gh":
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(0);
                out.writeUTF("~BHelp " + num(q, "id") + "~b~nThe help page for topic " + num(q, "id") + ".~n~L" + (num(q, "id") + 1) + "|More~l");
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
                out.writeShort(page.size());
                for (byte[] entry : page) {
                    out.writeInt(java.nio.ByteBuffer.wrap(entry).getInt(4));
                    out.writeUTF(me.login);
                    out.writeUTF("");
                }
                break;
            }
            case "wl": case "gbf":
                out.writeShort(2);
                writeQuest(701, "Caves", "Clear the caves", false, 1, out);
                writeQuest(702, "Tower", "Take the tower", true, 0, out);
                break;
            case "gs": {
                List<Account> all = new ArrayList<>(accounts.values());
                all.sort((x, y) -> y.score - x.score);
                int from = num(q, "f"), to = Math.min(num(q, "l"), all.size());
                out.writeInt(num(q, "f"));
                out.writeInt(num(q, "l"));
                out.writeShort(1 + Math.max(0, to - from)); // the player's own row, then the ranks from+1..to
                out.writeInt(all.indexOf(me) + 1);
                out.writeInt(me.score);
                out.writeUTF(me.login);
                for (int i = from; i < to; i++) {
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
            case "spvp": // while the rival's turn runs: the seconds left; then its move (in the log) and the state
                if (System.currentTimeMillis() < me.rivalTurnEnds) {
                    out.writeByte(0);
                    out.writeInt((int) ((me.rivalTurnEnds - System.currentTimeMillis()) / 1000));
                    break;
                }
                if (me.rivalTurnEnds != 0 && !foreign.isEmpty()) { // the rival's stack steps right; that ends the battle
                    me.turnLog = moveEntry(foreign.get(0), stackCell[0], stackCell[1], stackCell[0] + 1, stackCell[1]);
                    stackCell[0]++;
                    me.battleOver = true;
                }
                me.rivalTurnEnds = 0;
                out.writeByte(1);
                writeState(me, out);
                break;
            case "cbt": // the rival, waiting for a fight, joins a new battle at once
                lobby.clear();
                lobby.add(me);
                lobby.add(accounts.get("rival"));
                break;
            case "jb":
                lobby.clear();
                lobby.add(accounts.get("rival"));
                lobby.add(me);
                break;
            case "lb": // the owner leaving ends the battle
                if (!lobby.isEmpty() && lobby.get(0) == me) lobby.clear();
                lobby.remove(me);
                break;
            case "sb": // only the owner starts, and not alone: else the lobby is listed again
                if (lobby.size() < 2 || lobby.get(0) != me) {
                    out.writeByte(1);
                    writeLobby(me, out);
                    break;
                }
                lobby.clear();
                me.version = 3;
                me.world = "Arena";
                me.battleOver = false;
                out.writeByte(0);
                writeState(me, out);
                break;
            case "acard":
                unit = find(me, num(q, "uid"));
                if (unit != null && me.cards.remove((Integer) num(q, "cid"))) unit.items.add(num(q, "cid"));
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

    byte[] loggedIn(Account a, int version, DataOutputStream out, ByteArrayOutputStream bytes) throws IOException {
        a.outdated = version < newestVersion;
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

    int pid(Account a) {
        return new ArrayList<>(accounts.values()).indexOf(a) + 1;
    }

    /** short n, then T.MsgPage(n) of the lobby: a kind-5 record per player, and the start button for the owner. */
    void writeLobby(Account me, DataOutputStream out) throws IOException {
        List<Message> page = new ArrayList<>();
        for (Account a : lobby) {
            Message m = new Message();
            m.id = m.count = pid(a);
            m.time = (int) (System.currentTimeMillis() / 1000);
            m.sender = a.login;
            m.text = a.login + ", " + a.units.size() + " heroes|";
            m.flags = 2;
            m.kind = 5;
            page.add(m);
        }
        if (!lobby.isEmpty() && lobby.get(0) == me) {
            Message m = new Message();
            m.id = 100;
            m.time = (int) (System.currentTimeMillis() / 1000);
            m.sender = me.login;
            m.text = "~UStart the battle|" + pvpOffer + "|-1|452|";
            page.add(0, m);
        }
        writePage(page, Integer.MAX_VALUE, false, 10, out);
    }

    /** The stored unit (T.DataRecord) with this index, else the first. */
    static int[] stored(Account a, int index) {
        for (int[] r : a.stored) if (r[0] == index) return r;
        return a.stored.get(0);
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
        out.writeShort(a.battleOver ? 0 : a.units.size()); // 0: the battle is over
        out.writeShort(10);
        long wait = a.rivalTurnEnds - System.currentTimeMillis();
        // a battle runs the turn timer (bit 0), active (bit 1) on the player's turn; seconds left in the turn
        // and bit 2: a newer client is out
        out.writeByte((a.version == 1 ? 0 : a.version == 2 ? 2 : a.rivalTurnEnds != 0 ? 1 : 3) | (a.outdated ? 4 : 0));
        out.writeInt(a.version != 3 ? 0 : a.rivalTurnEnds != 0 ? (int) Math.max(0, wait / 1000) : 60);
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
        out.writeByte((a.kingdom ? 8 : 0) | (a.clanLeader ? 16 : 0) | (a.version != 1 ? 4 : 0));
        out.writeInt(0); // T.Log: unused int, the rival's last move in a battle, no names
        out.writeShort(a.turnLog == null ? 0 : 1);
        if (a.turnLog != null) out.write(a.turnLog);
        out.writeShort(0);
        if (a.version != 1) { // the notice naming the quest or battle: id, -, name, label, value, note, limit, enabled
            out.writeInt(a.version);
            out.writeUTF("");
            out.writeUTF(a.world);
            out.writeUTF(a.world);
            out.writeUTF("Turns");
            out.writeUTF("");
            out.writeShort(10);
            out.writeByte(1);
        }
        if (a.kingdom) {
            out.writeInt(a.kingdomX);
            out.writeInt(a.kingdomY);
            out.writeInt(a.kingdomUses);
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
            out.writeShort(t == 5 ? 0 : 4 + t % 4); // type 5 is a healer: no attack range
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
        for (int cost : AP_COST) out.writeShort(cost);
        out.writeInt(configVersion);
        out.writeUTF("Gems x10:1,Gems x50:2");
    }

    /** T.DataTables: objects and sites, names, foreign stacks, towns, ranks. */
    void writeTables(Account a, DataOutputStream out) throws IOException {
        out.writeShort(site[3] > 0 ? 2 : 1);
        out.writeInt(object[2]);
        out.writeByte(0);
        out.writeInt(object[0]);
        out.writeInt(object[1]);
        out.writeInt(7);
        out.writeInt(0);
        out.writeInt(1);
        if (site[3] > 0) { // a beaten site is gone
            out.writeInt(site[2]);
            out.writeByte(1);
            out.writeInt(site[0]);
            out.writeInt(site[1]);
            out.writeInt(site[3]);
            out.writeInt(7200);
            out.writeInt(2);
        }
        out.writeShort(4); // names by id: sites' and the stack's and town's owners
        out.writeInt(1);
        out.writeUTF("Old mill");
        out.writeUTF("A mill by the river");
        out.writeInt(2);
        out.writeUTF("Ruins");
        out.writeUTF("Ruins of a fort");
        out.writeInt(stackOwner);
        out.writeUTF("Raiders");
        out.writeUTF("");
        out.writeInt(town[2]);
        out.writeUTF(townOwner);
        out.writeUTF("");
        out.writeShort(foreign.isEmpty() ? 0 : 1);
        if (!foreign.isEmpty()) {
            out.writeInt(stackCell[0]);
            out.writeInt(stackCell[1]);
            out.writeInt(stackOwner);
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
        out.writeInt(43); // the card's image: an inline icon (images.txt), so it fits one stat-bar line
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
        out.writeByte(u.items.size());
        for (int id : u.items) {
            out.writeInt(id);
            out.writeInt(0);
        }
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

    /** The units standing on a cell: the foreign stack, or the player's own units. */
    List<Unit> unitsAt(Account a, int x, int y) {
        List<Unit> here = new ArrayList<>();
        if (x == stackCell[0] && y == stackCell[1]) here.addAll(foreign);
        for (Unit u : a.units) if (u.mapX == x && u.mapY == y) here.add(u);
        return here;
    }

    /** T.Zone: the units standing on a cell. */
    void writeZone(Account a, int x, int y, DataOutputStream out) throws IOException {
        List<Unit> here = unitsAt(a, x, y);
        out.writeInt(0);
        out.writeByte(here.size());
        for (Unit u : here) writeObject(u, out);
    }

    /**
     * T.Action: the acting unit's result (flags 0x01 = a town taken, 0x08 = it survived, 0x80 = the target
     * is still there), its level, hp, count and moves, its own hp change, the target's hp change, and the
     * gold won, the price of a taken town, and the player's unit count (it replaces the one T.GameState
     * carries after the remaining minutes; 0 ends an instance).
     */
    static void writeAction(Unit u, boolean targetLeft, boolean captured, int targetChange, int ownChange,
            int gold, int price, int units, DataOutputStream out) throws IOException {
        byte flags = (byte) ((captured ? 0x01 : 0) | (u.hp > 0 ? 0x08 : 0) | (targetLeft ? 0x80 : 0));
        out.writeByte(flags);
        out.writeByte(u.defense);
        out.writeShort(u.hp);
        out.writeInt(u.count);
        out.writeByte(u.moves);
        out.writeShort(ownChange);
        out.writeShort(targetChange);
        if ((flags & 0x01) != 0 || (flags & 0x80) == 0) {
            out.writeInt(gold);
            out.writeInt(price);
            out.writeByte(0);
        }
        out.writeByte(units);
    }

    static byte[] logEntry(int id, Unit u, Unit target) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        out.writeInt(u.id); // attacker id, named in the reply's team list
        out.writeByte(0);
        out.writeInt(target == null ? 0 : target.id);
        out.writeShort(u.hp);
        out.writeShort(target == null ? 0 : target.hp);
        out.writeShort(target == null ? 0 : Math.max(0, target.damage - u.defense)); // damage taken by each side
        out.writeShort(target == null ? 0 : Math.max(1, u.attack - target.defense));
        out.writeInt(0);
        out.writeByte(u.type);
        out.writeBoolean(true);
        out.writeByte(0);
        out.writeInt(u.mapX);
        out.writeInt(u.mapY);
        out.writeInt(target == null ? 0 : target.mapX);
        out.writeInt(target == null ? 0 : target.mapY);
        out.writeInt(0);
        out.writeByte(target == null ? 0 : target.type);
        out.writeBoolean(false);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    /** T.LogEntry of kind 65: the unit moved from one cell to another. */
    static byte[] moveEntry(Unit u, int fromX, int fromY, int toX, int toY) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(u.id);
        out.writeByte(65);
        out.writeInt(0);
        out.writeShort(u.hp);
        out.writeShort(u.maxHp);
        out.writeShort(0);
        out.writeShort(0);
        out.writeInt(0);
        out.writeByte(u.type);
        out.writeBoolean(false);
        out.writeByte(u.defense);
        out.writeInt(fromX);
        out.writeInt(fromY);
        out.writeInt(toX);
        out.writeInt(toY);
        out.writeInt(0);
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
