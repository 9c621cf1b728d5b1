/*
 * Represents a calendar day as a long holding the milliseconds of that day's 00:00 GMT, so equal
 * days compare and hash alike whatever the machine's zone. Constructors reduce dates, calendars,
 * strings or raw instants to that midnight. Formatters read it back in GMT for display, SQL and
 * Access text, while getLocalDate and getLocalEndDate shift it to a zone's own midnight for range
 * bounds. The nested GiorniLavorativi counts working days, skipping weekends, Easter Monday, fixed
 * Italian holidays and an optional patron day, and CellEditor edits these values inside a JTable.
 */
package com.valmedex.pub;

import com.valmedex.swing.JCalendarCombo;

import java.awt.Component;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * una data sempre e rigorosamente in GMT
 * usare solo questa classe per la gestione delle date da GUI e DB
 *
 */
public class GMTDate implements Comparable
{

   private static final SimpleDateFormat localDateFormat = new SimpleDateFormat("dd/MM/yyyy");
   /**
    * SimpleDateFormat instances are not thread-safe, so each shared formatter below is only used
    * inside a block synchronized on that formatter.
    */
   private static final SimpleDateFormat gmtDateFormat   = new SimpleDateFormat("dd/MM/yyyy");
   private static final SimpleDateFormat vbaudfDateFormat = new SimpleDateFormat("yyyy-MM-dd");
   private static final SimpleDateFormat sqlDateFormat    = new SimpleDateFormat("yyyyMMdd");

   static {
      // Every stored value is midnight GMT, so the formatters must read it in GMT; in the
      // default zone, a zone west of GMT would show the previous day.
      gmtDateFormat.setTimeZone( TimeZone.getTimeZone("GMT") );
      vbaudfDateFormat.setTimeZone( TimeZone.getTimeZone("GMT") );
      sqlDateFormat.setTimeZone( TimeZone.getTimeZone("GMT") );
   }

   public static final TimeZone GMT_TZ = TimeZone.getTimeZone("GMT");
   /**
    * Milliseconds in a day, 86,400,000; every value stored by this class is a multiple of it.
    */
   public static final long DAY_ms = 1000L * 60L * 60L * 24L;


   private static String gmtDateToString( final long time )
   {
      // The value 0 (1 January 1970) is treated as no date and shown as an empty string; parse
      // returns 0 for unreadable text, so such text also shows as empty.
      if ( time == 0 )
      {
         return "";
      }
      synchronized (gmtDateFormat) { return gmtDateFormat.format( new java.util.Date( time ) ); }
   }

   private static String gmtDateToVBAUDF( final long time )
   {
      if ( time == 0 )
      {
         return "";
      }
      // Wraps the GMT yyyy-MM-dd text in '#', giving for example #2015-03-14#.
      synchronized (vbaudfDateFormat) { return "#" + vbaudfDateFormat.format( new java.util.Date( time ) ) + "#"; }
   }

   private static String gmtDateToSQLDate( final long time )
   {      
      if ( time == 0 )
      {
         return "";
      }
      synchronized (sqlDateFormat) { return sqlDateFormat.format( new java.util.Date( time ) ); }
   }


   private static long toGMTDate( final Date date )
   {
      // The fields are read in the default zone, so the result is the instant's local calendar
      // day: 23:30 on 14 March in a zone west of GMT gives 14 March, even though that instant is
      // already 15 March in GMT.
      final Calendar cal = Calendar.getInstance();
      cal.setTime( date );
      return toGMTDate( cal.get( Calendar.DAY_OF_MONTH ), cal.get( Calendar.MONTH ) + 1, cal.get( Calendar.YEAR ) );
   }

   private static long toGMTDate( final int d, final int m, final int y )
   {
      final Calendar cal = Calendar.getInstance( GMT_TZ );
      // clear() zeroes every field, milliseconds included, so the result is exactly midnight; m is
      // 1-based and shifted to Calendar's 0-based month, so (14, 3, 2015) gives 14 March 2015
      // 00:00 GMT.
      cal.clear();
      cal.set( y, m - 1, d, 0, 0, 0 );
      return cal.getTimeInMillis();
   }

   private static long currentGMTDate()
   {
      // Today as seen in the default zone, not in GMT, stored as that day's GMT midnight.
      final Calendar cal = Calendar.getInstance();
      return toGMTDate( cal.get( Calendar.DAY_OF_MONTH ), cal.get( Calendar.MONTH ) + 1, cal.get( Calendar.YEAR ) );      
   }

