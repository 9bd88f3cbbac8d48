/*
 * Holds one page of a ranked score list and turns it into markup through CwmlTextView. readFrom
 * must run first: it reads the rank range and the records, and derives three page-start offsets
 * from them. buildReport then writes a title, the rows via appendEntries, and four links. Their
 * targets are the previous page start, the next page start, 0 and the start of entries[0]'s page.
 * Any failure while reading, checked I/O exceptions included, propagates unchanged through
 * sneakyThrow.
 */
import java.io.DataInput;

public final class HighScoreTable {
   /**
    * Null until readFrom runs. Both appendEntries and readFrom read entries[0] without a check, so
    * calling buildReport first throws NullPointerException and a stream count of 0 throws
    * ArrayIndexOutOfBoundsException.
    */
   private FileRecord[]  entries    = null;
   private int           entryCount = 0;
   /**
    * The three page starts are link targets set only by readFrom; buildReport casts them to short,
    * so values above 32767 wrap.
    */
   private int           prevPageStart  = 0;
   private int       nextPageStart = 0;
   /**
    * Rank bounds read from the stream; appendEntries compares entries[0].rank against them to
    * decide where its extra row goes.
    */
   private int  rangeStart = 0;
   private  int  rangeEnd = 0;
   private int   ownPageStart = 0;

/**
 * Needs at least one entry. entries[0] is skipped by the loop: it is shown bold in colour 9 above
 * the list with a dotted gap when its rank is below rangeStart, below it when above rangeEnd, and
 * not at all otherwise.
 */
private void appendEntries(StringBuffer buffer)
{
    if (this.entries[0].rank < this.rangeStart)
    {
        CwmlTextView.appendAlign(buffer, 3);
        CwmlTextView.appendBoldOn(buffer);
        CwmlTextView.appendColor(buffer, 9);
        buffer.append(this.entries[0].rank).append('.').append(' ');
        buffer.append(this.entries[0].name);
        buffer.append(' ');
        buffer.append(' ');
        CwmlTextView.appendBoldOff(buffer);
        CwmlTextView.appendItalicOn(buffer);
        buffer.append(this.entries[0].score).append("");
        CwmlTextView.appendItalicOff(buffer);
        CwmlTextView.appendColorReset(buffer);
        CwmlTextView.appendNewLine(buffer);
        CwmlTextView.appendColor(buffer, 5);
        buffer.append(' ');
        buffer.append(' ');
        buffer.append(' ');
        buffer.append('.');
        buffer.append('.');
        buffer.append('.');
        buffer.append('.');
        buffer.append('.');
        buffer.append(' ');
        buffer.append(' ');
        buffer.append(' ');
        buffer.append(' ');
        CwmlTextView.appendColorReset(buffer);
        CwmlTextView.appendNewLine(buffer);
    }
    // Starts at 1 because entries[0] gets its own row, placed by the tests before and after this
    // loop.
    for (int i = 1; i < this.entries.length; i++)
    {
        CwmlTextView.appendAlign(buffer, 3);
        // A row whose name matches CwMidlet.loginName, ignoring case, is bold in colour 9. The
        // same test is repeated below so that bold is switched off only when it was switched on.
        if (this.entries[i].name.equalsIgnoreCase(CwMidlet.loginName))
        {
            CwmlTextView.appendBoldOn(buffer);
            CwmlTextView.appendColor(buffer, 9);
        }
        else
        {
            CwmlTextView.appendColor(buffer, 5);
        }
        // A row reads as rank, ". ", name, two spaces, then score in italics.
        buffer.append(this.entries[i].rank).append('.').append(' ');
        buffer.append(this.entries[i].name);
        buffer.append(' ');
        buffer.append(' ');
        if (this.entries[i].name.equalsIgnoreCase(CwMidlet.loginName))
        {
            CwmlTextView.appendBoldOff(buffer);
        }
        CwmlTextView.appendItalicOn(buffer);
        buffer.append(this.entries[i].score).append("");
        CwmlTextView.appendItalicOff(buffer);
        CwmlTextView.appendColorReset(buffer);
        CwmlTextView.appendNewLine(buffer);
    }
    if (this.entries[0].rank > this.rangeEnd)
    {
        // A dotted separator row, then entries[0]'s row, formatted like the one placed above the
        // list.
        CwmlTextView.appendColor(buffer, 5);
        buffer.append(' ');
        buffer.append(' ');
        buffer.append(' ');
        buffer.append(' ');
        buffer.append(' ');
        buffer.append(' ');
        buffer.append('.');
        buffer.append('.');
        buffer.append('.');
        buffer.append('.');
        buffer.append('.');
        buffer.append(' ');
        buffer.append(' ');
        buffer.append(' ');
        buffer.append(' ');
        CwmlTextView.appendColorReset(buffer);
        CwmlTextView.appendNewLine(buffer);
        CwmlTextView.appendAlign(buffer, 3);
        CwmlTextView.appendBoldOn(buffer);
        CwmlTextView.appendColor(buffer, 9);
        buffer.append(this.entries[0].rank).append('.').append(' ');
        buffer.append(this.entries[0].name).append(' ').append(' ');
        CwmlTextView.appendBoldOff(buffer);
        CwmlTextView.appendItalicOn(buffer);
        buffer.append(this.entries[0].score).append("");
        CwmlTextView.appendItalicOff(buffer);
        CwmlTextView.appendColorReset(buffer);
        CwmlTextView.appendNewLine(buffer);
    }
}

