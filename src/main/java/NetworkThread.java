/*
 * Runs a background worker that turns game actions into queued requests and executes them one at a
 * time. Each queue method sets the shared requestType, payload, followUpCommand and lastCoords
 * fields and then calls enqueueRequest, which copies them into a Settings task, resets them and
 * wakes the thread. run() scans the task vector and removes each task that is due; mode 63 goes to
 * processSms and every other mode to processRequest. processRequest posts the body over HTTP,
 * checks the first response byte and hands the rest to readResponse, which dispatches on the task
 * mode and then runs any follow-up command. Repeating tasks from enqueueTask are re-added after
 * each run until purgeTasks drops them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Only the instance with workerId 0 shows result codes, request errors and retry dialogs; other
 * instances fail silently apart from logging.
 */
public final class NetworkThread extends Thread {

    /**
     * Cleared by shutdown(); run() checks it only at the top of its loop, so a thread inside
     * wait() leaves once that wait ends.
     */
    private boolean running;
    /**
     * Time the current request began, sent as the first timing long; it becomes prevStart once a
     * request gets result 1.
     */
    private long startTime;
    /**
     * One HTTP client reused for every request; processRequest closes its output, input and
     * connection before opening the next one.
     */
    private HttpClient httpConnection;
    /**
     * Compared against 0 wherever a failure would show a dialog or handle a result code.
     */
    private int workerId;
    /**
     * Set by each queue method just before enqueueRequest, which copies it into the task mode;
     * processSms also overwrites it with the SMS task's mode.
     */
    public int requestType;
    /**
     * connectStart and responseTime bound one round trip and are zeroed in processRequest's
     * finally block; latency is their difference, kept only when a result-1 reply arrived.
     */
    private long connectStart;
    private long responseTime;
    /**
     * Start time of the last request that got result 1, sent as the second timing long.
     */
    private long prevStart;
    private long latency;
    /**
     * Body for the next enqueueRequest; methods that send no body rely on enqueueRequest having
     * reset it to null after the previous request.
     */
    private byte[] payload;
    /**
     * Body array of the task sent last; processRequest compares it by identity, not content, to
     * decide whether to append timing data.
     */
    private byte[] lastPayload;
    /**
     * Holds the response after its result byte; readResponse wraps, reads, closes and nulls it.
     */
    public InputStream inputStream = null;
    // The task whose request is on the wire; GameEngine ignores keys while it is set.
    public Settings activeTask = null;
    /**
     * Set by purgeTasks and cleared by the next task processRequest finishes.
     */
    private boolean flushing = false;
    public static String statusText = "";
    /**
     * 1000 means no follow-up; setFollowUp accepts a new value only while this still holds 1000.
     */
    public int followUpCommand = 1000;
    /**
     * Not reset by enqueueRequest, so a later task without a path still carries this array; every
     * mode that reads task.path in readResponse comes from a queue method that calls
     * buildCoordQuery.
     */
    private long[] lastCoords;
    /**
     * purgeTasks may replace the whole vector, so run() reads and removes elements under the same
     * lock.
     */
    private Vector tasks = new Vector();

    /**
     * Starts with no body and follow-up 1000, the state enqueueRequest and setFollowUp expect.
     */
    public NetworkThread(int workerId) {
        this.workerId = workerId;
        running = true;
        requestType = 0;
        payload = null;
        lastPayload = null;
        followUpCommand = 1000;
        httpConnection = new HttpClient();
    }

    /**
     * A task being processed has been removed from the vector and is not counted; a repeating task
     * is counted again once processRequest re-adds it.
     */
    public final int taskCount() {
        return tasks.size();
    }

    /**
     * Keeps only tasks that are not repeating (the one-shot requests) and drops every repeating
     * task. The flag stops the task in flight from being re-added once.
     */
    public final synchronized void purgeTasks() {
        flushing = true;
        Vector kept = new Vector();

        for(int i = 0; i < tasks.size(); ++i) {
            if(!((Settings)tasks.elementAt(i)).isRepeating()) {
                kept.addElement(tasks.elementAt(i));
            }
        }

        // Swapping in the new vector under the lock means run(), which reads elements under that
        // lock, never sees a half-filtered list.
        tasks = kept;
    }

    /**
     * Any Throwable that escapes the loop is logged and ends the thread, so no later task runs.
     */
    public final void run() {
        try {
            System.currentTimeMillis();

            while(running) {

                Settings task;
                // With nothing queued, sleep up to 10 s; enqueueRequest and queueSms notify to
                // wake it early.
                if(tasks.size() == 0) {
                    synchronized (this) {
                        wait(10000);
                    }
                } else {
                    long currentTime = System.currentTimeMillis();
                    // Starts at 60000 ms, the longest wait between scans when no task falls due
                    // sooner.
                    int timeDelay = 0x0000EA60;

                    // Run every task that is due and wait until the next one becomes due
                    for(int index = 0; index < tasks.size(); ++index) {
                        boolean due;
                        // purgeTasks swaps in a shorter vector under the same lock, so the task is
                        // read and taken out of one and the same vector.
                        synchronized(this) {
                            // Ends the pass when purgeTasks shrank the vector below the current
                            // index.
                            if(index >= tasks.size()) break;
                            // A task is due when getLastRun() + getPeriod() is at or before now.
                            // enqueueTask sets lastRun to now and period to the delay, so a
                            // delay of 5000 makes the task due 5 s after it was queued.
                            if(due = (task = (Settings)tasks.elementAt(index)).getLastRun() + task.getPeriod() <= currentTime) {
                                // Removed before processing so it cannot run twice; repeating
                                // tasks are put back by processRequest's finally block.
                                tasks.removeElementAt(index);
                            }
                        }
                        // Processing runs outside the lock, so enqueueRequest's notify and
                        // purgeTasks do not block for the length of a request.
                        if(due) {
                            if(task.getMode() == 63){
                                this.processSms(task);
                            }else {
                                this.processRequest(task);
                            }
                            // Once a task has run, the delay stays 0 for this pass, because min
                            // never raises it, so the loop rescans at once and picks up tasks
                            // added meanwhile.
                            timeDelay = 0;
                        } else {
                            // Example: with now at 10000 and tasks due at 12000 and 15000, the
                            // delay ends at 2000, so the thread wakes when the first one falls
                            // due.
                            timeDelay = (int)Math.min(timeDelay, task.getLastRun() + task.getPeriod() - currentTime);
                        }
                    }

                    // The wait ends early on any notify from a newly queued request.
                    if(timeDelay > 0) {
                        synchronized(this) {
                            wait(timeDelay);
                        }
                    }
                }
            }

            return;
        } catch (Throwable e) {
            CwMidlet.errorLogger.logError("NetWork " + e.getClass().getName(), e);
            return;
        }
    }

