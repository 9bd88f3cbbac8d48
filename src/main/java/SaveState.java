/*
 * Decodes a player's save state from a binary stream into public fields, then sets up the poll
 * worker's tasks from the flags it read. load reads resources, home position, building levels,
 * timer flags, owned units, fallen heroes, map tables, message and battle fields, a log, an
 * optional notice, an optional portal and rank ids in one fixed order. Any throwable raised inside
 * load is rethrown without being declared. The helper methods edit the owned array and the stack
 * table in place. The cooldown is computed from the stored minutes and a static timestamp that all
 * instances share.
 */
import java.io.DataInput;
import java.util.Calendar;
import java.util.Enumeration;

public final class SaveState {
    public int worldKind;
    public int money;
    public int gold;
    public int actionPoints;
    public int homeX;
    public int homeY;

    public byte wallsLevel;
    public byte treasuryLevel;
    public byte barracksLevel;
    public byte mageTowerLevel;
    public byte stage;
    public short templeLevel;
    public byte upgradeBuilding;
    public byte upgradeHours;

    /**
     * Cooldown minutes as of the last setRemainingMinutes call; getCooldown subtracts the time
     * that has passed since then.
     */
    private short remainingMinutesStored;
    public short playerMode;
    public short turnsLeft;
    public String clanName;
    public boolean clanLeader = true;



    public short unreadCount;
    public int lastMessageId;

    public int lastBattleId;
    public String attackerName;
    public byte destroyedBuilding;
    public boolean castleAttacked;
    public boolean hasNotice;
    public boolean newBattles;
    public boolean chatModerator;
    public boolean underProtection;
    public boolean updateAvailable;
    public boolean active = true;
    public boolean timerEnabled = true;
    public int turnSecondsLeft;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    public SaveData log;
    public Record notice;
    public ExtendedRecord[] owned;
    public DataRecord[] fallenHeroes;
    public DataTables mapData;
    public Countdown portal;
    public Countdown destination;
    public int[] rankIds;

    /**
     * Static, so calling setRemainingMinutes on any instance moves the reference time for every
     * instance's getCooldown.
     */
    private static long setTimeMillis = 0L;

    /**
     * Starts with empty arrays, an empty notice, fresh map tables and destination, and no portal;
     * log, clanName and attackerName stay null until load runs.
     */
    public SaveState() {
        this.notice = new Record();
        this.owned = new ExtendedRecord[0];
        this.fallenHeroes = new DataRecord[0];
        this.mapData = new DataTables();
        this.portal = null;
        this.destination = new Countdown();
        this.rankIds = new int[0];
    }

    public SaveState(DataInput input) {
        this();
        load(input);
    }

