import java.io.DataInput;
import java.util.Calendar;
import java.util.Enumeration;

/**
 * Player state decoded from a DataInput, field by field. The reads must stay in this exact order
 * because nothing in the stream marks where one field ends.
 */
public final class SaveState {
    public int version;
    public int loginTime;
    public int gold;
    public int actionPoints;
    public int homeX;
    public int homeY;

    public byte kind;
    public byte level;
    public byte rank;
    public byte mode;
    public byte stage;
    public short points;
    public byte slot;
    public byte tier;

    private short remainingMinutesStored;
    public short playerMode;
    public short maxValue;
    public String titleText;
    public boolean visible = true;



    public short pointsLeft;
    public int turn;

    public int balance;
    public String clanName;
    public byte statusCode;
    public boolean blocked;
    public boolean hasNotice;
    public boolean online;
    public boolean muted;
    public boolean hidden;
    public boolean locked;
    public boolean active = true;
    public boolean timerEnabled = true;
    public int rating;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    public SaveData header;
    public Record event;
    public ExtendedRecord[] owned;
    public DataRecord[] rewards;
    public DataTables mapData;
    public Countdown region;
    public Countdown destination;
    public int[] unlockedIds;

    /**
     * Static, so it is shared by every SaveState. The latest setRemainingMinutes call on any
     * instance moves the reference time for all of them.
     */
    private static long setTimeMillis = 0L;

    public SaveState() {
        this.event = new Record();
        this.owned = new ExtendedRecord[0];
        this.rewards = new DataRecord[0];
        this.mapData = new DataTables();
        this.region = null;
        this.destination = new Countdown();
        this.unlockedIds = new int[0];
    }

    public SaveState(DataInput input) {
        this();
        load(input);
    }