   private static long parse( final String stringDate )
   {
      final Date date;
      try {
         // Text goes through the GMT dd/MM/yyyy format; SimpleDateFormat is lenient by default, so
         // out-of-range fields such as 32/01/2013 roll into the next month.
         synchronized (gmtDateFormat) { date = gmtDateFormat.parse( stringDate.trim() ); }
      }      
      catch (final ParseException ex) {
         try {
            // Fallback: the text is taken as a raw millisecond count and returned as is, without
            // being cut back to midnight.
            return Long.parseLong( stringDate.trim() );
         }
         catch (final NumberFormatException ex2) {
            // Neither form matched, so the empty date 0 is returned.
            return 0;
         }
      }
      return date.getTime();
   }

   /**
    * Unlike the String constructor, this throws ParseException instead of falling back to a
    * millisecond count or to 0.
    */
   public static GMTDate parseGMTDate( final String stringDate )
      throws ParseException
   {
      final Date date;
      synchronized (gmtDateFormat) { date = gmtDateFormat.parse( stringDate.trim() ); }
      return new GMTDate( date.getTime() );
   }


   //==================================================================================================================


   private final long date;


   public GMTDate()
   {
      this.date = currentGMTDate();
   }

   public GMTDate( final java.util.Date date )
   {
      this.date = toGMTDate( date );
   }

   /**
    * The time is read in GMT, so its GMT calendar day becomes the date.
    */
   public GMTDate( final long time )
   {
      // floorMod keeps the remainder non-negative, so instants before 1970 also round down: DAY_ms
      // plus 5 hours gives DAY_ms, and -1 gives -DAY_ms, which is 31 December 1969.
      this.date = time - Math.floorMod( time, DAY_ms );
   }

   public GMTDate( final String dateStr )
   {
      this.date = parse( dateStr );
   }

   public GMTDate( final Calendar cal )
   {
      // Only the day, month and year fields are read, in cal's own zone; its time of day is
      // ignored.
      this.date = toGMTDate( cal.get( Calendar.DAY_OF_MONTH ), cal.get( Calendar.MONTH ) + 1, cal.get( Calendar.YEAR ) );      
   }

   public boolean isValid()
   {
      // Valid means from minDate to maxDate inclusive; the negative check covers days before 1970,
      // which also fall below minDate.
      if (date < 0)                             return false;
      if (compareTo(minDate) < 0)               return false;
      if (compareTo(maxDate) > 0)               return false;
      return true;
   }
   
   @Override
   public int hashCode()
   {
      int hash = 7;
      // Folds the 64-bit value into an int the way Long.hashCode does, so dates that equals treats
      // as equal (same long) always hash alike.
      hash = 23 * hash + (int) (this.date ^ (this.date >>> 32));
      return hash;
   }

   @Override
   public boolean equals( final Object obj )
   {
      return (obj instanceof GMTDate) && (((GMTDate) obj).date == this.date);
   }

   @Override
   public String toString()
   {
      return gmtDateToString( date );
   }

   /** una data nel formato 2015-03-14, con incluso ai lati il carattere '#'
    * usato ad esempio dalla funzione VBA IIF(...) se si utilizza ACCESS 
    */
   public String toVBAUDF()
   {
      return gmtDateToVBAUDF( date );
   }
   
   /** usata per la formattazione delle stringhe di SQL
    * ritorna ad esempio, 20200126  */
   public String toSQLDate()
   {      
      return gmtDateToSQLDate( date );
   }
   
   
   /** la data GMT; alle 00:00:00.000 (millisecondi) GMT del giorno indicato */
   public Date getDate()
   {
      return new Date( date );
   }
   
   /** la data local; ossia all'ora 00:00:00.000 (millisecondi) del giorno indicato
    * dato una data d'inizio range (paragonata a se stessa) si ricavano
    * gli oggetti Date settati alle 00:00:00.000 (millisecondi) dei rispettivi giorni */
   public Date getLocalDate()
   {
      final TimeZone localTZ = TimeZone.getDefault();
      // Subtracting the zone's offset moves GMT midnight to that zone's own midnight: with an
      // offset of +1 hour, 00:00 GMT becomes 23:00 GMT of the previous day, which is 00:00 local.
      // The offset is taken at the GMT-midnight instant.
      return new Date( date - localTZ.getOffset( date ) );
   }