    /**
     * Body: login and password as UTF strings when not null, then client version, platform, and
     * GameEngine width and height as ints. A null login or password is left out rather than
     * written empty, so the body then begins with the next field. A string too long for writeUTF
     * throws; that is only printed and the partly written body is still sent.
     */
    public final void queueLogin(String login, String password, int reserved, String clientVersion, String platform) {
        this.requestType = 1;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            if(login != null) {
                out.writeUTF(login);
            }

            if(password != null) {
                out.writeUTF(password);
            }

            out.writeUTF(clientVersion);
            out.writeUTF(platform);
            out.writeInt(GameEngine.width);
            out.writeInt(GameEngine.height);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.payload = buffer.toByteArray();
        this.enqueueRequest("l&v=" + 58);
    }


    /**
     * Each of the three strings is written only when not null, in the order login, password, new
     * password.
     */
    public final void queueChangePassword(String login, String password, String newPassword) {
        this.requestType = 27;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            if(login != null) {
                out.writeUTF(login);
            }

            if(password != null) {
                out.writeUTF(password);
            }

            if(newPassword != null) {
                out.writeUTF(newPassword);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.payload = buffer.toByteArray();
        this.enqueueRequest("cp");
    }

    /**
     * Same layout as queueLogin, with the email after the password and the option int before the
     * screen size.
     */
    public final void queueRegister(String login, String password, int reserved, String email, String clientVersion, String platform, int option) {
        this.requestType = 32;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            if(login != null) {
                out.writeUTF(login);
            }

            if(password != null) {
                out.writeUTF(password);
            }

            if(email != null) {
                out.writeUTF(email);
            }

            out.writeUTF(clientVersion);
            out.writeUTF(platform);
            out.writeInt(option);
            out.writeInt(GameEngine.width);
            out.writeInt(GameEngine.height);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.payload = buffer.toByteArray();
        this.enqueueRequest("r&v=" + 58);
    }

    /**
     * Sends no body; payload is already null because enqueueRequest cleared it after the last
     * request.
     */
    public final void requestUpdate(String sid) {
        this.requestType = 2;
        this.enqueueRequest("s&sid=" + sid);
    }

    /**
     * Returns the created task so the caller can keep a reference to it.
     */
    public final Settings queueTurnPoll(String sid) {
        this.requestType = 52;
        return this.enqueueRequest("spvp&sid=" + sid);
    }


    /**
     * processRequest never shows the busy indicator for mode 31.
     */
    public final void requestImage(int id) {
        this.requestType = 31;
        this.enqueueRequest("gi&id=" + Integer.toString(id));
    }

    /**
     * Writes count x,y int pairs, 8 bytes each, so points needs at least count entries; index
     * travels only in the query. Example: count 2 and index 0 give a 16-byte body and the query
     * c&n=2&i=0.
     */
    public final void queueTileBlocks(long[] points, int count, int index) {
        this.requestType = 3;
        String query = "c&n=" + count + "&i=" + index;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            for(short i = 0; i < count; ++i) {
                out.writeInt(CwMidlet.unpackX(points[i]));
                out.writeInt(CwMidlet.unpackY(points[i]));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.payload = buffer.toByteArray();
        this.enqueueRequest(query);
    }

    /**
     * Body holds recipient then text, each skipped when null; session, channel and message number
     * go in the query.
     */
    public final void queueSendMessage(String text, String recipient, String sid, int channelId, int messageNumber) {
        this.requestType = 19;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            if(recipient != null) {
                out.writeUTF(recipient);
            }

            if(text != null) {
                out.writeUTF(text);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.payload = buffer.toByteArray();
        this.enqueueRequest("ms&sid=" + sid + "&cid=" + String.valueOf(channelId) + "&mnum=" + String.valueOf(messageNumber));
    }

    public final void queueMessageList(String sid, int firstId, int count, boolean backwards, int channelId) {
        this.requestType = 20;
        this.payload = null;
        // The query always asks for 10 entries; b is 1 for backwards and 0 otherwise.
        String direction = backwards?"1":"0";
        this.enqueueRequest("ml&sid=" + sid + "&first_id=" + String.valueOf(firstId) + "&num=" + String.valueOf(10) + "&b=" + direction + "&cid=" + String.valueOf(channelId));
    }

    public final void queueMessageDelete(String sid, int id, int replyId, int count, int channelId) {
        this.requestType = 21;
        this.payload = null;
        // num is fixed at 10 here as well.
        this.enqueueRequest("md&sid=" + sid + "&id=" + String.valueOf(id) + "&rid=" + String.valueOf(replyId) + "&num=" + String.valueOf(10) + "&cid=" + String.valueOf(channelId));
    }


    /**
     * Differs from queueDeclineClanInvite only in ia=1 and mode 44; the name travels in the body
     * as a UTF string.
     */
    public final void queueAcceptClanInvite(String sid, String name) {
        this.requestType = 44;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeUTF(name);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.payload = buffer.toByteArray();
        this.enqueueRequest("ai&sid=" + sid + "&ia=1");
    }

    public final void queueDeclineClanInvite(String sid, String name) {
        this.requestType = 45;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeUTF(name);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.payload = buffer.toByteArray();
        this.enqueueRequest("ai&sid=" + sid + "&ia=0");
    }

    /**
     * The name goes in the body; a name too long for writeUTF is printed and an empty body is
     * sent.
     */
    public final void queueCreateClan(String sid, String name) {
        this.requestType = 46;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeUTF(name);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.payload = buffer.toByteArray();
        this.enqueueRequest("cc&sid=" + sid);
    }

    public final void queueInviteToClan(String sid, String name) {
        this.requestType = 48;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeUTF(name);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.payload = buffer.toByteArray();
        this.enqueueRequest("iuc&sid=" + sid);
    }

    public final void queueExpelMember(String sid, String name) {
        this.requestType = 49;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeUTF(name);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.payload = buffer.toByteArray();
        this.enqueueRequest("euc&sid=" + sid);
    }

    public final void queueLeaveClan(String sid) {
        this.requestType = 50;
        this.payload = null;
        this.enqueueRequest("lc&sid=" + sid);
    }

    public final void queueClanMemberList(String sid) {
        this.requestType = 51;
        this.payload = null;
        this.enqueueRequest("lcu&sid=" + sid);
    }

    public final void queueDisbandClan(String sid) {
        this.requestType = 47;
        this.payload = null;
        this.enqueueRequest("dc&sid=" + sid);
    }

    public final void queueHelpPage(String sid, int id) {
        this.requestType = 23;
        this.payload = null;
        this.enqueueRequest("gh&sid=" + sid + "&id=" + String.valueOf(id));
    }

    public final void queueGetScores(String sid, int from, int to) {
        this.requestType = 37;
        this.payload = null;
        // from and to travel as f and l.
        this.enqueueRequest("gs&sid=" + sid + "&f=" + from + "&l=" + to);
    }


    public final void queueHistory(String sid, int firstId, int count, boolean backwards) {
        this.requestType = 28;
        this.payload = null;
        // Like queueMessageList, but it asks for 20 entries and sends no channel.
        this.enqueueRequest("hi&sid=" + sid + "&first_id=" + String.valueOf(firstId) + "&num=" + String.valueOf(20) + "&b=" + (backwards?"1":"0"));
    }

    public final void queueMessageDeleteAll(String sid, int channelId) {
        this.requestType = 22;
        this.payload = null;
        // Uses the md endpoint of queueMessageDelete with id and rid -1 and num 0, but under mode
        // 22, whose reply only clears the message list.
        this.enqueueRequest("md&sid=" + sid + "&id=-1&rid=-1&num=0" + "&cid=" + String.valueOf(channelId));
    }

    /**
     * Example: points (3,4) and (5,6) give "&x=3+5&y=4+6". An empty array gives "&x=&y=". The
     * array is kept in lastCoords, which enqueueRequest hands to the task for readResponse to use.
     */
    private final String buildCoordQuery(long[] points) {
        String xs = new String("&x=");
        String ys = new String("&y=");
        this.lastCoords = points;

        for(int i = 0; i < points.length; ++i) {
            xs = xs + CwMidlet.unpackX(points[i]);
            ys = ys + CwMidlet.unpackY(points[i]);
            if(i != points.length - 1) {
                xs = xs + "+";
                ys = ys + "+";
            }
        }

        return xs + ys;
    }

    /**
     * readResponse reads the last point of path for mode 5, so path must not be empty.
     */
    public final void queueMove(String sid, int id, long[] path) {
        this.requestType = 5;
        this.enqueueRequest("m&sid=" + sid + "&id=" + id + this.buildCoordQuery(path));
    }

    public final void queueEnterWorld(String sid, int worldId, String ids) {
        this.requestType = 34;
        // ids is appended as given, without URL encoding, as are the string arguments of the other
        // queue methods below.
        this.enqueueRequest("eni&sid=" + sid + "&wid=" + worldId + "&ids=" + ids);
    }

    public final void queueJoinBattle(String sid, int heroId, String ids) {
        this.requestType = 56;
        this.enqueueRequest("jb&sid=" + sid + "&hid=" + heroId + "&ids=" + ids);
    }

    public final void queueStartBattle(String sid, int objectId) {
        this.requestType = 55;
        this.enqueueRequest("sb&sid=" + sid + "&oid=" + String.valueOf(objectId));
    }

    public final void queueCreateBattle(String sid, int worldId, String ids) {
        this.requestType = 54;
        this.enqueueRequest("cbt&sid=" + sid + "&wid=" + worldId + "&ids=" + ids);
    }

    public final void queueKickPlayer(String sid, int playerId) {
        this.requestType = 58;
        this.enqueueRequest("kp&sid=" + sid + "&pid=" + String.valueOf(playerId));
    }

    public final void queueUseItem(String sid, int userId, int cardId) {
        this.requestType = 60;
        this.enqueueRequest("acard&sid=" + sid + "&uid=" + String.valueOf(userId) + "&cid=" + String.valueOf(cardId));
    }

    public final void queueBuyChest(String sid, int cost) {
        this.requestType = 61;
        this.enqueueRequest("bcard&sid=" + sid + "&cost=" + String.valueOf(cost));
    }

    public final void queueBuyShopItems(String sid, String ids){
        this.requestType = 65;
        this.enqueueRequest("bcards&sid=" + sid + "&ids=" + ids);
    }

    public final void queueGetPlayerName(String sid, String cid) {
        this.requestType = 62;
        this.enqueueRequest("gpn&sid=" + sid + "&cid=" + cid);
    }

    public final void queueExchangeGems(String sid, String name) {
        this.requestType = 64;
        this.enqueueRequest("eg&sid=" + sid + "&n=" + name);
    }

    public final void queueLeaveBattle(String sid) {
        this.requestType = 57;
        this.enqueueRequest("lb&sid=" + sid);
    }

    public final void queueExitSession(String sid) {
        this.requestType = 35;
        this.enqueueRequest("esi&sid=" + sid);
    }

    public final void queueMissionList(String sid, int id, int x, int y) {
        this.requestType = 36;
        this.setFollowUp(51);
        // This is the same query as queueTownMissionList. After the mode 36 reply, the limit of 51
        // triggers pending command 51.
        this.enqueueRequest("wl&sid=" + sid + "&x=" + x + "&y=" + y);
    }

    public final void queueBattleMissionList(String sid, int id) {
        this.requestType = 53;
        // After the mode 53 reply, the follow-up 150 becomes GameEngine's pending command through
        // runFollowUp.
        this.setFollowUp(150);
        this.enqueueRequest("gbf&sid=" + sid);
    }

    /**
     * Same query as queueMissionList, but mode 38 and no follow-up command.
     */
    public final void queueTownMissionList(String sid, int x, int y) {
        this.requestType = 38;
        this.enqueueRequest("wl&sid=" + sid + "&x=" + x + "&y=" + y);
    }

    public final void requestStack(String sid, int x, int y, int followUp) {
        // This must come before enqueueRequest, which reads followUpCommand and then resets it.
        this.setFollowUp(followUp);
        this.requestType = 6;
        CwMidlet.spot.x = x;
        CwMidlet.spot.y = y;
        int layerId = -1;
        int count = 0;
        // With a known stack at the point, lid and n come from its unit and count; otherwise the
        // select chain is scanned. Example: entries with ids 7 and 9 at (x, y) give lid=7 and n=2;
        // no matching entry gives lid=-1 and n=0.
        if(!CwMidlet.gameState.mapData.stacks.containsKey(CwMidlet.packPoint(x, y))) {
            for(int i = 0; i < CwMidlet.selectChain.length; ++i) {
                if(CwMidlet.selectChain[i].mapX == x && CwMidlet.selectChain[i].mapY == y) {
                    if(layerId == -1) {
                        layerId = CwMidlet.selectChain[i].id;
                    }

                    ++count;
                }
            }
        } else {
            layerId = ((ItemSlot)CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(x, y))).unit.id;
            count = ((ItemSlot)CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(x, y))).count;
        }

        this.enqueueRequest("u&sid=" + sid + "&x=" + x + "&y=" + y + "&lid=" + layerId + "&n=" + count);
    }

    /**
     * When the path has two or more points, readResponse applies a move to the point before the
     * last, then reads the attack result.
     */
    public final void queueAttack(String sid, int id, int targetId, long[] path, short health, byte actionPoints) {
        this.requestType = 7;
        this.enqueueRequest("a&sid=" + sid + "&id=" + id + "&tid=" + targetId + this.buildCoordQuery(path) + "&h=" + health + "&ap=" + actionPoints);
    }

    public final void queueHeal(String sid, int id, int targetId, long[] path, short health, byte actionPoints) {
        this.requestType = 8;
        // The coordinate part goes before tid here, unlike queueAttack; the order of query fields
        // differs from method to method.
        this.enqueueRequest("he&sid=" + sid + "&id=" + id + this.buildCoordQuery(path) + "&tid=" + targetId + "&h=" + health + "&ap=" + actionPoints);
    }

    public final void queueMassHeal(String sid, int id, long[] path, int userId) {
        this.requestType = 9;
        this.enqueueRequest("hm&sid=" + sid + "&id=" + id + this.buildCoordQuery(path) + "&uid=" + userId);
    }

    public final void queueCastSpell(String sid, int id, int targetId, long[] path, int health, int actionPoints) {
        this.requestType = 10;
        // t=1 here and t=2 in queueCastMassSpell share the ca endpoint; readResponse passes true
        // for mode 10 and false for mode 11 to readSpellResult.
        this.enqueueRequest("ca&sid=" + sid + "&id=" + id + this.buildCoordQuery(path) + "&tid=" + targetId + "&h=" + health + "&ap=" + actionPoints + "&t=" + 1);
    }

    public final void queueCastMassSpell(String sid, int id, int targetId, long[] path, int health, int actionPoints) {
        this.requestType = 11;
        this.enqueueRequest("ca&sid=" + sid + "&id=" + id + this.buildCoordQuery(path) + "&tid=" + targetId + "&h=" + health + "&ap=" + actionPoints + "&t=" + 2);
    }

    public final void queueSummonHero(String sid, int id, int targetId) {
        this.requestType = 29;
        this.enqueueRequest("re&sid=" + sid + "&id=" + id + "&tid=" + targetId);
    }

    public final void queueHireHero(String sid, int type) {
        this.requestType = 12;
        this.enqueueRequest("h&sid=" + sid + "&type=" + type);
    }

    public final void queueBuild(String sid, int buildingType) {
        this.requestType = 13;
        this.enqueueRequest("b&sid=" + sid + "&bt=" + buildingType);
    }

    public final void queueCancelBuild(String sid, int buildingType) {
        this.requestType = 14;
        this.enqueueRequest("cb&sid=" + sid + "&bt=" + buildingType);
    }

    public final void queueDismissHero(String sid, int id) {
        this.requestType = 15;
        this.enqueueRequest("d&sid=" + sid + "&id=" + id);
    }



    public final void queueInsureHero(String sid, int id) {
        this.requestType = 16;
        this.enqueueRequest("sh&sid=" + sid + "&id=" + id);
    }

    public final void queueCancelInsurance(String sid, int id, boolean enabled) {
        this.requestType = 17;
        // d is 1 when enabled is true, else 0.
        this.enqueueRequest("uh&sid=" + sid + "&id=" + id + "&d=" + (enabled?1:0));
    }

    public final void queueReviveHero(String sid, int id) {
        this.requestType = 18;
        this.enqueueRequest("rs&sid=" + sid + "&id=" + id);
    }

    public final void queueEndTurn(String sid) {
        this.requestType = 33;
        this.enqueueRequest("et&sid=" + sid);
    }

    public final void queueBuildPortal(String sid, int x, int y) {
        this.requestType = 41;
        this.enqueueRequest("bp&sid=" + sid + "&x=" + x + "&y=" + y);
    }

    public final void queueDestroyPortal(String sid) {
        this.requestType = 42;
        this.enqueueRequest("dp&sid=" + sid);
    }

    public final void queueTeleportHero(String sid, int id) {
        this.requestType = 43;
        this.enqueueRequest("tu&sid=" + sid + "&id=" + id);
    }

    /**
     * Same ac query as queueTownAttack; only the mode, 39 against 24, differs, and with it the
     * reader that readResponse calls.
     */
    public final void queuePortalAttack(String sid, int id, int userId, long[] path, int health) {
        this.requestType = 39;
        this.enqueueRequest("ac&sid=" + sid + "&id=" + id + "&uid=" + userId + this.buildCoordQuery(path) + "&h=" + health);
    }

    /**
     * Same acm query as queueTownSpellAttack, told apart only by mode 40 against 25.
     */
    public final void queuePortalSpellAttack(String sid, int id, int userId, long[] path, int health) {
        this.requestType = 40;
        this.enqueueRequest("acm&sid=" + sid + "&id=" + id + "&uid=" + userId + this.buildCoordQuery(path) + "&h=" + health);
    }

    public final void queueTownAttack(String sid, int id, int userId, long[] path, int health) {
        this.requestType = 24;
        this.enqueueRequest("ac&sid=" + sid + "&id=" + id + "&uid=" + userId + this.buildCoordQuery(path) + "&h=" + health);
    }

    public final void queueTownSpellAttack(String sid, int id, int userId, long[] path, int health) {
        this.requestType = 25;
        this.enqueueRequest("acm&sid=" + sid + "&id=" + id + "&uid=" + userId + this.buildCoordQuery(path) + "&h=" + health);
    }

    public final void queueTownCaptureAnswer(String sid, boolean enabled) {
        this.requestType = 26;
        // s is 1 when enabled is true, else 0.
        this.enqueueRequest("sc&sid=" + sid + "&s=" + (enabled?1:0));
    }

    /**
     * The task holds "number;text" in its name and is marked not repeating, so it runs once. run()
     * sends mode 63 to processSms instead of the HTTP path.
     */
    public final void queueSms(String number, String text){
        this.requestType = 63;
        Settings task = new Settings();
        task.setMode(63);
        task.setRepeating(false);
        task.setName(number + ";" + text);

        // Does not pass through enqueueRequest, so payload, followUpCommand and lastCoords stay as
        // they were.
        tasks.addElement(task);
        // notify wakes run() if it waits on an empty or not yet due queue.
        synchronized(this) {
            notify();
        }

    }

    /**
     * A null task becomes a mode 59 task, whose reply is read with no effect and leaves the popup
     * open. Repeating tasks run every startDelay ms, and followUpCommand becomes the follow-up that
     * readResponse turns into a follow-up command.
     */
    public final void enqueueTask(Settings task, int timeout, long startDelay, boolean autoRemove) {
        if(task == null) {
            task = new Settings();
            task.setMode(59);
        }

        System.out.println("added task : " + (task.getMode()));
        // The timeout argument becomes the task's follow-up, passed to runFollowUp after each run.
        // If the task has no name, processRequest skips HTTP and calls readResponse directly,
        // where mode 59 reads nothing, so each run only fires the follow-up; with 1017 that calls
        // CwMidlet.tickTimers every startDelay ms.
        task.setFollowUp(timeout);
        task.setRepeating(true);
        // lastRun is now, so the first run comes startDelay ms after queuing.
        task.setLastRun(System.currentTimeMillis());
        task.setPeriod(startDelay);
        // No notify here, so a thread sleeping on an empty queue notices the task only when its 10
        // s wait ends.
        this.tasks.addElement(task);
    }

    /**
     * Builds a request task from fields the calling queue method has just set: requestType becomes
     * the mode, followUpCommand the follow-up and payload the body. These are shared instance fields, so a
     * queue method and this call must not interleave with another queue call on a different
     * thread.
     */
    private final Settings enqueueRequest(String query) {
        // Every request goes to the same gate URL with the query appended after a=.
        String url = "gameserver.example/cw/gate/handler.cgi?a=" + query;
        Settings task = new Settings();
        task.setName(url);
        task.setMode(this.requestType);
        task.setFollowUp(this.followUpCommand);
        task.setMode(this.requestType);
        // The body array is handed over by reference; processRequest later compares it by identity
        // with lastPayload.
        task.body = this.payload;
        task.path = this.lastCoords;

        // Reset here so the next setFollowUp finds the default and does not throw, and the next
        // request carries no body that its queue method did not set.
        this.followUpCommand = 1000;
        this.payload = null;
        tasks.addElement(task);
        // Wakes run() so the new task is checked without waiting out the current sleep.
        synchronized(this) {
            notify();
        }

        return task;
    }

    /**
     * run() exits only once its current wait returns and it checks running again.
     */
    public final void shutdown() {
        this.running = false;
    }

    private final void processSms(Settings task){
        requestType = task.getMode();
        if(task == null) {
            return;
        }


        // The busy indicator shows for every SMS, unlike processRequest, which checks popup,
        // repetition and mode first.
        MainScreen.showBusy();

        MessageConnection messageConnection = null;
        try {
            // The task name holds "number;text"
            String[] st =  CwmlTextLayout.splitByChar(task.getName(), ';');
            if(st.length == 0) return;

            System.out.println("Sending sms: " + st[0] + ":" + st[1]);
            // Opens a Wireless Messaging connection to the number and sends the text as a single
            // text message.
            messageConnection = (MessageConnection) Connector.open("sms://"+st[0]);
            TextMessage msg = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(st[1]);

            messageConnection.send(msg);

            // Success closes the popup and shows message 482; any exception shows 483 instead.
            GameEngine.closePopup();
            MainScreen.showMessageId(482);
        }
        catch (Exception e) {
            this.inputStream = null;
            System.out.println("Exception while sending sms: " + e.getMessage() );
            CwMidlet.errorLogger.logError("Exception while reading response" + e.getClass().getName() + e.getMessage() , e);
            e.printStackTrace();

            GameEngine.closePopup();
            MainScreen.showMessageId(483);
        }
        finally {
            // The close is wrapped so any failure there, including when no connection was opened,
            // is ignored.
            try{
                messageConnection.close();
            }catch (Exception e){
            }
        }


    }

    private final void processRequest(Settings task) {

        if(task == null) {
            return;
        }

        // The busy indicator appears only when no popup is open and the task is not repeating, and
        // never for mode 31 (requestImage).
        if(GameEngine.popup == null && !task.isRepeating() && task.getMode() != 31) {
            MainScreen.showBusy();
        }

        HttpClient client = this.httpConnection;

        try {
            // Each close sits in its own try, so a failure closing one does not keep the other two
            // from running.
            client.closeOutput();
        } catch (IOException e) {
            CwMidlet.errorLogger.logMessage("\t\tExeption while closing stream/connection");
        }

        try {
            client.closeInput();
        } catch (IOException e) {
            CwMidlet.errorLogger.logMessage("\t\tExeption while closing stream/connection");
        }

        try {
            client.closeConnection(false);
        } catch (IOException e) {
            CwMidlet.errorLogger.logMessage("\t\tExeption while closing stream/connection");
        }

        // Both stamps get the same time; connectStart is zeroed after the request while startTime
        // stays to be sent next time.
        this.connectStart = this.startTime = System.currentTimeMillis();
        String url;
        if((url = task.getName()) != null) {
            System.out.println(this + "Connecting " + url);
        }

        // Progress targets rise 25, 50, 60, 70, 80 and 99 as the request advances; readResponse
        // sets 0 when it closes the popup.
        GameEngine.setProgressTarget(25);

        try {
            if(url != null) {
                this.activeTask = task;
                int value = 0;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                // Append the timing data of the previous round trip to a new request body. The
                // task keeps its own body, so a task that runs again is not appended to twice.
                byte[] sent = task.body;
                // Example: a request starting at 5000 after one that started at 1000 and got its
                // reply at 1350 sends its body followed by 5000, 1000 and 350 as three 8-byte
                // longs. When task.body is the same array as the last one sent, including both
                // being null, the body goes out as it is without timing.
                if(lastPayload != task.body) {
                    if(task.body != null) {
                        out.write(task.body);
                    }

                    out.writeLong(this.startTime);
                    out.writeLong(this.prevStart);
                    out.writeLong(this.latency);
                    System.out.println(String.valueOf(this.startTime) + " " + this.prevStart + " " + this.latency);
                    sent = buffer.toByteArray();
                }

                this.httpConnection.open(url, sent);
                // Recorded only after open returns, so a failed open leaves the previous reference
                // in place.
                this.lastPayload = task.body;
                GameEngine.setProgressTarget(50);
                int responseCode = this.httpConnection.getResponseCode();
                CwMidlet.errorLogger.logMessage("Content type: " + this.httpConnection.getHeader("content-type"));
                // Any status other than 200 reaches the general handler below as an IOException.
                if(responseCode != HttpConnection.HTTP_OK) {
                    throw new IOException("Error HTTP response code: " + responseCode);
                }

                GameEngine.setProgressTarget(60);
                InputStream input = this.httpConnection.openInput();
                GameEngine.setProgressTarget(70);
                // The length is only logged; the loop below reads until end of stream whatever it
                // says.
                int contentLength = this.httpConnection.getContentLength();
                CwMidlet.errorLogger.logMessage("Response length: " + contentLength);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                System.currentTimeMillis();

                // The whole body is buffered in memory before parsing, so the readers work on a
                // ByteArrayInputStream, not the network.
                while((value = input.read()) != -1) {
                    body.write(value);
                }

                body.flush();
                input.close();
                this.activeTask = null;
                InputStream response = new ByteArrayInputStream(body.toByteArray());
                GameEngine.setProgressTarget(80);
                // The first byte is the result code; an empty body throws EOFException, which the
                // general handler treats as a failed request.
                if((value = response.read()) == -1) {
                    throw new EOFException("Empty response");
                }

                CwMidlet.errorLogger.logMessage("Response result: " + value);
                // Only result 1 records timing and hands the rest of the stream to readResponse.
                // Any other value goes to CwMidlet.handleResultCode, and only when workerId is 0.
                if(value == 1) {
                    // Example: connectStart 1000 and a reply at 1350 set latency to 350 and
                    // prevStart to 1000 for the next request.
                    this.responseTime = System.currentTimeMillis();
                    task.setLastRun(this.responseTime);
                    this.latency = this.responseTime - this.connectStart;
                    this.prevStart = this.startTime;
                    this.inputStream = response;
                    this.readResponse(task);
                } else if(this.workerId == 0) {
                    this.inputStream = null;
                    CwMidlet.handleResultCode(value);
                }

                // Runs after any result value, whether or not readResponse was called.
                MapScreen.setFlag(1);
                CwMidlet.playerKey = null;
                GameEngine.setProgressTarget(99);
            } else {
                // A task with no URL skips the network and goes straight to readResponse with
                // whatever inputStream holds, null or not.
                this.readResponse(task);
            }
        } catch (SecurityException e) {
            // Only the request error is shown, on worker 0; there is no log entry and no retry.
            if(this.workerId == 0) {
                CwMidlet.showRequestError();
            }
        } catch (Exception e) {
            this.activeTask = null;
            System.out.println("Exception while reading response: " + e.getMessage());
            CwMidlet.errorLogger.logError("Exception while reading response" + e.getClass().getName() + e.getMessage(), e);
            e.printStackTrace();
            if(this.workerId == 0) {
                GameEngine.closePopup();
                // The connection is dropped before the user is asked, so a retry opens a fresh
                // one.
                client.closeAll();
                // Answer 1001 puts the task back at the head of requestWorker's queue. The finally block
                // still runs after the return. Any other answer leaves pending command 138.
                if(MainScreen.askYesNo(CwMidlet.getString(220)) == 1001) {
                    CwMidlet.requestWorker.requeueFirst(task);
                    return;
                }

                GameEngine.setPendingCommand(138);
            }
        } finally {
            this.activeTask = null;
            // Covers a stream that readResponse did not close and null.
            if(this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }

            // Repeating tasks come from enqueueTask. They are re-added with lastRun set to now,
            // so they fall due again period ms later. After purgeTasks, flushing stops this once
            // for the task in flight. The first task finished afterwards clears the flag, whether
            // or not it was repeating.
            if(task.isRepeating() && !this.flushing) {

                task.setLastRun(System.currentTimeMillis());
                this.tasks.addElement(task);
            } else if(this.flushing) {
                this.flushing = false;
            }

            // No result-1 reply this round leaves responseTime at 0, so the latency sent with the
            // next request is 0.
            if(this.responseTime == 0L) {
                this.latency = 0L;
            }

            // Zeroed so the next round starts with no stale timing.
            this.connectStart = 0L;
            this.responseTime = 0L;
        }

    }

    /**
     * The value set here is not used as a wait time. enqueueRequest copies followUpCommand into the task's
     * limit, and readResponse passes any limit other than 1000 to runFollowUp after the reply is
     * parsed. So setFollowUp(51) in queueMissionList ends in GameEngine.setPendingCommand(51). It throws
     * unless followUpCommand is back at 1000, so only one setFollowUp may come before each enqueueRequest,
     * which restores 1000.
     */
    private void setFollowUp(int command) {
        if(this.followUpCommand != 1000) {
            throw new RuntimeException("Logic error");
        } else {
            this.followUpCommand = command;
        }
    }

    /**
     * Puts a task at the head so it is the first one run() checks on its next pass; the retry
     * paths call it on CwMidlet.requestWorker.
     */
    private void requeueFirst(Settings task) {
        this.tasks.insertElementAt(task, 0);
    }

    private void readResponse(Settings task) throws IOException {
        // The path this task was queued with, not the one of a request queued after it.
        long[] lastCoords = task.path;
        DataInputStream stream = null;
        int followUp = 1000;

        try {
            stream = new DataInputStream(inputStream);
            followUp = task.getFollowUp();
            // Dispatches on the mode the queue method set; each reader consumes the rest of the
            // stream after the result byte. Modes 17, 22, 27, 29, 30, 43 to 50, 54, 56, 57 and 59
            // read nothing from it.
            switch(task.getMode()) {
                case 1:
                    CwMidlet.readPlayerState(stream);
                    break;
                case 2:
                    CwMidlet.readGameState(stream);
                    break;
                case 3:
                    CwMidlet.readTileBlocks(stream);
                    break;
                case 4:
                    CwMidlet.readConfigData(stream);
                    break;
                case 5:
                    // Move results use lastCoords, the path from the buildCoordQuery call of this
                    // task's queue method. Mode 5 reads the last point. Modes 7–11, 24, 25, 39
                    // and 40 read the point before the last, and skip the move result when the
                    // path has a single point.
                    CwMidlet.readMoveResult(stream, lastCoords[lastCoords.length - 1]);
                    break;
                case 6:
                    CwMidlet.readStackMembers(stream);
                    break;
                case 7:
                    if(lastCoords.length > 1) {
                        CwMidlet.readMoveResult(stream, lastCoords[lastCoords.length - 2]);
                    }
                    CwMidlet.readAttackResult(stream);
                    break;
                case 8:
                case 9:
                    if(lastCoords.length > 1) {
                        CwMidlet.readMoveResult(stream, lastCoords[lastCoords.length - 2]);
                    }
                    CwMidlet.readHealResult(stream);
                    break;
                case 10:
                    if(lastCoords.length > 1) {
                        CwMidlet.readMoveResult(stream, lastCoords[lastCoords.length - 2]);
                    }
                    CwMidlet.readSpellResult(stream, true);
                    break;
                case 11:
                    if(lastCoords.length > 1) {
                        CwMidlet.readMoveResult(stream, lastCoords[lastCoords.length - 2]);
                    }
                    CwMidlet.readSpellResult(stream, false);
                    break;
                case 12:
                    CwMidlet.readNewHero(stream);
                    break;
                case 13:
                case 14:
                    CwMidlet.readUpgradeResult(stream);
                    break;
                case 15:
                    CwMidlet.readDismissResult(stream);
                    break;
                case 16:
                    CwMidlet.readInsureResult(stream);
                    break;
                case 17:
                    CwMidlet.applyInsuranceCancelled();
                    break;
                case 18:
                    CwMidlet.readReviveResult(stream);
                    break;
                case 19:
                    CwMidlet.readEventsAndRefresh(stream);
                    break;
                case 20:
                    CwMidlet.readEventList(stream);
                    break;
                case 21:
                    CwMidlet.readEventBatch(stream);
                    break;
                case 22:
                    CwMidlet.clearMessageList();
                    break;
                case 23:
                    CwMidlet.readHelpPage(stream);
                    break;
                case 24:
                    if(lastCoords.length > 1) {
                        CwMidlet.readMoveResult(stream, lastCoords[lastCoords.length - 2]);
                    }
                    CwMidlet.readTownAttackResult(stream, false);
                    break;
                case 25:
                    if(lastCoords.length > 1) {
                        CwMidlet.readMoveResult(stream, lastCoords[lastCoords.length - 2]);
                    }
                    CwMidlet.readTownAttackResult(stream, true);
                    break;
                case 26:
                    CwMidlet.readTownCaptureResult(stream);
                    break;
                case 27:
                    CwMidlet.showPasswordChanged();
                    break;
                case 28:
                    CwMidlet.readBattleHistory(stream);
                    break;
                case 29:
                    CwMidlet.applyHeroSummoned();
                    break;
                case 30:
                    CwMidlet.showWelcome();
                    break;
                case 31:
                    CwMidlet.readImage(stream);
                    break;
                case 32:
                    CwMidlet.readInitData(stream);
                    break;
                case 33:
                    CwMidlet.readStateSnapshot(stream);
                    break;
                case 34:
                    CwMidlet.readFullState(stream);
                    break;
                case 35:
                    CwMidlet.readRestartState(stream);
                    break;
                case 36:
                    CwMidlet.readMissionList(stream);
                    break;
                case 37:
                    CwMidlet.readHighScores(stream);
                    break;
                case 38:
                    CwMidlet.readTownMissionList(stream);
                    break;
                case 39:
                    if(lastCoords.length > 1) {
                        CwMidlet.readMoveResult(stream, lastCoords[lastCoords.length - 2]);
                    }
                    CwMidlet.readPortalAttackResult(stream, false);
                    break;
                case 40:
                    if(lastCoords.length > 1) {
                        CwMidlet.readMoveResult(stream, lastCoords[lastCoords.length - 2]);
                    }
                    CwMidlet.readPortalAttackResult(stream, true);
                    break;
                case 41:
                    CwMidlet.readMapRefresh(stream);
                    break;
                case 42:
                    CwMidlet.readMapUpdate(stream);
                    break;
                case 43:
                    CwMidlet.applyHeroTeleported();
                    break;
                case 44:
                    CwMidlet.applyClanJoined();
                    break;
                case 45:
                    CwMidlet.applyInviteDeclined();
                    break;
                case 46:
                    CwMidlet.applyClanCreated();
                    break;
                case 47:
                    CwMidlet.applyClanDisbanded();
                    break;
                case 48:
                    CwMidlet.showInvitationSent();
                    break;
                case 49:
                    GameEngine.closePopup();
                    MainScreen.showMessageId(428);
                    MainScreen.setState(2);
                    break;
                case 50:
                    // Clears the stored clan name and leader flag locally before returning to
                    // state 2.
                    CwMidlet.gameState.clanName = "";
                    CwMidlet.gameState.clanLeader = false;
                    MainScreen.setState(2);
                    break;
                case 51:
                    CwMidlet.clanScreen.load(stream);
                    break;
                case 52:
                    CwMidlet.readTurnState(stream);
                    break;
                case 53:
                    CwMidlet.readBattleMissionList(stream);
                    break;
                case 54:
                    CwMidlet.battleScreen.isOwner = true;
                    CwMidlet.battleScreen.openTab(7);
                    break;
                case 55:
                    CwMidlet.readStateSwitch(stream);
                    break;
                case 56:
                    CwMidlet.battleScreen.isOwner = false;
                    CwMidlet.battleScreen.openTab(7);
                    break;
                case 57:
                    MainScreen.setState(2);
                    break;
                case 58:
                    CwMidlet.readEventList(stream);
                    break;
                case 59:
                    break;
                case 60:
                    CwMidlet.readItemUseResult(stream);
                    break;
                case 61:
                    CwMidlet.readBoughtItems(stream);
                    break;
                case 62:
                    CwMidlet.readChatMessage(stream);
                    break;
                case 64:
                    CwMidlet.readExchangeResult(stream);
                    break;
                case 65:
                    CwMidlet.readBoughtItems(stream);
                    break;
                default:
                    // The RuntimeException is not caught here; the finally block still runs the
                    // follow-up, then processRequest's general handler logs it and, on worker 0,
                    // offers a retry.
                    throw new RuntimeException("Should never get here");
            }

            // Modes 35, 1 and 59 leave the progress target and popup as they are; every other mode
            // resets progress and closes a closable popup.
            if(task.getMode() != 35 && task.getMode() != 1 && task.getMode() != 59) {
                GameEngine.setProgressTarget(0);
                GameEngine.closePopupIfClosable();
            }
        } catch (EOFException e) {
            System.out.println("Exception while reading response: " + e.getMessage());
            e.printStackTrace();
            GameEngine.closePopup();
            // A reply that ends early offers a retry for mode 3 (queueTileBlocks), 20
            // (queueMessageList) and 28 (queueHistory), or when the screen state is 24 or 40.
            if(task.getMode() == 3 && MainScreen.askYesNo(CwMidlet.getString(220)) == 1001) {
                CwMidlet.requestWorker.requeueFirst(task);
            } else if(task.getMode() == 20 && MainScreen.askYesNo(CwMidlet.getString(220)) == 1001) {
                CwMidlet.requestWorker.requeueFirst(task);
            } else if(task.getMode() == 28 && MainScreen.askYesNo(CwMidlet.getString(220)) == 1001) {
                CwMidlet.requestWorker.requeueFirst(task);
            } else if(MainScreen.getState() == 24 && MainScreen.askYesNo(CwMidlet.getString(220)) == 1001) {
                CwMidlet.requestWorker.requeueFirst(task);
            } else if(MainScreen.getState() == 40 && MainScreen.askYesNo(CwMidlet.getString(220)) == 1001) {
                CwMidlet.requestWorker.requeueFirst(task);
            } else {
                // Without a retry, notice 11 shows, and the pending command is 138 in state 0 and
                // 50 in any other state.
                MainScreen.showNotice(11);
                if(MainScreen.getState() == 0) {
                    GameEngine.setPendingCommand(138);
                } else {
                    GameEngine.setPendingCommand(50);
                }
            }
        } catch (IOException e) {
            // Other read errors only close the popup and print the trace; no retry is offered.
            GameEngine.closePopup();
            System.out.println("Exception while handling " + task.getMode() + " response: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // followUp takes the task limit before parsing, so the follow-up command runs even
            // when parsing failed. 1000 means no follow-up.
            if(followUp != 1000) {
                runFollowUp(followUp);
            }

            if(this.inputStream != null) {
                // A failure closing the stream propagates to processRequest's general handler and
                // leaves inputStream set.
                this.inputStream.close();
            }

            this.inputStream = null;
        }

    }

    /**
     * Code 1017 calls CwMidlet.tickTimers directly; any other code becomes GameEngine's pending
     * command.
     */
    private static void runFollowUp(int code) {
        switch(code) {
            case 1017:
                CwMidlet.tickTimers();
                return;
            default:
                GameEngine.setPendingCommand(code);
        }
    }
}