    public final void load(DataInput input) {
        try {
            byte bits;

            // Cleared first so that a stream without the portal flag never leaves an old portal in
            // place.
            this.portal = null;
            this.worldKind = input.readInt();
            this.money = input.readInt();
            this.gold = input.readInt();
            this.actionPoints = input.readInt();
            // Four bytes between actionPoints and homeX are skipped and not stored.
            input.skipBytes(4);
            this.homeX = input.readInt();
            this.homeY = input.readInt();
            // Both times are still read for every world kind, to keep the position, but only world
            // kind 1 keeps them.
            if (this.worldKind != 1) {
                this.homeX = -32767;
                this.homeY = -32767;
            }
            this.wallsLevel = input.readByte();
            this.treasuryLevel = input.readByte();
            this.barracksLevel = input.readByte();
            this.mageTowerLevel = input.readByte();
            this.stage = input.readByte();
            this.templeLevel = input.readShort();
            this.upgradeBuilding = input.readByte();
            this.upgradeHours = input.readByte();
            // One UTF string is read and thrown away so that the fields after it line up.
            input.readUTF();
            // This also sets the shared reference time to now, so the cooldown counts down from
            // the moment of loading.
            this.setRemainingMinutes(input.readShort());
            this.playerMode = input.readShort();
            this.turnsLeft = input.readShort();
            bits = input.readByte();
            // Example: bits 1 gives timerEnabled true and active false; bits 3 gives both true;
            // bits 2 gives timerEnabled false and active true, since a disabled timer forces
            // active regardless of bit 2.
            this.timerEnabled = (bits & 1) == 1;
            this.active = !this.timerEnabled || (bits & 2) == 2;
            this.updateAvailable = (bits & 4) == 4;
            this.turnSecondsLeft = input.readInt();
            this.clanName = input.readUTF();
            int hasRegion = 0;
            // A negative count makes the array allocation throw, and load passes that on.
            short questCount = input.readShort();
            this.owned = new ExtendedRecord[questCount];
            for (int index = 0; index < questCount; ++index) {
                ExtendedRecord quest = new ExtendedRecord();
                quest.read(input);
                this.owned[index] = quest;
            }
            // The count is a signed byte, so at most 127 fallen heroes can be read. A raw value above
            // 127 comes out negative and fails.
            byte rewardCount = input.readByte();
            this.fallenHeroes = new DataRecord[rewardCount];
            for (int index = 0; index < rewardCount; ++index) {
                DataRecord reward = new DataRecord();
                reward.read(input);
                this.fallenHeroes[index] = reward;
            }
            // The stream is passed to the map tables object that already exists; no new one is
            // made.
            this.mapData.load(input);
            this.unreadCount = input.readShort();
            this.lastMessageId = input.readInt();
            // One short is read and thrown away.
            input.readShort();
            this.lastBattleId = input.readInt();
            this.attackerName = input.readUTF();
            this.destroyedBuilding = input.readByte();
            // Second flag byte; for example, 0x0C sets hasNotice and the portal flag and leaves
            // every other flag false.
            bits = input.readByte();
            this.newBattles = (bits & 1) == 1;
            this.castleAttacked = (bits & 2) == 2;
            this.hasNotice = (bits & 4) == 4;
            // This bit decides whether a portal block follows after the log and the optional
            // notice.
            hasRegion = (bits & 8) == 8 ? 1 : 0;
            this.clanLeader = (bits & 16) == 16;
            this.chatModerator = (bits & 32) == 32;
            this.underProtection = (bits & 64) == 64;
            // A new log is read on every load, before the notice and the portal block.
            this.log = new SaveData(input);
            if (this.hasNotice) {
                // The notice is filled in place; when hasNotice is false, the notice's previous
                // contents stay as they were.
                Record record = this.notice;
                record.id = input.readInt();
                // One UTF string between the id and the name is skipped.
                input.readUTF();
                record.name = input.readUTF();
                record.label = input.readUTF();
                record.value = input.readUTF();
                record.note = input.readUTF();
                // An empty note falls back to the value string.
                if (record.note.equals("")) {
                    record.note = record.value;
                }
                record.limit = input.readShort();
                record.enabled = input.readByte() != 0;
            }
            if (hasRegion != 0) {
                this.portal = new Countdown();
                Countdown countdown = this.portal;
                countdown.mapX = input.readInt();
                countdown.mapY = input.readInt();
                countdown.uses = input.readInt();
                countdown.seconds = input.readInt();
                countdown.strength = input.readInt();
            }
            // Signed byte count, so it has the same 127 limit as the fallen heroes count.
            byte idCount = input.readByte();
            this.rankIds = new int[idCount];
            for (int index = 0; index < idCount; ++index) {
                this.rankIds[index] = input.readInt();
            }
            // The poll worker is touched only after every field is read. Each branch purges the
            // queued tasks first. When the timer is enabled and inactive, a turn poll is queued
            // and two tasks are enqueued. When the timer is enabled and active, only task 1017 is
            // enqueued. When the timer is disabled, nothing is enqueued again.
            if (this.timerEnabled) {
                if (!this.active) {
                    System.out.println("add timer");
                    System.out.println("state in unactive");
                    CwMidlet.pollWorker.purgeTasks();
                    Settings settings = CwMidlet.pollWorker.queueTurnPoll(CwMidlet.sessionId);
                    CwMidlet.pollWorker.enqueueTask(null, 1017, 1000L, true);
                    CwMidlet.pollWorker.enqueueTask(settings, 1000, 20000L, true);
                    // The returns skip the purge at the end, so that purge runs only when the
                    // timer is disabled.
                    return;
                }
                System.out.println("state in active");
                CwMidlet.pollWorker.purgeTasks();
                CwMidlet.pollWorker.enqueueTask(null, 1017, 1000L, true);
                return;
            }
            CwMidlet.pollWorker.purgeTasks();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * key must not be null. A matching entry with count above 1 is only decremented; at 1 or below
     * it is removed.
     */
    public final void removeStackUnit(Long key) {
        Enumeration keys = this.mapData.stacks.keys();
        while (keys.hasMoreElements()) {
            // Keys are cast to Long, so the table must hold only Long keys.
            Long current = (Long)keys.nextElement();
            ItemSlot slot = null;
            if (key.equals(current)) {
                slot = (ItemSlot)this.mapData.stacks.get(current);
            }
            if (slot != null) {
                if (slot.count > 1) {
                    --slot.count;
                } else {
                    this.mapData.stacks.remove(current);
                }
            }
        }
    }

    /**
     * Removes the first owned unit with a matching id by copying into an array one shorter; with
     * no match the array is left as it is. Example: for ids [4,7,9] and id 7, index is 1, and from
     * slot 1 on each slot reads owned[i+1], which gives [4,9].
     */
    public final void removeUnitById(int id) {
        int index = 0;
        while (index < this.owned.length && this.owned[index].id != id) {
            ++index;
        }
        if (index >= this.owned.length) {
            return;
        }
        ExtendedRecord[] updated = new ExtendedRecord[this.owned.length - 1];
        boolean skip = false;
        for (int i = 0; i < updated.length; ++i) {
            if (index == i) {
                skip = true;
            }
            updated[i] = this.owned[skip ? i + 1 : i];
        }
        this.owned = updated;
    }

    /**
     * Subtracts the whole minutes that have passed since setTimeMillis from the stored minutes,
     * and never returns less than zero. Example: with 30 stored, 12.5 minutes later gives 30 - 12
     * = 18, and 31 minutes later gives -1, which is returned as 0.
     */
    public final short getCooldown() {
        short remaining = (short)(this.remainingMinutesStored - (short)((Calendar.getInstance().getTime().getTime() - setTimeMillis) / 60000L));
        if (remaining <= 0) {
            return 0;
        }
        return remaining;
    }

    /**
     * Stores the minutes and sets the static reference time to now, so the countdown starts again
     * from this call.
     */
    public final void setRemainingMinutes(short minutes) {
        this.remainingMinutesStored = minutes;
        setTimeMillis = Calendar.getInstance().getTime().getTime();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the cast is never checked and the
        // original throwable passes through unchanged; the RuntimeException return type only lets
        // callers write throw in front of the call.
        throw (T) thrown;
    }
}
