import java.io.DataInputStream;

// Record read from a data stream; flag bits select which optional parts follow.
public final class ItemRecord2
{
  public byte type;
  public short slot;
  public int size;
  public byte level;
  public short height;
  public short width;
  public int positionX;
  public int positionY;
  public int rotation;
  public Rank subBlock = null;
  public int timestamp;
  public byte mode;
  public DataRecord payload;
  private byte flags;

  public final boolean isLocked() { if ((flags & 0x8) != 0)
      return true;
    return false;
  }

  public final boolean isDeleted() { if ((flags & 0x80) != 0)
      return true;
    return false;
  }

  public final boolean isEnabled() { if ((flags & 0x1) != 0)
      return true;
    return false;
  }

  public final boolean isExpanded() { if ((flags & 0x2) != 0)
      return true;
    return false;
  }

  public final void read(DataInputStream s)
  {
    try {
      this.flags = s.readByte();

      this.type = s.readByte();
      this.slot = s.readShort();
      this.size = s.readInt();
      this.level = s.readByte();
      // The stream holds width before height, the reverse of the field declarations.
      this.width = s.readShort();
      this.height = s.readShort();

      // The position block is skipped only when bit 0x80 is set and bit 0x1 is clear. For example,
      // flags 0x80 skips it, while 0x81 or 0x00 reads it.
      if ((isEnabled()) || (!isDeleted())) {
        this.positionX = s.readInt();
        this.positionY = s.readInt();
        // Read as one signed byte, so the value is in -128..127.
        this.rotation = s.readByte();
      }
      this.mode = s.readByte();

      // Without bit 0x2 no sub-block is read, and subBlock keeps whatever it already held.
      if (isExpanded()) {
        this.subBlock = new Rank();
        this.subBlock.readFrom(s);
      }
    } catch (Throwable thrown) {
      // Stream errors, including end of stream, reach the caller unchecked.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * The timestamp is not part of read and must be read separately at the point the stream holds
   * it.
   */
  public final void readTimestamp(DataInputStream s)
  {
    try {
      this.timestamp = s.readInt();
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