   public final String buildReport ()
   {
       StringBuffer sb = new StringBuffer ();
       // Strings 350 to 354 come from CwMidlet.getString; the title goes first and the first-page
       // link always targets 0.
       CwmlTextView.appendTitleStart ( sb );
       sb.append ( CwMidlet.getString ( 350 ) );
       CwmlTextView.appendTitleEnd ( sb );
       CwmlTextView.appendNewLine ( sb );
       appendEntries ( sb );
       // The previous and next links share one line, and the first-page and own-page links share
       // another.
       CwmlTextView.appendAlign ( sb, 1 );
       CwmlTextView.appendLink ( sb, CwMidlet.getString ( 352 ), (short) this.prevPageStart );
       sb.append ( ' ' );
       CwmlTextView.appendLink ( sb, CwMidlet.getString ( 351 ), (short) this.nextPageStart );
       CwmlTextView.appendNewLine ( sb );
       CwmlTextView.appendAlign ( sb, 3 );
       CwmlTextView.appendLink ( sb, CwMidlet.getString ( 353 ), 0 );
       sb.append ( ' ' );
       CwmlTextView.appendLink ( sb, CwMidlet.getString ( 354 ), (short) this.ownPageStart );
       return sb.toString ();
   }

   /**
    * Field order must match the writer: two ints, a short count, then the records. prevPageStart is
    * rangeStart - 10 floored at 0; e.g. rangeStart 3 gives 0, 25 gives 15.
    */
   public final void readFrom(DataInput di) {
      try {
         this.rangeStart    = di.readInt();
         this.rangeEnd    = di.readInt();
         this.prevPageStart      = this.rangeStart - 10;
         if (this.prevPageStart < 0) {
            this.prevPageStart = 0;
         }
         // The next page starts at rangeEnd itself, while the previous one steps back a fixed 10;
         // e.g. range 25..34 gives previous 15 and next 34.
         this.nextPageStart  = this.rangeEnd;
         // readShort is signed, so a count above 32767 arrives negative; the array allocation then
         // throws NegativeArraySizeException, which is rethrown unchanged below.
         this.entryCount  = di.readShort();
         this.entries     = new FileRecord[this.entryCount];
   
         for(int i =  0; i < this.entryCount; ++i) {
            // Each FileRecord reads its own fields from the same stream, so the records must
            // follow the count with nothing between them.
            this.entries[i] = new FileRecord(di);
         }
   
         // A rank of 42 gives 37; ranks below 5 give 0.
         this.ownPageStart  = this.entries[0].rank - 5;
         if ( this.ownPageStart  < 0) {
            this.ownPageStart  = 0;
         }
      } catch (Throwable thrown) {
         // sneakyThrow never returns; the throw keyword here only tells the compiler that this
         // path ends.
         throw sneakyThrow(thrown);
      }
   }

   // rethrows any throwable, checked ones included, without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original throwable leaves unchanged and callers
      // need no throws clause.
      throw (T) thrown;
   }
}