   /** la data local di fine giorno; ossia all'ora 00:00:00.000 (millisecondi) del giorno successivo a quello indicato
    * dato una data di fine range (paragonata a se stessa) si ricavano
    * gli oggetti Date settati alla fine dei rispettivi giorni */
   public Date getLocalEndDate()
   {
      final TimeZone localTZ = TimeZone.getDefault();
      // The same shift applied to the next day's midnight, giving an exclusive end bound for a
      // range.
      return new Date( (date + (DAY_ms)) - localTZ.getOffset( (date + (DAY_ms)) ) );
   }

   /** la data local (vedi doc.) relativa al timezone indicato */
   public Date getLocalDate( final TimeZone tz )
   {
      return new Date( date - tz.getOffset( date ) );
   }

   /** la data local (vedi doc.) relativa al timezone indicato */
   public Date getLocalEndDate( final TimeZone tz )
   {
      return new Date( (date + (DAY_ms)) - tz.getOffset( (date + (DAY_ms)) ) );
   }

   //------------------------------------------------------------------------------------------------------------------

   public GMTDate addDMY( final int days, final int months, final int years )
   {
      final Calendar cal = Calendar.getInstance( GMT_TZ );
      // The GMT calendar starts from the stored midnight, so adding units never leaves a time of
      // day behind.
      cal.setTimeInMillis( this.date );
      // Steps apply in the order days, months, years; Calendar.add clamps the day, so 31 January
      // plus one month gives the last day of February.
      if ( days != 0 )   cal.add( Calendar.DAY_OF_MONTH, days );
      if ( months != 0 ) cal.add( Calendar.MONTH      , months );
      if ( years != 0 )  cal.add( Calendar.YEAR       , years );
      return new GMTDate( cal.getTimeInMillis() );
   }

   public GMTDate addGiorniLavorativi( final int nrGiorniLavorativi )
   {
      return GiorniLavorativi.addGiorniLavorativi( this, nrGiorniLavorativi );
   }

   @Override
   public int compareTo( Object o )
   {
      // Long, Calendar and Date arguments are first turned into a GMTDate with the matching
      // constructor; any other type must already be a GMTDate or the cast below throws
      // ClassCastException.
      if (o instanceof Long) {
         o = new GMTDate( (Long) o );
      }
      else if (o instanceof Calendar) {
         o = new GMTDate( (Calendar) o );
      }
      else if (o instanceof Date) {
         o = new GMTDate( (Date) o );
      }
      return new Long( this.date ).compareTo( new Long( ((GMTDate) o).date ) );
   }

   public int dayDiff( final GMTDate gmtDate2 )
   {
      final long diff = this.date - gmtDate2.date;
      // Both values sit at GMT midnight, so the difference is an exact multiple of a day and the
      // division gives the signed day count: 17 March minus 14 March is 3.
      return (int) (diff / 1000 / 60 / 60 / 24);
   }
 
   
   /** editor di celle JTable per le date GMT */
   public static class CellEditor
      extends AbstractCellEditor
      implements TableCellEditor
   {
   
      /**
       * One combo instance is reused for every cell this editor edits.
       */
      private final JCalendarCombo calCombo = new JCalendarCombo();
      private final boolean datesCanBeNull;

      public CellEditor( final boolean datesCanBeNull )
      {
         this.datesCanBeNull = datesCanBeNull;
         calCombo.setDateCanBeNull( datesCanBeNull );
      }

      @Override
      public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex)
      {
         Date date = Tools.Dates.getDate( value );
         if (!datesCanBeNull && date==null) {
            // An empty cell gets the current instant when null dates are not allowed.
            date = new Date();
         }
         calCombo.setDate(date);
         return calCombo;
      }

