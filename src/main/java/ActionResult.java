import java.io.DataInputStream;

// Record read from a data stream; flag bits select which optional parts follow.
public final class ActionResult
{
  public byte level;
  public short hp;
  public int experience;
  public byte moves;
  public short defenderHpChange;
  public short attackerHpChange;
  public int gold;
  public int capturePrice;
  public int rotation;
  public Rank newRank = null;
  public int actionPoints;
  public byte mode;
  public DataRecord fallenHero;
  private byte flags;

  public final boolean attackerSurvived() { if ((flags & 0x8) != 0)
      return true;
    return false;
  }

  public final boolean defenderSurvived() { if ((flags & 0x80) != 0)
      return true;
    return false;
  }

  public final boolean guardsBeaten() { if ((flags & 0x1) != 0)
      return true;
    return false;
  }

  public final boolean hasNewRank() { if ((flags & 0x2) != 0)
      return true;
    return false;
  }

  public final void read(DataInputStream s)
  {
    try {
      this.flags = s.readByte();

      this.level = s.readByte();
      this.hp = s.readShort();
      this.experience = s.readInt();
      this.moves = s.readByte();
      // The stream holds attackerHpChange before defenderHpChange, the reverse of the field declarations.
      this.attackerHpChange = s.readShort();
      this.defenderHpChange = s.readShort();

      // The position block is skipped only when bit 0x80 is set and bit 0x1 is clear. For example,
      // flags 0x80 skips it, while 0x81 or 0x00 reads it.
      if ((guardsBeaten()) || (!defenderSurvived())) {
        this.gold = s.readInt();
        this.capturePrice = s.readInt();
        // Read as one signed byte, so the value is in -128..127.
        this.rotation = s.readByte();
      }
      this.mode = s.readByte();

      // Without bit 0x2 no sub-block is read, and newRank keeps whatever it already held.
      if (hasNewRank()) {
        this.newRank = new Rank();
        this.newRank.readFrom(s);
      }
    } catch (Throwable thrown) {
      // Stream errors, including end of stream, reach the caller unchecked.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * actionPoints is not part of read and must be read separately at the point the stream holds
   * it.
   */
  public final void readState(DataInputStream s)
  {
    try {
      this.actionPoints = s.readInt();
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