    /**
     * Any read failure is rethrown unchecked by sneakyThrow, so an IOException reaches callers
     * even though none is declared. Fields read before the failure keep their new values.
     */
    public final void load(DataInput input) {
        try {
            byte bits;

            // Cleared first so that a stream without the region flag never leaves an old region in
            // place.
            this.region = null;
            this.version = input.readInt();
            this.loginTime = input.readInt();
            this.gold = input.readInt();
            this.actionPoints = input.readInt();
            // Four bytes are skipped only to keep the stream position aligned.
            input.skipBytes(4);
            this.homeX = input.readInt();
            this.homeY = input.readInt();
            // Both times are still read for every version, to keep the position, but only version
            // 1 keeps them.
            if (this.version != 1) {
                this.homeX = -32767;
                this.homeY = -32767;
            }
            this.kind = input.readByte();
            this.level = input.readByte();
            this.rank = input.readByte();
            this.mode = input.readByte();
            this.stage = input.readByte();
            this.points = input.readShort();
            this.slot = input.readByte();
            this.tier = input.readByte();
            // Read and discarded to stay aligned with the next field.
            input.readUTF();
            this.setRemainingMinutes(input.readShort());
            this.playerMode = input.readShort();
            this.maxValue = input.readShort();
            bits = input.readByte();
            this.timerEnabled = (bits & 1) == 1;
            // When the timer bit is clear, active is forced true. Bit 2 only matters when bit 1 is
            // set.
            this.active = !this.timerEnabled || (bits & 2) == 2;
            this.locked = (bits & 4) == 4;
            this.rating = input.readInt();
            this.titleText = input.readUTF();
            int hasRegion = 0;
            // This is a signed short, so a negative count throws NegativeArraySizeException.
            short questCount = input.readShort();
            this.owned = new ExtendedRecord[questCount];
            for (int index = 0; index < questCount; ++index) {
                ExtendedRecord quest = new ExtendedRecord();
                quest.read(input);
                this.owned[index] = quest;
            }
            // The count is a signed byte, so at most 127 rewards can be read. A raw value above
            // 127 comes out negative and fails.
            byte rewardCount = input.readByte();
            this.rewards = new DataRecord[rewardCount];
            for (int index = 0; index < rewardCount; ++index) {
                DataRecord reward = new DataRecord();
                reward.read(input);
                this.rewards[index] = reward;
            }
            this.mapData.load(input);
            this.pointsLeft = input.readShort();
            this.turn = input.readInt();
            // Read and discarded to stay aligned.
            input.readShort();
            this.balance = input.readInt();
            this.clanName = input.readUTF();
            this.statusCode = input.readByte();
            bits = input.readByte();
            this.online = (bits & 1) == 1;
            this.blocked = (bits & 2) == 2;
            this.hasNotice = (bits & 4) == 4;
            // This bit decides whether a region block follows after the header and the optional
            // notice.
            hasRegion = (bits & 8) == 8 ? 1 : 0;
            this.visible = (bits & 16) == 16;
            this.muted = (bits & 32) == 32;
            this.hidden = (bits & 64) == 64;
            this.header = new SaveData(input);
            if (this.hasNotice) {
                Record record = this.event;
                record.id = input.readInt();
                input.readUTF();
                record.name = input.readUTF();
                record.label = input.readUTF();
                record.value = input.readUTF();
                record.note = input.readUTF();
                // An empty note falls back to the value string.
                if (record.note.equals("")) {
                    record.note = record.value;
                }
                record.flags = input.readShort();
                record.enabled = input.readByte() != 0;
            }
            if (hasRegion != 0) {
                this.region = new Countdown();
                Countdown countdown = this.region;
                countdown.mapX = input.readInt();
                countdown.mapY = input.readInt();
                countdown.index = input.readInt();
                countdown.seconds = input.readInt();
                countdown.total = input.readInt();
            }
            // This is also a signed byte, so the limit is 127 ids.
            byte idCount = input.readByte();
            this.unlockedIds = new int[idCount];
            for (int index = 0; index < idCount; ++index) {
                this.unlockedIds[index] = input.readInt();
            }
            // Queued tasks are purged in every branch before any new ones are added. An inactive
            // timed state also queues a request with a 20000 ms delay.
            if (this.timerEnabled) {
                if (!this.active) {
                    System.out.println("add timer");
                    System.out.println("state in unactive");
                    CwMidlet.worker2.purgeTasks();
                    Settings settings = CwMidlet.worker2.queueTurnPoll(CwMidlet.playerName);
                    CwMidlet.worker2.enqueueTask(null, 1017, 1000L, true);
                    CwMidlet.worker2.enqueueTask(settings, 1000, 20000L, true);
                    return;
                }
                System.out.println("state in active");
                CwMidlet.worker2.purgeTasks();
                CwMidlet.worker2.enqueueTask(null, 1017, 1000L, true);
                return;
            }
            CwMidlet.worker2.purgeTasks();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * key must not be null. A matching entry with count above 1 is only decremented; at 1 or below
     * it is removed.
     */
    public final void releaseTimer(Long key) {
        Enumeration keys = this.mapData.actions.keys();
        while (keys.hasMoreElements()) {
            Long current = (Long)keys.nextElement();
            ItemSlot slot = null;
            if (key.equals(current)) {
                slot = (ItemSlot)this.mapData.actions.get(current);
            }
            if (slot != null) {
                if (slot.count > 1) {
                    --slot.count;
                } else {
                    this.mapData.actions.remove(current);
                }
            }
        }
    }

    /**
     * Only the first quest with this id is removed, and an absent id leaves the array untouched.
     * For example, removing b from [a, b, c] gives [a, c].
     */
    public final void removeQuestById(int id) {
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

    public final short getCooldown() {
        // Subtracts the whole minutes elapsed since the last set and clamps at 0. For example, 30
        // stored with 12.5 minutes elapsed gives 18.
        short remaining = (short)(this.remainingMinutesStored - (short)((Calendar.getInstance().getTime().getTime() - setTimeMillis) / 60000L));
        if (remaining <= 0) {
            return 0;
        }
        return remaining;
    }

    public final void setRemainingMinutes(short minutes) {
        this.remainingMinutesStored = minutes;
        setTimeMillis = Calendar.getInstance().getTime().getTime();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