      @Override
      public Object getCellEditorValue()
      {
         final Date date = calCombo.getDate();
         // The chosen Date becomes its local calendar day through GMTDate(Date); null passes
         // through when the combo holds no date.
         return date!=null ? new GMTDate(date) : null;
      }
         
   }
   

   
   //------------------------------------------------------------------------------------------------------------------

   public static final GMTDate minDate = new GMTDate( toGMTDate(1,1,1980) );
   public static final GMTDate maxDate = new GMTDate( toGMTDate(31,12,2099) );

   
   /**
    * Working-day arithmetic: a day is non-working when it is a Saturday, a Sunday, Easter Monday,
    * or a MMDD listed in the holiday string.
    */
   public static class GiorniLavorativi
   {

      public static GMTDate addGiorniLavorativi( final GMTDate date, final int ggLavorativi )
      {
         GMTDate d_plus_giorni = date;
         final GMTDate date_plus_gg;
         final int sign;
         final int n;
         if ( ggLavorativi < 0 ) {
            sign = -1;
            n = -ggLavorativi;
         }
         else {
            sign = 1;
            n = ggLavorativi;
         }
         // The counter advances only after stepping onto a working day, so days landing on
         // holidays are passed over: Friday plus 1 passes Saturday and Sunday and stops on Monday.
         // With 0 the start date is returned even when it is a holiday.
         for ( int i = 0; i < n; i += (isLavorativo( d_plus_giorni )) ? 1 : 0 ) {
            d_plus_giorni = d_plus_giorni.addDMY( sign, 0, 0 );
         }
         date_plus_gg = d_plus_giorni;
         return date_plus_gg;
      }

      public static int nrGiorniLavoritiviTraDate( GMTDate date1, final GMTDate date2 )
      {
         int gg = 0;
         // Reversed arguments give the negated count.
         if ( date1.compareTo( date2 ) > 0 ) {
            gg = -nrGiorniLavoritiviTraDate( date2, date1 );
            return gg;
         }
         int n = 0;
         // Counts working days in the half-open range from date1 up to but excluding date2: Monday
         // to the following Monday with no holidays gives 5, and equal dates give 0.
         while ( date1.compareTo( date2 ) < 0 ) {
            n += (isLavorativo( date1 )) ? 1 : 0;
            date1 = date1.addDMY( 1, 0, 0 );
         }
         gg = n;
         return gg;
      }



      private static int pasqua_anno = 0;                            // ultimo anno di cui è stata calcolata la Pasqua
      private static GMTDate pasqua_gmtdate = null;                  // data della Pasqua in pasqua_anno
      private static final Object pasqua_synobj = new Object();      // sincronizza pasqua_anno e pasqua_gmtdate tra loro

      public static GMTDate pasqua( int yyyy )
      {
         // A hit returns the last computed year; the computation below runs outside the lock, so
         // concurrent callers for a new year may both compute it, and the lock only keeps year and
         // date written as a pair.
         synchronized (pasqua_synobj) {
            if (yyyy == pasqua_anno) {
               return pasqua_gmtdate;
            }
         }
         // Two-digit years are taken as 19xx.
         if ( yyyy < 100) {
            yyyy = 1900 + yyyy;
         }
         int Ap = yyyy % 19;
         int Bp = yyyy % 4;
         int Cp = yyyy % 7;
         int Dp = (19 * Ap + 24) % 30;
         int Fp = 0;
         if ( yyyy < 2500 )  Fp = 3;
         if ( yyyy < 2300 )  Fp = 2;
         if ( yyyy < 2200 )  Fp = 1;
         // Fp is a per-century correction; for years 1900 to 2099 it is 0.
         if ( yyyy < 2100 )  Fp = 0;
         if ( yyyy < 1900 )  Fp = 6;
         if ( yyyy < 1800 )  Fp = 5;
         if ( yyyy < 1700 )  Fp = 4;
         // Worked for 2015: Ap=1, Bp=3, Cp=6, Dp=13, Fp=0, so Ep=113%7=1, then 22+13+1=36, which
         // exceeds 31 and becomes 5 April.
         int Ep = (2 * Bp + 4 * Cp + 6 * Dp + Fp + 5) % 7;
         Ep = 22 + Dp + Ep;
         int Mp = 3;
         if ( Ep > 31 ) {
            Mp = 4;
            Ep = Ep - 31;
         }
         // Two special cases move the date back a week: 26 April becomes 19 April, and 25 April
         // becomes 18 April when Dp is 28 and Ap is over 10.
         if ( Mp == 4 && Ep == 26 )  Ep = 19;
         if ( Mp == 4 && Ep == 25 && Dp == 28 && Ap > 10 )  Ep = 18;
         final Calendar cal = Calendar.getInstance();
         // The instance keeps the current time of day, but GMTDate(Calendar) reads only the date
         // fields.
         cal.set( yyyy, Mp - 1, Ep );
         synchronized (pasqua_synobj) {
            pasqua_anno        = yyyy;
            pasqua_gmtdate     = new GMTDate( cal );
            return pasqua_gmtdate;
         }
      }
      
      private static String patrono = "";
      /**
       * Each fixed holiday is a four-digit MMDD token between spaces, matched by substring in
       * isFestivo.
       */
      private static final String festitivaFisse =
         " 0101 "    // capodanno
         + "0106 "   // befana
         + "0425 "   // anniversario della Liberazione
         + "0501 "   // Festa dei Lavoratori
         + "0602 "   // anniversario della fondazione della Repubblica
         + "0815 "   // Assunzione di Maria (Ferragosto)
         + "1101 "   // Tutti i Santi
         + "1208 "   // Immacolata Concezione
         + "1225 "   // Natale
         + "1226 "   // S. Stefano
      ;
      private static String festivitaString=null;
      
      /**
       * mmdd must be month then day, such as "0624"; the combined string is rebuilt under the same
       * lock that isFestivo reads it with.
       */
      public static void setPatronoMMDD( final String mmdd ) 
      {
         synchronized (festitivaFisse) { // usiamo come semplice sincronizzatore la stringa festitivaFisse
            patrono = mmdd;
            festivitaString = festitivaFisse+patrono;
         }
      }

      
      private static int pasquetta_anno = 0;                            // ultimo anno di cui è stata calcolata la Pasquetta
      private static GMTDate pasquetta_gmtdate = null;                  // data della Pasquetta in pasquetta_anno
      private static final Object pasquetta_synobj = new Object();      // sincronizza pasquetta_anno e pasquetta_gmtdate tra loro

      public static boolean isFestivo( final GMTDate gmtDate )
      {
         // A GMT calendar reads the stored midnight as its own day; the default zone, if west of
         // GMT, would see the previous day and wrong weekday.
         final Calendar cal = Calendar.getInstance( GMT_TZ );
         cal.setTime( gmtDate.getDate() );
         if (cal.get( Calendar.DAY_OF_WEEK ) == Calendar.SATURDAY) {
            return true;
         }
         if (cal.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY) {
            return true;
         }
         final int yyyy = cal.get( Calendar.YEAR );
         final GMTDate pasquetta;
         synchronized (pasquetta_synobj) {
            // Easter Monday is Easter plus one day, cached per year under its own lock.
            if (yyyy == pasquetta_anno) {
               pasquetta = pasquetta_gmtdate;
            }
            else {
               pasquetta_anno = yyyy;
               pasquetta = (pasquetta_gmtdate=pasqua( cal.get( Calendar.YEAR ) ).addDMY(1,0,0));
            }
         }
         if (gmtDate.equals( pasquetta )) {
            return true;
         }
         final String ff;
         synchronized (festitivaFisse) {
            // Builds the combined string on first use when setPatronoMMDD was never called.
            if (festivitaString==null) {
               ff=(festivitaString=festitivaFisse+patrono);
            }
            else {
               ff = festivitaString;
            }
         }
         // Month before day to match the MMDD tokens: 25 December gives "1225".
         final String ggmm = String.format("%02d%02d", cal.get( Calendar.MONTH )+1, cal.get( Calendar.DAY_OF_MONTH ) );
         return ff.contains(ggmm);
      }

      public static boolean isLavorativo( final GMTDate gmtDate )
      {
         return !isFestivo( gmtDate );
      }

   }
   
   
   

   // ----------------------------------------------------------------------------------------------------

   public static void main( final String[] args )
      throws Throwable
   {
      // Builds 12 January 2013 from dd/MM/yyyy text and from a GMT-parsed Date, then prints
      // compareTo against the Date and against the GMTDate; 0 means both routes gave the same day.
      final GMTDate gmt1 = new GMTDate( "12/01/2013" );
      final SimpleDateFormat fileNameDateFormat = new SimpleDateFormat( "yyyyMMdd" );
      fileNameDateFormat.setTimeZone( GMTDate.GMT_TZ );
      final Date date1 = fileNameDateFormat.parse( "20130112" );
      final GMTDate gmt2 = new GMTDate( date1 );
      int d;
      d = gmt1.compareTo( date1 );
      System.err.println( "d=" + d );
      d = gmt1.compareTo( gmt2 );
      System.err.println( "d=" + d );
   }


}
