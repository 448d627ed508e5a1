/*
 * Builds locale-dependent number and date format data from compact built-in tables: separators,
 * currency, AM/PM designators, month and weekday names, date tokens, built-in patterns and the
 * records used to read typed dates and times. getFormat resolves zero ids and checks the owner's
 * registry. It then checks a pool under a lock, and only then builds a FormatSymbols through
 * initFormat's steps, ending with adjustSeparators. getOrCreateEntry does the same for a
 * DateFormatInfo: processEntry first runs processSymbols, which reuses initFormat, then runs the
 * name, pattern, parse-record, time and layout loaders, which read the fields processSymbols set.
 * Both paths select the table entry by a character offset from localeOffset; each loading step has
 * an overridable hook, and a failure in any hook restarts all the steps with the built-in ones,
 * while objects for custom ids are returned but never pooled.
 */
package com.selnotia.util;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * A CalendarLocaleData encapsulates the calendar locale related data
 *
 * <p>
 * Locale-dependent number format settings.
 * <p>
 * Each method fills fields of the given FormatSymbols in place and returns nothing; setFieldType
 * reads the token that readPattern stores, so readPattern must run first for the same format.
 * <p>
 * Designators and the time separator are read from a single fixed-layout string table. A locale is
 * selected by its character offset into that table, not by an index.
 * <p>
 * Builds and caches date format data per pair of locale id and time zone id. The load methods are
 * hooks that subclasses may override; by default each one uses the built-in data.
 * <p>
 * Supplies month and weekday names for date format descriptors, keyed by locale code.
 * <p>Derives date format strings from compact locale data.</p>
 */
public class CalendarLocaleData implements FlagUtil.Configurable {
    /**
     * Literal pattern per built-in format id, read by getLiteral when no calendar- or
     * locale-specific override applies; its length also fixes how many ids initLayout builds,
     * through getLength. A null entry makes formatPattern return null, and initLayout then copies
     * the pattern of the id that mapType gives. An empty string instead yields an empty pattern
     * that initLayout keeps as it is, since only null triggers the copy.
     */
    private static String[] localeNames = {"", "", "", "", "", "",
            "", "",
            "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "",
            "", "", null, null, null,
            "", null, null, null, null, null, null, "",
            "", "",
            "",
            "",
            "",
            "",
            "", "", "",
            "", "", "", null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null};
  /**
   * Returned by getEmptyData and stored as formatBytes of each DateFormatInfo that initLayout
   * fills; the same static array object is handed out each time, so a change made through one info
   * is seen by all of them.
   */
  private static final byte []codeTable = {
                                    5,6,7,8,
                                   42,41,44,43,
                                   23,24,25,26 };
    // Month and weekday names per locale: short months, long months, short weekdays, long weekdays
    protected static final String[] monthDayTable = {
            "Jan;Feb;Mar;Apr;May;Jun;Jul;Aug;Sep;Oct;Nov;Dec;January;February;March;April;May;June;July;August;September;October;November;December;Sun;Mon;Tue;Wed;Thu;Fri;Sat;Sunday;Monday;Tuesday;Wednesday;Thursday;Friday;Saturday;星期日;星期一;星期二;星期三;星期四;星期五;星期六;星期日;星期一;星期二;星期三;星期四;星期五;星期六;",
            "Jan;Feb;Mar;Apr;May;Jun;Jul;Aug;Sep;Oct;Nov;Dec;January;February;March;April;May;June;July;August;September;October;November;December;Sun;Mon;Tue;Wed;Thu;Fri;Sat;Sunday;Monday;Tuesday;Wednesday;Thursday;Friday;Saturday;일;월;화;수;목;금;토;일요일;월요일;화요일;수요일;목요일;금요일;토요일;",
            "Jan;Feb;Mar;Apr;May;Jun;Jul;Aug;Sep;Oct;Nov;Dec;January;February;March;April;May;June;July;August;September;October;November;December;Sun;Mon;Tue;Wed;Thu;Fri;Sat;Sunday;Monday;Tuesday;Wednesday;Thursday;Friday;Saturday;日;月;火;水;木;金;土;日曜日;月曜日;火曜日;水曜日;木曜日;金曜日;土曜日;",
            "urt;ots;mar;api;mai;eka;uzt;abu;ira;urr;aza;abe;urtarrila;otsaila;martxoa;apirila;maiatza;ekaina;uztaila;abuztua;iraila;urria;azaroa;abendua;ig;al;as;az;og;or;lr;igandea;astelehena;asteartea;asteazkena;osteguna;ostirala;larunbata;",
            "",
            "I;II;III;IV;V;VI;VII;VIII;IX;X;XI;XII;leden;únor;březen;duben;květen;červen;červenec;srpen;září;říjen;listopad;prosinec;ne;po;út;st;čt;pá;so;neděle;pondělí;úterý;středa;čtvrtek;pátek;sobota;",
            "jan;feb;mar;apr;maj;jun;jul;aug;sep;okt;nov;dec;januar;februar;marts;april;maj;juni;juli;august;september;oktober;november;december;sø;ma;ti;on;to;fr;lø;søndag;mandag;tirsdag;onsdag;torsdag;fredag;lørdag;",
            "jan;feb;mrt;apr;mei;jun;jul;aug;sep;okt;nov;dec;januari;februari;maart;april;mei;juni;juli;augustus;september;oktober;november;december;zo;ma;di;wo;do;vr;za;zondag;maandag;dinsdag;woensdag;donderdag;vrijdag;zaterdag;",
            "Jan;Feb;Mar;Apr;May;Jun;Jul;Aug;Sep;Oct;Nov;Dec;January;February;March;April;May;June;July;August;September;October;November;December;Sun;Mon;Tue;Wed;Thu;Fri;Sat;Sunday;Monday;Tuesday;Wednesday;Thursday;Friday;Saturday;",
            "jaan;veebr;märts;apr;mai;juuni;juuli;aug;sept;okt;nov;dets;jaanuar;veebruar;märts;aprill;mai;juuni;juuli;august;september;oktoober;november;detsember;P;E;T;K;N;R;L;pühapäev;esmaspäev;teisipäev;kolmapäev;neljapäev;reede;laupäev;",
            "",
            "janv;févr;mars;avr;mai;juin;juil;août;sept;oct;nov;déc;janvier;février;mars;avril;mai;juin;juillet;août;septembre;octobre;novembre;décembre;dim;lun;mar;mer;jeu;ven;sam;dimanche;lundi;mardi;mercredi;jeudi;vendredi;samedi;",
            "Jan;Feb;Mrz;Apr;Mai;Jun;Jul;Aug;Sep;Okt;Nov;Dez;Januar;Februar;März;April;Mai;Juni;Juli;August;September;Oktober;November;Dezember;So;Mo;Di;Mi;Do;Fr;Sa;Sonntag;Montag;Dienstag;Mittwoch;Donnerstag;Freitag;Samstag;",
            "Jän;Feb;Mär;Apr;Mai;Jun;Jul;Aug;Sep;Okt;Nov;Dez;Jänner;Februar;März;April;Mai;Juni;Juli;August;September;Oktober;November;Dezember;So;Mo;Di;Mi;Do;Fr;Sa;Sonntag;Montag;Dienstag;Mittwoch;Donnerstag;Freitag;Samstag;",
            "Ιαν;Φεβ;Μαρ;Απρ;Μαϊ;Ιουν;Ιουλ;Αυγ;Σεπ;Οκτ;Νοε;Δεκ;Ιανουαρίου;Φεβρουαρίου;Μαρτίου;Απριλίου;Μαΐου;Ιουνίου;Ιουλίου;Αυγούστου;Σεπτεμβρίου;Οκτωβρίου;Νοεμβρίου;Δεκεμβρίου;Κυρ;Δευ;Τρι;Τετ;Πεμ;Παρ;Σαβ;Κυριακή;Δευτέρα;Τρίτη;Τετάρτη;Πέμπτη;Παρασκευή;Σάββατο;",
            "jan;febr;márc;ápr;máj;jún;júl;aug;szept;okt;nov;dec;január;február;március;április;május;június;július;augusztus;szeptember;október;november;december;V;H;K;Sze;Cs;P;Szo;vasárnap;hétfő;kedd;szerda;csütörtök;péntek;szombat;",
            "gen;feb;mar;apr;mag;giu;lug;ago;set;ott;nov;dic;gennaio;febbraio;marzo;aprile;maggio;giugno;luglio;agosto;settembre;ottobre;novembre;dicembre;dom;lun;mar;mer;gio;ven;sab;domenica;lunedì;martedì;mercoledì;giovedì;venerdì;sabato;",
            "jan;feb;mar;apr;mai;jun;jul;aug;sep;okt;nov;des;januar;februar;mars;april;mai;juni;juli;august;september;oktober;november;desember;sø;ma;ti;on;to;fr;lø;søndag;mandag;tirsdag;onsdag;torsdag;fredag;lørdag;",
            "",
            "jan;fev;mar;abr;mai;jun;jul;ago;set;out;nov;dez;janeiro;fevereiro;março;abril;maio;junho;julho;agosto;setembro;outubro;novembro;dezembro;dom;seg;ter;qua;qui;sex;sáb;domingo;segunda-feira;terça-feira;quarta-feira;quinta-feira;sexta-feira;sábado;",
            "Jan;Fev;Mar;Abr;Mai;Jun;Jul;Ago;Set;Out;Nov;Dez;Janeiro;Fevereiro;Março;Abril;Maio;Junho;Julho;Agosto;Setembro;Outubro;Novembro;Dezembro;dom;seg;ter;qua;qui;sex;sáb;" +
            "domingo;segunda-feira;terça-feira;quarta-feira;quinta-feira;sexta-feira;sábado;",
            "ian;feb;mar;apr;mai;iun;iul;aug;sep;oct;nov;dec;ianuarie;februarie;martie;aprilie;mai;iunie;iulie;august;septembrie;octombrie;noiembrie;decembrie;D;L;Ma;Mi;J;V;S;duminică;luni;marţi;miercuri;joi;vineri;sâmbătă;",
            "янв;фев;мар;апр;май;июн;июл;авг;сен;окт;ноя;дек;Январь;Февраль;Март;Апрель;Май;Июнь;Июль;Август;Сентябрь;Октябрь;Ноябрь;Декабрь;Вс;Пн;Вт;Ср;Чт;Пт;Сб;воскресенье;понедельник;вторник;среда;четверг;пятница;суббота;",
            "I;II;III;IV;V;VI;VII;VIII;IX;X;XI;XII;január;február;marec;apríl;máj;jún;júl;august;september;október;november;december;ne;po;ut;st;št;pi;so;nedeľa;pondelok;utorok;streda;štvrtok;piatok;sobota;",
            "jan;feb;mar;apr;maj;jun;jul;avg;sep;okt;nov;dec;januar;februar;marec;april;maj;junij;julij;avgust;september;oktober;november;december;ned;pon;tor;sre;čet;pet;sob;nedelja;ponedeljek;torek;sreda;četrtek;petek;sobota;",
            "Ene;Feb;Mar;Abr;May;Jun;Jul;Ago;Sep;Oct;Nov;Dic;Enero;Febrero;Marzo;Abril;Mayo;Junio;Julio;Agosto;Septiembre;Octubre;Noviembre;Diciembre;Dom;Lun;Mar;Mié;Jue;Vie;Sáb;Domingo;Lunes;Martes;Miércoles;Jueves;Viernes;Sábado;",
            "ene;feb;mar;abr;may;jun;jul;ago;sep;oct;nov;dic;enero;febrero;marzo;abril;mayo;junio;julio;agosto;septiembre;octubre;noviembre;diciembre;dom;lun;mar;mié;jue;vie;sáb;domingo;lunes;martes;miércoles;jueves;viernes;sábado;",
            "jan;feb;mar;apr;maj;jun;jul;aug;sep;okt;nov;dec;januari;februari;mars;april;maj;juni;juli;augusti;september;oktober;november;december;sö;må;ti;on;to;fr;lö;söndag;måndag;tisdag;onsdag;torsdag;fredag;lördag;",
            "ม.ค.;ก.พ.;มี.ค.;เม.ย.;พ.ค.;มิ.ย.;ก.ค.;ส.ค.;ก.ย.;ต.ค.;พ.ย.;ธ.ค.;มกราคม;กุมภาพันธ์;มีนาคม;เมษายน;พฤษภาคม;มิถุนายน;กรกฎาคม;สิงหาคม;กันยายน;ตุลาคม;พฤศจิกายน;ธันวาคม;อา.;จ.;อ.;พ.;พฤ.;ศ.;ส.;อาทิตย์;จันทร์;อังคาร;พุธ;พฤหัสบดี;ศุกร์;เสาร์;",
            "Oca;Şub;Mar;Nis;May;Haz;Tem;Ağu;Eyl;Eki;Kas;Ara;Ocak;Şubat;Mart;Nisan;Mayıs;Haziran;Temmuz;Ağustos;Eylül;Ekim;Kasım;Aralık;Paz;Pzt;Sal;Çar;Per;Cum;Cmt;Pazar;Pazartesi;Salı;Çarşamba;Perşembe;Cuma;Cumartesi;",
    };

    /**
     * Read once when the class is initialized, so a later Locale.setDefault does not change the id
     * that getLocaleId reports unless this non-final field is reassigned.
     */
    static Locale defaultLocale = Locale.getDefault();
/**
 * Pool of built FormatSymbols for getFormat, created on first use and then searched and filled
 * only inside synchronized(this); objects built for a custom format id or extensive id are never
 * put here.
 */
private ObjectPool cache = null;
  /**
   * Pool of built DateFormatInfo objects for getOrCreateEntry, keyed by locale id and time zone id
   * and used only under the same lock; entries with a custom id are not put here.
   */
  private ObjectCache cache2 = null;

/**
 * Hook through which getFormat and getOrCreateEntry reach initFormat and processEntry. The base
 * returns this for every id; a subclass may return another instance for a given id so that its own
 * overridden loaders fill the object. processSymbols calls initFormat on this directly, not
 * through this hook.
 */
protected CalendarLocaleData self(int localeId) {
return this;
}
/**
 * Converts the captured default locale into the packed id used throughout the class; zero ids
 * passed to getCachedStyle, getFormat and getOrCreateEntry are replaced by this value, and
 * getFormat also uses it for a custom format id when there is no owner.
 */
public int getLocaleId() {
final Locale l = defaultLocale;
return FlagUtil.toLocaleId(l.getLanguage(), l.getCountry(), (short) 0);
}
/**
 * Returns 1.1 when FlagUtil.scriptType reports 3 for the id, else 1; needsConversion tests the
 * same script type value for ids 23 to 26.
 */
public double getScale(int formatId) {
int t = FlagUtil.scriptType(formatId);
return t == 3 ? 1.1 : 1;
}
/**
 * Each label method obtains the SmallStringPool for formatId without an environment and reads the
 * string group for its constant key; this one returns only the first string of its group.
 */
public String getLabel(int formatId) {
SmallStringPool owner = SmallStringPool.obtain(null, formatId);
return owner.getStrings(1073741826)[0];
}
/**
 * Uses the same key as getAltLabels, so it returns the first element of the array that
 * getAltLabels returns.
 */
public String getShortLabel(int formatId) {
SmallStringPool owner = SmallStringPool.obtain(null, formatId);
return owner.getStrings(1073741825)[0];
}
/**
 * Returns the whole group for its key, as the pool hands it out.
 */
public String[] getLabels(int formatId) {
SmallStringPool owner = SmallStringPool.obtain(null, formatId);
return owner.getStrings(1073741824);
}
public String[] getAltLabels(int formatId) {
SmallStringPool owner = SmallStringPool.obtain(null, formatId);
return owner.getStrings(1073741825);
}
/**
 * Forwards the short as a code page number to CharsetCodec.forCodePage.
 */
public CharsetCodec getType(short encoding) {
return CharsetCodec.forCodePage(encoding);
}
/**
 * Unlike getFormat there is no pool here. With a null owner a new CachedStyle is created on every
 * call; with an owner the style is looked up first and, when absent, created and registered, so
 * the next call with the same pair of ids finds it.
 */
public CachedStyle getCachedStyle(FormatEnv owner, int formatId, int extensiveFormatId) {
// A zero formatId means the default locale; a zero extensive id then copies the resolved formatId,
// so the pair (0, 0) becomes (id, id) and both caches see the same key.
if (formatId == 0) {
formatId = this.getLocaleId();
}
if (extensiveFormatId == 0) {
extensiveFormatId = formatId;
}
// The owner keys its entries by kind and both ids; a hit is cast to CachedStyle.
CellRef res = owner == null ? null : owner.find(CachedStyle.kind(), formatId, extensiveFormatId);
CachedStyle style = null;
if (res == null) {
style = CachedStyle.create(owner, formatId, extensiveFormatId);
if (owner != null) {
owner.register(style);
}
} else {
style = (CachedStyle) res;
}
return style;
}
public FormatSymbols getFormat(FormatEnv owner, int formatId, int extensiveFormatId) {
// Created on first use; it is only searched and filled inside the synchronized block below.
if (cache == null) {
cache = new ObjectPool(4);
}
if (formatId == 0) {
formatId = this.getLocaleId();
}
if (extensiveFormatId == 0) {
extensiveFormatId = formatId;
}
// Lookup order is the owner's registry, then the shared pool, then a fresh build; a hit in the
// owner skips both the lock and a second registration.
CellRef res = owner == null ? null : owner.find(FormatSymbols.kind(), formatId, extensiveFormatId);
FormatSymbols format = null;
if (res == null) {
// The lock covers the pool lookup, the whole build in initFormat and the put, so two threads
// asking for the same pair do not both build it; it also serializes builds of different pairs on
// the same instance.
synchronized (this) {
res = cache.find(formatId, extensiveFormatId);
if (res == null) {
// For a custom formatId the table entry comes from the owner's default flags, or from the default
// locale when there is no owner; otherwise from formatId itself. localeOffset gives a non-negative
// character offset for a known locale and -35 otherwise, which each table-reading step treats as
// the defaults. Example: an id for hy_AM gives offset 70.
int actualLocaleId = localeOffset(FlagUtil.isCustom(formatId) ? (owner == null ? this.getLocaleId() : owner.getDefaultFlags()) : formatId);
format = new FormatSymbols(formatId, extensiveFormatId);
self(formatId).initFormat(owner, format, actualLocaleId);
// An object built for a custom id is returned, and registered with the owner, but not pooled, so
// each such request without an owner builds a new one.
if (!FlagUtil.isCustom(formatId) && !FlagUtil.isCustom(extensiveFormatId))
cache.put(format);
} else {
format = (FormatSymbols) res;
}
}
// A pooled or freshly built object is also registered with this owner, so the owner's next lookup
// for the pair finds it without taking the lock.
if (owner != null) {
owner.register(format);
}
} else {
format = (FormatSymbols) res;
}
return format;
}
/**
 * The ranges come from the environment when there is one, else from the format's own localeKey.
 * adjustSeparators must come last: it compares the decimal separator and currency from
 * configureFormat with the list separator and escape that initDateSymbols sets, and may replace
 * the latter two.
 */
protected void initFormat(FormatEnv s, FormatSymbols planDateFormat, int lt) {
NonSpacingCharRanges ranges = s != null ? NonSpacingCharRanges.getInstance(s) : NonSpacingCharRanges.getInstance(null, planDateFormat.localeKey);
try {
// Each do* hook by default forwards to its private step. A Throwable from any hook, Errors
// included, abandons the rest of this sequence, and the catch below reruns every step from the
// start on the same object, overwriting whatever the failed pass had set.
doConfigureFormat(ranges, planDateFormat, lt);
doReadPattern(ranges, planDateFormat, lt);
doSetFieldType(ranges, planDateFormat, lt);
doLoadDateSymbols(ranges, planDateFormat, lt);
doInitDateSymbols(ranges, planDateFormat, lt);
adjustSeparators(ranges, planDateFormat, lt);
} catch (Throwable t) {
// on any failure, run the loaders directly
configureFormat(ranges, planDateFormat, lt);
// An exception in this second pass propagates out of initFormat, so getFormat then neither pools
// nor registers the object.
readPattern(ranges, planDateFormat, lt);
setFieldType(ranges, planDateFormat, lt);
loadDateSymbols(ranges, planDateFormat, lt);
initDateSymbols(ranges, planDateFormat, lt);
// adjustSeparators runs in both paths; if it was the step that threw above, it runs again here
// after the other steps have been redone.
adjustSeparators(ranges, planDateFormat, lt);
}
}
/**
 * Override point for separators, currency, decimal digits and the flag fields; it declares
 * Throwable so an override may fail and let initFormat fall back to the private steps.
 */
protected void doConfigureFormat(NonSpacingCharRanges ranges, FormatSymbols planDateFormat, int lt) throws Throwable {
configureFormat(ranges, planDateFormat, lt);
}
/**
 * Override point for the date order and the date token; the token it leaves is what setFieldType
 * tests and what processSymbols copies into the entry's date separator.
 */
protected void doReadPattern(NonSpacingCharRanges ranges, FormatSymbols planDateFormat, int lt) throws Throwable {
readPattern(ranges, planDateFormat, lt);
}
/**
 * Override point for category and separatorDiffers; the default reads format.token, so it depends
 * on the token stored by the read-pattern step.
 */
protected void doSetFieldType(NonSpacingCharRanges ranges, FormatSymbols planDateFormat, int lt) throws Throwable {
setFieldType(ranges, planDateFormat, lt);
}
/**
 * Override point for the AM, PM and combined designators and the time separator.
 */
protected void doLoadDateSymbols(NonSpacingCharRanges ranges, FormatSymbols planDateFormat, int lt) throws Throwable {
loadDateSymbols(ranges, planDateFormat, lt);
}
/**
 * Override point for the list separator, the escape spans, the escape token, hasAmPm and dayFirst;
 * adjustSeparators may still replace the list separator and the escape afterwards.
 */
protected void doInitDateSymbols(NonSpacingCharRanges ranges, FormatSymbols planDateFormat, int lt) throws Throwable {
initDateSymbols(ranges, planDateFormat, lt);
}
protected void adjustSeparators(NonSpacingCharRanges ranges, FormatSymbols planDateFormat, int lt) {
// list separator must differ from the decimal separator
if (planDateFormat.listSeparator.matches(planDateFormat.decimalSeparator)) {
// Example: a ',' decimal separator (code 44) with a ',' list separator gives the list separator
// ';', and a '.' decimal with a '.' list separator gives ','. separatorChars[0] is updated as
// well, because initDateSymbols has already copied the old list character there.
planDateFormat.listSeparator = new FormatToken(ranges, planDateFormat.decimalSeparator.code == 44 ? ';' : ',');
planDateFormat.separatorChars[0] = planDateFormat.listSeparator.ch;
}
// Only the first code unit of the currency symbol takes part in the comparison with the escape.
final short dbc = planDateFormat.currencySymbol.codes[0];
// When the escape equals that first character and altLocaleId is not custom, the escape becomes
// '!', or a backslash when the currency itself starts with '!' (code 33). Example: escape '\\' and
// a currency beginning with '\\' give escape '!'; escape '!' and a currency beginning with '!'
// give '\\'.
if (planDateFormat.escape.code == dbc && !FlagUtil.isCustom(planDateFormat.altLocaleId)) {
planDateFormat.escape = new FormatToken(ranges, dbc == 33 ? '\\' : '!');
}
}

	/** Configure <code>FormatSymbols</code> values from the locale table.
	  * @param ranges Passed on to the created separator and currency tokens.
	  * @param symbols Target format symbol container.
	  * @param code Offset of the locale's entry in the table, or negative for defaults.
	  */
	private void configureFormat(NonSpacingCharRanges ranges,
			FormatSymbols symbols, int code) {
		// Both flag arrays are replaced on every call, so a rerun from initFormat's fallback
		// starts from fresh arrays rather than the values of the failed pass.
		symbols.flagsA = new boolean[2];
		symbols.flagsB = new boolean[2];
		if (code < 0) {// no table entry: default symbols
			symbols.groupSeparator = new FormatToken(ranges, ',');
			symbols.decimalSeparator = new FormatToken(ranges, '.');
			symbols.currencySymbol = new CellFormat(ranges, "$");
			symbols.decimalDigits = 2;
			symbols.flagsA[1] = symbols.flagsA[0] = symbols.flagsB[1] = symbols.flagsB[0] = symbols.flagFour = symbols.flagFive = symbols.flagSeven = false;
			symbols.flagSix = true;
		} else {
			// When the symbols' locale is custom only the two separators fall back to ',' and '.';
			// the currency, decimal digits and flags below are still read from the table at code.
			boolean isGrouped = FlagUtil.isCustom(symbols.locale);
			if (isGrouped){
				symbols.groupSeparator = new FormatToken(ranges, ',');
				symbols.decimalSeparator = new FormatToken(ranges, '.');
			} else{
				// Every value of a locale is read at a fixed distance from code, the start of its
				// 35-character entry: grouping at +2 and decimal at +1 here, currency from +20,
				// digits at +31, and flags at +25 to +30, +32 and +34. Example: for code 70 the
				// grouping character is read at 72 and the decimal character at 71.
				symbols.groupSeparator = new FormatToken(ranges,
					",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN",
					code+2);
				symbols.decimalSeparator = new FormatToken(ranges,
					",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN",
					code+1);
			}
			// The currency text starts at code+20; the 5 is handed to CellFormat together with
			// that start.
			symbols.currencySymbol = new CellFormat(ranges,
				",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN",
				code+20,5);
			// Subtracting 48 turns the digit character into its value, so '2' gives 2 and '0'
			// gives 0. Example: for code 70 the digit is read at position 101.
			symbols.decimalDigits = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN".charAt(code+31) - 48;
			// The flagsA entries test for 'R' and the flagsB entries for 'Y': flagsA[0] reads +25,
			// flagsB[0] +26, flagsA[1] +27 and flagsB[1] +28. Any other character, a blank
			// included, gives false.
			symbols.flagsA[0] = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN".charAt(code+25) == 'R';
			symbols.flagsB[0] = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN".charAt(code+26) == 'Y';
			symbols.flagsA[1] = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN".charAt(code+27) == 'R';
			symbols.flagsB[1] = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN".charAt(code+28) == 'Y';
			// flagFour reads +29 and flagSix +30 against 'Y', flagFive +32 against 'R' and
			// flagSeven +34 against 'Y'; only the default branch above sets flagSix true without
			// consulting the table.
			symbols.flagFour = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN".charAt(code+29) == 'Y';
			symbols.flagFive = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN".charAt(code+32) == 'R';
			symbols.flagSix = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN".charAt(code+30) == 'Y';
			symbols.flagSeven = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN".charAt(code+34) == 'Y';
		}
		// This runs after either branch, including the defaults of a negative code, so it can
		// replace the '$' set there as well as a symbol read from the table.
		if (FlagUtil.isCurrencyLocale(symbols.locale)) {
			// take the currency symbol from the JVM's default currency format
			DecimalFormat cf = (DecimalFormat) NumberFormat.getCurrencyInstance();
			// Only the presence of a sign in the formatted text of 100 is used, not its position.
			// The checks run in a fixed order and each match overwrites the previous one, so if
			// several signs occurred the last one tested would remain; when none is found the
			// currency and digits set above stay.
			String s = cf.format(100L);
			if (s.indexOf('\u20ac') != -1) {
				// The single-character CellFormat constructor is used here instead of reading
				// from the table.
				symbols.currencySymbol = new CellFormat(ranges, '\u20ac');
				symbols.decimalDigits = 2;
			}
			if (s.indexOf('\u00A3') != -1) {
				symbols.currencySymbol = new CellFormat(ranges, '\u00A3');
				symbols.decimalDigits = 2;
			}
			if (s.indexOf('\uFFE5') != -1) {
				symbols.currencySymbol = new CellFormat(ranges, '\uFFE5');
				symbols.decimalDigits = 2;
			}
			if (s.indexOf('\uFFE6') != -1) {
				symbols.currencySymbol = new CellFormat(ranges, '\uFFE6');
				symbols.decimalDigits = 2;
			}
		}
	}

	// Sets the date order and the date token from the locale entry at index; a negative index means no entry
	private void readPattern(NonSpacingCharRanges ranges, FormatSymbols format, int index)
	{
		if(index < 0)
		{
			format.dateOrder = 0;
		}
		else
		{
			// The date-order letter sits at +15 in the entry: 'D' gives 1 and 'Y' gives 2, which
			// setDateFormats treats as day-month-year and year-month-day; any other letter gives
			// 0, month-day-year, the same result as having no entry.
			switch(",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN"
					.charAt(index + 15))
			{
				case 'D':
					format.dateOrder = 1;
					break;
				case 'Y':
					format.dateOrder = 2;
					break;
				default:
					format.dateOrder = 0;
					break;
			}
		}
		// The date separator token comes from +19 only when there is an entry and localeId is not
		// custom; otherwise it is '/'. processSymbols later keeps only its character, as the
		// entry's dateSeparator.
		format.token = index >= 0 && !FlagUtil.isCustom(format.localeId)
				? new FormatToken(ranges,
				",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN",
				index + 19) : new FormatToken(ranges, '/');
	}

	// Picks the field category from the locale id and flags whether the token's separator differs from the expected one
	private void setFieldType(NonSpacingCharRanges ranges, FormatSymbols format, int index)
	{
		// Both outputs are reset first, since initFormat's fallback may call this step again on
		// the same object.
		format.category = 0;
		format.separatorDiffers = false;
		// Only the low 11 bits of localeId (mask 0x7ff) choose the category, so ids that differ
		// only in higher bits share it; a value not listed keeps category 0 unless the nested test
		// matches.
		switch(format.localeId & 0x7ff)
		{
			case 71:
				format.category = 4;
				break;
			case 115:
				format.category = 7;
				break;
			case 129:
			case 133:
			case 180:
			case 201:
			case 207:
			case 274:
			case 307:
			case 463:
			case 616:
			case 620:
			case 626:
			case 1487:
				format.category = 1;
				break;
			case 277:
				format.category = 2;
				break;
			case 321:
				format.category = 8;
				break;
			case 367:
				format.category = 9;
				break;
			case 406:
				format.category = 10;
				break;
			case 619:
				format.category = 11;
				break;
			case 625:
				format.category = 3;
				break;
			case 648:
				format.category = 13;
				break;
			case 840:
				format.category = 5;
				break;
			case 1556:
				format.category = 12;
				break;
			case 1864:
				format.category = 6;
				break;
			default:
				// Second test on bits 11 to 21 (mask 0x3ff800); the one listed value, 212992,
				// equals 104 shifted left by 11, and it gives category 1 whatever the low bits
				// hold.
				switch(format.localeId & 0x3ff800)
				{
					case 212992:
						format.category = 1;
						break;
					default:
						break;
				}
				break;
		}
		// separatorDiffers compares the token from readPattern with '.' (46) for categories 1, 2,
		// 4, 7 and 11, and with '/' (47) for category 12; other categories leave it false.
		// Example: low bits 277 give category 2, and a '-' token then sets it true.
		switch(format.category)
		{
			case 1:
			case 2:
			case 4:
			case 7:
			case 11:
				format.separatorDiffers = format.token.code != 46;
				break;
			case 12:
				format.separatorDiffers = format.token.code != 47;
				break;
			default:
				break;
		}
	}

	// A negative offset selects the defaults; otherwise each locale entry of the table holds the
	// time separator at offset 6 and the AM and PM designators (4 characters each) at offsets 7 and 11.
	private void loadDateSymbols(NonSpacingCharRanges nsRanges, FormatSymbols fs, int day){
		// Example for offset 35: the AM text is characters 42 to 45, the PM text 46 to 49, and the
		// time separator is built from position 41.
		if (day<0){
			fs.amDesignator = new CellFormat(nsRanges, "AM");
			fs.pmDesignator = new CellFormat(nsRanges, "PM");
			fs.amPmDesignator = new CellFormat(nsRanges, "AM/PM");
		} else {
			// trim removes the padding blanks of the fixed four-character slot, so a slot of four
			// blanks yields an empty designator.
			String am = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN".substring(day+7, day+7+4).trim();
			String pm = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN".substring(day+11, day+11+4).trim();
			String amPm = am+'/'+pm;
			// The defaults apply only when both designators are blank, because only then is the
			// joined text exactly '/'. With one side blank, such as am "" and pm "PM", the joined
			// text is "/PM" and the blank designator is kept.
			boolean noDesignators = amPm.equals("/");
			fs.amDesignator = new CellFormat(nsRanges, noDesignators?"AM":am);
			fs.pmDesignator = new CellFormat(nsRanges, noDesignators?"PM":pm);
			fs.amPmDesignator = new CellFormat(nsRanges, noDesignators?"AM/PM":amPm);
		}
		// The table separator is skipped when localeFlags is custom, a different field from the
		// localeId tested by readPattern; ':' is used then and when there is no entry.
		fs.timeSeparator = day>=0&&!FlagUtil.isCustom(fs.localeFlags)?new FormatToken(nsRanges, ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN", day+6):new FormatToken(nsRanges, ':');
	}

  
  private void initDateSymbols(NonSpacingCharRanges ranges, FormatSymbols formatSymbols, int phase) {
    // semicolonSpan is ';' whatever the entry holds.
    formatSymbols.semicolonSpan = new FormatToken(ranges, ';');
    // A missing entry and a custom localeId both give ',' as list separator together with plain
    // ',' and ';' spans.
    if (phase < 0 || FlagUtil.isCustom(formatSymbols.localeId)) {
      formatSymbols.listSeparator = new FormatToken(ranges, ',');
      formatSymbols.commaOrEscapeSpan = new FormatToken(ranges, ',');
      formatSymbols.semicolonOrEscapeSpan = new FormatToken(ranges, ';');
    } else {
      String str = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN";
      
      // The list separator is built from the first character of the entry, at offset +0.
      formatSymbols.listSeparator = new FormatToken(ranges, str, 0 + phase);
      // A span whose own character equals the list separator becomes a backslash instead: a ','
      // list separator (44) gives commaOrEscapeSpan '\\' and semicolonOrEscapeSpan ';', and a ';'
      // list separator (59) the reverse.
      formatSymbols.commaOrEscapeSpan = new FormatToken(ranges, (formatSymbols.listSeparator.ch != 44) ? ',' : '\\');
      formatSymbols.semicolonOrEscapeSpan = new FormatToken(ranges, (formatSymbols.listSeparator.ch != 59) ? ';' : '\\');
    } 
    // Read after either branch has set listSeparator, so both paths fill this slot.
    formatSymbols.separatorChars[0] = formatSymbols.listSeparator.ch;
    if (phase >= 0) {
      String str = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN";
      
      // hasAmPm reads +33 and, unlike the separators above, is taken from the table even when
      // localeId is custom; it is false without an entry or when that character is not 'Y'.
      formatSymbols.hasAmPm = (str.charAt(33 + phase) == 'Y');
    } else {
      formatSymbols.hasAmPm = false;
    } 
    // The escape token comes from the language's string pool unless the language is unknown or
    // localeId is custom; adjustSeparators may still change it when it equals the currency's first
    // character.
    if (!FlagUtil.isKnown(formatSymbols.language) || FlagUtil.isCustom(formatSymbols.localeId)) {
      formatSymbols.escape = new FormatToken(ranges, '\\');
    } else {
      formatSymbols.escape = SmallStringPool.obtain((FormatEnv) null, formatSymbols.language).getToken(ranges, 1073741833);
    } 
    // dayFirst is true when localeId is known and its country code followed by a blank does not
    // occur in the list; listed countries and unknown ids give false. Example: 'US' is found as
    // 'US ' and gives false, while 'DE' is absent and gives true.
    formatSymbols.dayFirst = (FlagUtil.isKnown(formatSymbols.localeId) && "AR AS BR BS BM BO CA CL CO CR CU DM DO EC GD GP GU GT GY HN HT JM KN KY LC MX NI PA PE PR PY SR SV TC US UM UY VC VE VI ".indexOf(FlagUtil.getCountry(formatSymbols.localeId) + " ") == -1);
  }
  
  /**
   * Same layering as getFormat, but for a DateFormatInfo keyed by locale id and time zone id: the
   * environment first, then cache2 under the lock, then a build through processEntry.
   */
  public DateFormatInfo getOrCreateEntry(FormatEnv env, int localeId, int timeZoneId) {
    if (cache2 == null) {
      this.cache2 = new ObjectCache(4);
    }
    if (localeId == 0)
      localeId = getLocaleId(); 
    // A zero time zone id takes the resolved locale id, so (0, 0) becomes (id, id).
    if (timeZoneId == 0)
      timeZoneId = localeId; 
    DateFormatInfo dfi = null;
    DateFormatInfo dfi2 = null;
    // dfi2 is assigned inside the condition, only when env is not null, and holds the
    // environment's hit if there is one.
    if (env == null || (
      dfi2 = (DateFormatInfo)env.lookup(DateFormatInfo.getVersion(), localeId, timeZoneId)) == null) {
      synchronized (this) {
        // The cache2 lookup, the build and the put share one lock, so a pair is built once while
        // it stays in the cache.
        dfi = (DateFormatInfo)cache2.get(localeId, timeZoneId);
        if (dfi == null) {
          // The locale id goes to localeOffset as it is; there is no substitution from the
          // environment's default flags as in getFormat.
          int phase = localeOffset(localeId);
          dfi = new DateFormatInfo(localeId, timeZoneId);
          // processEntry is reached through self, so a subclass can hand a given locale to another
          // instance.
          self(localeId).processEntry(env, dfi, phase);
          // custom ids are not shared through the cache
          if (!FlagUtil.isCustom(localeId) && !FlagUtil.isCustom(timeZoneId))
            cache2.put(dfi); 
        } 
      } 
      // The entry is stored in the environment whether it was built or found in cache2, so the
      // environment's next lookup stops at the first step.
      if (env != null)
        env.store(dfi); 
    } else {
      dfi = dfi2;
    } 
    return dfi;
  }
  
  /**
   * processSymbols runs first and outside the try: it sets calendarType, order, hasAmPm,
   * dateSeparator and the designators that initNames, both setDateFormats methods and the layout
   * step read, and a failure in it is not caught here.
   */
  protected void processEntry(FormatEnv env, DateFormatInfo dfi, int phase) {
    processSymbols(env, dfi, phase);
    // The ranges come straight from env even when env is null, whereas initFormat uses the
    // symbols' localeKey in that case.
    NonSpacingCharRanges nonSpacingCharRanges = NonSpacingCharRanges.getInstance(env);
    try {
      // Names load before the parse records because the record builder adds every entry of
      // monthFormats and yearFormats as a month symbol; the layout step comes last because its
      // patterns use values set by the earlier steps.
      loadDateNames(nonSpacingCharRanges, dfi, phase);
      loadDateFormats(nonSpacingCharRanges, dfi, phase);
      loadDateSeparators(nonSpacingCharRanges, dfi, phase);
      loadTimeFormats(nonSpacingCharRanges, dfi, phase);
      loadCalendarInfo(nonSpacingCharRanges, dfi, phase);
    } catch (Throwable throwable) {
      // if an overridden step fails, redo all steps with the built-in defaults
      loadDefaultDateNames(nonSpacingCharRanges, dfi, phase);
      loadDefaultDateFormats(nonSpacingCharRanges, dfi, phase);
      loadDefaultDateSeparators(nonSpacingCharRanges, dfi, phase);
      loadDefaultTimeFormats(nonSpacingCharRanges, dfi, phase);
      loadDefaultCalendarInfo(nonSpacingCharRanges, dfi,phase);
    } 
  }
  
  /**
   * Override point for month and weekday names; the default fills all six name arrays through
   * initNames.
   */
  protected void loadDateNames(NonSpacingCharRanges nonSpacingCharRanges, DateFormatInfo dfi, int phase) throws Throwable {
    loadDefaultDateNames(nonSpacingCharRanges, dfi, phase);
  }
  
  /**
   * Override point for the date token strings; the default sets them through the
   * NonSpacingCharRanges overload of setDateFormats.
   */
  protected void loadDateFormats(NonSpacingCharRanges nonSpacingCharRanges, DateFormatInfo dfi, int phase) throws Throwable {
    loadDefaultDateFormats(nonSpacingCharRanges, dfi, phase);
  }
  
  /**
   * Override point for the parse records; the default builds arRecords and asRecords through the
   * CharClassifier overload.
   */
  protected void loadDateSeparators(NonSpacingCharRanges nonSpacingCharRanges, DateFormatInfo dfi, int phase) throws Throwable {
    loadDefaultDateSeparators(nonSpacingCharRanges, dfi, phase);
  }
  
  /**
   * Override point for the hour digits and time flags; the default loads them through a
   * LocaleDataProvider.
   */
  protected void loadTimeFormats(NonSpacingCharRanges nonSpacingCharRanges, DateFormatInfo dfi, int phase) throws Throwable {
    loadDefaultTimeFormats(nonSpacingCharRanges, dfi, phase);
  }
  
  /**
   * Override point for the built-in pattern tables; the default fills them through initLayout.
   */
  protected void loadCalendarInfo(NonSpacingCharRanges rangeSet, DateFormatInfo dfi, int phase) throws Throwable {
    loadDefaultCalendarInfo(rangeSet, dfi, phase);
  }

  /**
   * Gives the entry the symbols of its locale, built by the steps of initFormat for the table
   * entry at phase: the symbols themselves, the calendar type and date order of the locale, its
   * date separator, the decimal places of its currency and its AM and PM designators.
   */
  protected void processSymbols(FormatEnv env, DateFormatInfo dfi, int phase) {
    // A fresh FormatSymbols keyed by the entry's localeId and lcid is built for the same table
    // entry; it is neither looked up in nor added to getFormat's pool.
    FormatSymbols symbols = new FormatSymbols(dfi.localeId, dfi.lcid);
    initFormat(env, symbols, phase);
    dfi.env = symbols;
    dfi.calendarType = symbols.category;
    dfi.order = symbols.dateOrder;
    // Only the character of the date token is kept, wrapped in a CellWriter for env; the record
    // builder compares it with '.' to decide on the rare layouts.
    dfi.dateSeparator = new CellWriter(env, symbols.token.ch);
    dfi.digitCount = symbols.decimalDigits;
    dfi.hasAmPm = symbols.hasAmPm;
    dfi.amSymbols = symbols.amDesignator;
    dfi.pmSymbols = symbols.pmDesignator;
  }

  /**
   * The month and weekday names of the entry's locale.
   */
  protected void loadDefaultDateNames(NonSpacingCharRanges nonSpacingCharRanges, DateFormatInfo dfi, int phase) {
    // Needs calendarType from processSymbols, since calendar types 5, 6, 8 and 9 keep English
    // month names for Java locales.
    initNames(nonSpacingCharRanges, dfi, phase);
  }

  /**
   * The parts of the locale's date codes, in the locale's order.
   */
  protected void loadDefaultDateFormats(NonSpacingCharRanges nonSpacingCharRanges, DateFormatInfo dfi, int phase) {
    // Reads order, calendarType and the month, day and year widths of the entry.
    setDateFormats(nonSpacingCharRanges, dfi, phase);
  }

  /**
   * The forms that typed dates and times are read in, with the words and unit characters they
   * may hold.
   */
  protected void loadDefaultDateSeparators(NonSpacingCharRanges nonSpacingCharRanges, DateFormatInfo dfi, int phase) {
    // The cast gives the argument the static type CharClassifier, so the parse-record overload of
    // setDateFormats is chosen; without it the call would resolve to the overload taking
    // NonSpacingCharRanges.
    setDateFormats((CharClassifier) nonSpacingCharRanges, dfi, phase);
  }

  /**
   * The hour digits and the time flags of the locale's table entry at phase.
   */
  protected void loadDefaultTimeFormats(NonSpacingCharRanges nonSpacingCharRanges, DateFormatInfo dfi, int phase) {
    // A new LocaleDataProvider is created for each call; nothing is kept between entries.
    new LocaleDataProvider().loadEntry(nonSpacingCharRanges, dfi, phase);
  }

  /**
   * The built-in number formats of the locale and its calendar, which use the parts and the
   * time flags loaded before.
   */
  protected void loadDefaultCalendarInfo(NonSpacingCharRanges rangeSet, DateFormatInfo dfi, int phase) {
    // Runs last in processEntry, after every field its patterns read has been set.
    initLayout(rangeSet, dfi, phase);
  }

	// Fills the month and weekday name tables of a date format descriptor,
	// taking the names from the built-in table, else from the Java locale's names, else from the
	// English defaults.
	private void initNames(NonSpacingCharRanges ncRanges, DateFormatInfo formatInfo,int baseFormatCode) {
		//first, try to get from built-in table
		int localeIndex = localeIndex(formatInfo.localeId);
		// localeIndex gives the table row for the locale, or for its language alone, else -1; a
		// row found here skips both the Java lookup and the English defaults.
		if (localeIndex>=0) {
			String names = monthDayTable[localeIndex];
			// off walks through the row; each inner loop consumes the next names up to ';', so the
			// groups must appear in the order the slots below are filled.
			int off=0;
			CellFormat[] names2 = null;
			for(int n=0;n<6;n++) {
				int i;
				switch(n) {
				// Slot mapping: the first group of 12 goes to monthFormats, the second of 12 to
				// yearFormats, the third of 7 to hourFormats and the fourth of 7 to dayFormats.
				case 0:{names2 = formatInfo.monthFormats = new CellFormat[12]; break;}
				case 1:{names2 = formatInfo.yearFormats = new CellFormat[12]; break;}
				case 2:{names2 = formatInfo.hourFormats = new CellFormat[7]; break;}
				case 3:{names2 = formatInfo.dayFormats = new CellFormat[7]; break;}
				case 4: {
						// If the row ends after four groups, secondFormats and minuteFormats share
						// the arrays of hourFormats and dayFormats, the same pairing the English
						// fallback below uses.
						if (off>=names.length()) {
							formatInfo.secondFormats = formatInfo.hourFormats;
							formatInfo.minuteFormats = formatInfo.dayFormats;
							return;
						} else {
						names2 = formatInfo.secondFormats = new CellFormat[7];
					}break;}
				case 5: {
						// With only five groups, minuteFormats shares the array of the fifth
						// group.
						if (off>=names.length()) {
							formatInfo.minuteFormats = formatInfo.secondFormats;
							return;
						} else {
						names2 = formatInfo.minuteFormats = new CellFormat[7];
					}break;}
				default:
					break;
				}
				int endIdx;
				// names in the table are separated by ';'
				for(i=0;i<names2.length;i++){
					// indexOf finds the next ';' from off, the text in between is one name, and
					// off moves past the separator. Example: for a row starting 'Jan;Feb;' the
					// first name is characters 0 to 2, 'Jan', and off becomes 4.
					endIdx = names.indexOf(";",off);
					names2[i] = new CellFormat(ncRanges,names.substring(off,endIdx));
					off = endIdx+1;
				}
			}
			return;
		}
		// English names, used directly when the id is not a Java locale and kept for the calendar
		// types 5, 6, 8 and 9 below.
		CellFormat[] longMonths = new CellFormat[] {
				new CellFormat(ncRanges,"January"),
				new CellFormat(ncRanges,"February"),
				new CellFormat(ncRanges,"March"),
				new CellFormat(ncRanges,"April"),
				new CellFormat(ncRanges,"May"),
				new CellFormat(ncRanges,"June"),
				new CellFormat(ncRanges,"July"),
				new CellFormat(ncRanges,"August"),
				new CellFormat(ncRanges,"September"),
				new CellFormat(ncRanges,"October"),
				new CellFormat(ncRanges,"November"),
				new CellFormat(ncRanges,"December")};
		CellFormat[] shortMonths = new CellFormat[] {
				new CellFormat(ncRanges,"Jan"),
				new CellFormat(ncRanges,"Feb"),
				new CellFormat(ncRanges,"Mar"),
				new CellFormat(ncRanges,"Apr"),
				new CellFormat(ncRanges,"May"),
				new CellFormat(ncRanges,"Jun"),
				new CellFormat(ncRanges,"Jul"),
				new CellFormat(ncRanges,"Aug"),
				new CellFormat(ncRanges,"Sep"),
				new CellFormat(ncRanges,"Oct"),
				new CellFormat(ncRanges,"Nov"),
				new CellFormat(ncRanges,"Dec")};
	
		final CellFormat[] longDays = new CellFormat[] {new CellFormat(ncRanges,"Sunday"),new CellFormat(ncRanges,"Monday"),new CellFormat(ncRanges,"Tuesday"),new CellFormat(ncRanges,"Wednesday"),new CellFormat(ncRanges,"Thursday"),new CellFormat(ncRanges,"Friday"),new CellFormat(ncRanges,"Saturday")};
		final CellFormat[] shortDays = new CellFormat[] {new CellFormat(ncRanges,"Sun"),    new CellFormat(ncRanges,"Mon"),    new CellFormat(ncRanges,"Tue"),    new CellFormat(ncRanges,"Wed"),     new CellFormat(ncRanges,"Thu"),     new CellFormat(ncRanges,"Fri"),   new CellFormat(ncRanges,"Sat")};
	
		// Non-Java locales get the English arrays, with minuteFormats and secondFormats sharing
		// the day arrays rather than holding copies.
		if (!FlagUtil.isJavaLocale(formatInfo.localeId)) {
				formatInfo.yearFormats = longMonths;
				formatInfo.monthFormats = shortMonths;
				formatInfo.dayFormats = longDays;
				formatInfo.minuteFormats = formatInfo.dayFormats;
				formatInfo.hourFormats = shortDays;
				formatInfo.secondFormats = formatInfo.hourFormats;
				return;
		}
		
		// The Java locale is built from the id's language and country, and DateFormatSymbols
		// supplies the names for it.
		Locale dateLocale = new Locale(FlagUtil.getLanguage(formatInfo.localeId), FlagUtil.getCountry(formatInfo.localeId));
		DateFormatSymbols dateSymbols = new DateFormatSymbols(dateLocale);
		// monthIndices maps each position to an index of the DateFormatSymbols array; it is the
		// identity here, and so is the replacement set for low bits 277.
		int[] monthIndices = {0,1,2,3,4,5,6,7,8,9,10,11};
		// Calendar types 5, 6, 8 and 9 skip the locale lookup and take the English month names.
		switch (formatInfo.calendarType) {
			case 5:
			case 6:
			case 8:
			case 9:
				formatInfo.yearFormats = longMonths;
				formatInfo.monthFormats = shortMonths;
				break;
			default: {
				formatInfo.yearFormats = new CellFormat[12];
				formatInfo.monthFormats = new CellFormat[12];
				String[] months = dateSymbols.getMonths();
				CellFormat[] dest2 = formatInfo.yearFormats;
				// first pass: long month names, second pass: short month names
				for(int i=0;i<2;i++){
					for (int n=0;n<12;n++) {
						dest2[n] = new CellFormat(ncRanges,months[monthIndices[n]]);
					}
					months = dateSymbols.getShortMonths();
					dest2 = formatInfo.monthFormats;
					switch(formatInfo.localeId&0x7ff) {
					case 277: {
						// this locale uses its own short month names
						String[] localShortMonths = {"jan", "febr", "m\u00e1rc", "\u00e1pr", "m\u00e1j", "j\u00fan",
								"j\u00fal", "aug", "szept", "okt", "nov", "dec"};
						int[] localMonthIndices = {0,1,2,3,4,5,6,7,8,9,10,11};
						months = localShortMonths;
						monthIndices = localMonthIndices;
						break;
					}
					default:
						break;
					}
				}
				// DateFormatSymbols weekday arrays are indexed from Calendar.SUNDAY (1) to
				// Calendar.SATURDAY (7) with an empty element 0, hence indices 1 to 7; Sunday
				// lands at position 0, as in the English arrays.
				int[] dayIndices = {1,2,3,4,5,6,7};
				formatInfo.minuteFormats = new CellFormat[7];
				formatInfo.secondFormats = new CellFormat[7];
				String[] weekdays = dateSymbols.getWeekdays();
				dest2 = formatInfo.minuteFormats;
				// first pass: long weekday names, second pass: short weekday names
				for(int i=0;i<2;i++){
					for (int d=0;d<7;d++) {
						dest2[d] = new CellFormat(ncRanges,weekdays[dayIndices[d]]);
					}
					weekdays = dateSymbols.getShortWeekdays();
					dest2 = formatInfo.secondFormats;
				}
				switch (formatInfo.calendarType) {
				case 5:
				case 6:
				case 8:
				case 9:
					formatInfo.dayFormats = longDays;
					formatInfo.hourFormats = shortDays;
					break;
				default:
					// dayFormats and hourFormats then share the arrays of minuteFormats and
					// secondFormats.
					formatInfo.dayFormats = formatInfo.minuteFormats;
					formatInfo.hourFormats = formatInfo.secondFormats;
					break;
				}
				break;
			}
		}
	}


  /**
   * Initializes the date format component strings, ordered by the style and
   * adjusted for the calendar type.
   * @param info   Current DateFormatInfo
   */
  protected void setDateFormats(
    NonSpacingCharRanges o, DateFormatInfo info, int idx)
  {
  // pull the various format strings from the field widths.
    String q = info.monthWidth != 2 ? "m" : "mm";
    // The widths choose single or double tokens: monthWidth 2 gives 'mm', dayWidth 2 gives 'dd',
    // yearDigits 4 gives 'yyyy', and any other value the short form. Example: widths 1, 2 and 4
    // give 'm', 'dd' and 'yyyy'.
    String d = info.dayWidth   != 2 ? "d" : "dd";
    String y = info.yearDigits  != 4 ? "yy": "yyyy";
    String e = "ge";
    String e4= "ggge";
    String y1, m1, d1; //ideographic character support
    y1 = "\"\u5e74\"";
    m1 = "\"\u6708\"";
    d1 = "\"\u65e5\"";
    // y1, m1 and d1 keep the quoted year, month and day characters; only the suffix copies below
    // change with the calendar.
    String yearSuffix = y1;
    String monthSuffix = m1;
    String daySuffix = d1;
    // Calendar 6 reduces both era tokens to 'e'; calendar 9 replaces only the suffix strings with
    // a quoted '?', while the ideograph fields still receive the original characters.
    switch( info.calendarType ){
    case 6:
      e4 = "e";
      e = "e";
      break;
    case 9:
      yearSuffix = "\"?\"";
      monthSuffix = "\"?\"";
      daySuffix = "\"?\"";
      break;
    default:
      break;
    }
    // Placeholders hold one '?' per digit of the matching token: '??' for a width of 2 and '????'
    // for four year digits.
    String q1 = (info.monthWidth != 2) ? "?" : "??";
    String d1r= (info.dayWidth != 2)   ? "?" : "??";
    String y1r= (info.yearDigits != 4)  ? "??": "????";
    String e1r= "bb";

   // Each order fills the same fields with the tokens in its own sequence; the First, Second and
   // Third fields follow the order in which the date is written. Example: order 1 with widths 2, 2
   // and 4 sets shortFirst 'dd', shortSecond 'mm', shortThird 'yyyy' and suffixFirst the day
   // suffix.
   switch (info.order) {
     case 1: // day, month, year order
       info.dayFormatA        = d;
       info.shortFirst        = d;
       info.monthFormatA      = q;
       info.shortSecond       = q;
       info.yearFormatA       = y;
       info.shortThird        = y;
       info.eraFormatA        = e1r;
       info.plainFirst        = d;
       info.longEraFirst      = d;
       info.eraFirst          = d;
       info.plainSecond       = q;
       info.longEraSecond     = q;
       info.eraSecond         = q;
       info.eraThird          = e;
       info.longEraThird      = e4;
       info.suffixFirst       = daySuffix;
       info.suffixSecond      = monthSuffix;
       info.suffixThird       = yearSuffix;
       info.ideographFirst    = d1;
       info.ideographSecond   = m1;
       info.ideographThird    = y1;
       info.placeholderFirst  = d1r;
       info.placeholderSecond = q1;
       info.placeholderThird  = y1r;
       break;
     case 2: // year, month, day order
       // Year-first order: plainFirst and shortFirst get the year token, eraFirst the era token
       // and longEraFirst the long era token, and the day token comes third.
       info.plainFirst        = y;
       info.shortFirst        = y;
       info.dayFormatA        = e1r;
       info.monthFormatA      = q;
       info.shortSecond       = q;
       info.eraFormatA        = d;
       info.shortThird        = d;
       info.eraFirst          = e;
       info.plainSecond       = q;
       info.longEraSecond     = q;
       info.eraSecond         = q;
       info.yearFormatA       = d;
       info.longEraThird      = d;
       info.eraThird          = d;
       info.longEraFirst      = e4;
       info.suffixFirst       = yearSuffix;
       info.suffixSecond      = monthSuffix;
       info.suffixThird       = daySuffix;
       info.ideographFirst    = y1;
       info.ideographSecond   = m1;
       info.ideographThird    = d1;
       info.placeholderFirst  = y1r;
       info.placeholderSecond = q1;
       info.placeholderThird  = d1r;
       break;
     default: // month, day, year order
       // Month-first order is also what every order other than 1 and 2 receives, including 0 from
       // a missing table entry.
       info.dayFormatA        = q;
       info.shortFirst        = q;
       info.monthFormatA      = d;
       info.shortSecond       = d;
       info.yearFormatA       = y;
       info.shortThird        = y;
       info.eraFormatA        = e1r;
       info.plainFirst        = q;
       info.longEraFirst      = q;
       info.eraFirst          = q;
       info.plainSecond       = d;
       info.longEraSecond     = d;
       info.eraSecond         = d;
       info.eraThird          = e;
       info.longEraThird      = e4;
       info.suffixFirst       = monthSuffix;
       info.suffixSecond      = daySuffix;
       info.suffixThird       = yearSuffix;
       info.ideographFirst    = m1;
       info.ideographSecond   = d1;
       info.ideographThird    = y1;
       info.placeholderFirst  = q1;
       info.placeholderSecond = d1r;
       info.placeholderThird  = y1r;
       break;
   }
 }


	/**
	 * fills the format tables of info for every entry
	 */
	protected void initLayout(NonSpacingCharRanges ranges, DateFormatInfo info, int kind) {
		// The number of built-in ids is the length of localeNames unless a subclass overrides
		// getLength.
		int length = getLength(info);
		info.builtinFormats = new String[length];
		info.decimalFlags = new boolean[length];
		info.formatIds = new int[length];
		info.flagArray = new boolean[length];
		// The first pass fills four parallel arrays indexed by id: the expanded pattern, whether
		// it needs conversion, the id it maps to and the special flag.
		for(int i = 0; i < length; ++i) {
			info.builtinFormats[i] = formatPattern(info, i);
			info.decimalFlags[i] = needsConversion(info,i);
			info.formatIds[i] = mapType(info,i);
			info.flagArray[i] = isSpecial(info, i);
		}
		// entries without a pattern of their own share the pattern of the entry they map to
		for(int i = 0; i < length; ++i) {
			// Runs after the first pass has filled every pattern, so a null entry can take the
			// pattern of a mapped id with a higher number; only one mapping step is followed, so
			// if the mapped entry is also null this one stays null. Example: id 55 under calendar
			// 1 gets mapType 14 and takes id 14's pattern when its own is null.
			if(null == info.builtinFormats[i]) {
				info.builtinFormats[i] = info.builtinFormats[info.formatIds[i]];
			}
		}
		// Assigned last; the default getEmptyData returns the shared codeTable.
		info.formatBytes = getEmptyData(info);
	}
	/**
	 * expands the placeholder characters of the literal pattern for typeID using info
	 */
	public String formatPattern(DateFormatInfo info, int typeID) {
		// A null literal passes through as null so that initLayout can fill the entry from its
		// mapped id; an empty literal gives an empty pattern.
		String origPattern = getLiteral(info, typeID);
		if(origPattern == null) return null;
		// buffer is edited in place while index walks it; repl gathers the text that will take the
		// place of the character at index.
		TextBuffer buffer = new TextBuffer(origPattern);
		TextBuffer repl = new TextBuffer();
		for(int index = 0; index < buffer.length(); ++index){
			char ch = buffer.charAt(index);
			int charCode = (int) ch;
			// codes 2..17 select year, month, day or hour text in their variants
			if(charCode >= 2 && charCode <= 17) {
				// After subtracting 2 the value 0-15 encodes three choices: values of 8 or more
				// set abbr, values 0-3 and 8-11 set short1, and the value mod 4 picks year, month,
				// day or hour text. Example: code 13 gives 11, so abbr is true, short1 is true (11
				// mod 8 is 3) and the hour text is used.
				charCode -= 2;
				boolean abbr = charCode >= 8;
				boolean short1 = (charCode % 8) < 4;
				switch(charCode % 4) {
				case 0:
					repl = info.getYearText(abbr,short1);
					break;
				case 1:
					repl = info.getMonthText(abbr, short1);
					break;
				case 2:
					repl = info.getDayText(abbr, short1);
					break;
				case 3:
					repl = info.getHourText(abbr, short1);
					break;
				}
				// An empty text removes the placeholder; index is decremented so the loop's
				// increment lands on the character that moved into its place.
				if(repl.length() == 0) {
					buffer.delete(index--, 1);
					continue;
				}
			} else {
				switch(ch){
				case '\1': {
					// '\1' becomes a decimal point followed by digitCount zeros, two when
					// digitCount is 0; digitCount 3 gives '.000'.
					repl.append('.');
					repl.appendRepeat('0', info.digitCount != 0 ? info.digitCount : 2);
					break;
				}
				case '\u0012': {
					// Like the codes above, the AM/PM and era placeholders vanish when their text
					// is empty.
					repl = info.getAmPmText();
					if(repl.length() == 0){
						buffer.delete(index--,1);
						continue;
					} else {
						break;
					}
				}
				case '\u0013': {
					repl = info.getEraText();
					if(repl.length() == 0){
						buffer.delete(index--, 1);
						continue;
					} else {
						break;
					}
				}
				case '\u0014': {
					// Gives 'yyyy' only for four year digits, else nothing.
					repl.append(info.yearDigits != 4? "" : "yyyy");
					break;
				}
				case '\u0015': {
					repl.append(info.yearFormatText);
					break;
				}
				case '\u0016': {
					repl.append(info.monthFormatText);
					break;
				}
				case '\u0017': {
					repl.append(info.dayFormatText);
					break;
				}
				case '\u0018': {
					if(info.twelveHour) {
						repl.append("");
						repl.append("");
					} else {
						buffer.delete(index--, 1);
						continue;
					}
					break;
				}
				case '\u0019': {
					// Repeats 'h' info.level times; a level of 0 adds nothing, so the placeholder
					// then remains in the output.
					repl.appendRepeat('h',info.level);
					break;
				}
				case '\u001a': {
					if(!info.twelveHour) {
						repl.append("");
						repl.append("");
					} else {
						buffer.delete(index--, 1);
						continue;
					}
					break;
				}
				case '\u001b': {
					repl.append(info.env.localeId != 47? "":"");
					break;
				}
				case '\u001c': {
					repl.append(info.amText);
					break;
				}
				case '\u001d': {
					repl.append(info.pmText);
					break;
				}
				case '\u001e': {
					repl.append(info.eraText);
					break;
				}
				// escape: the following character selects an extended placeholder
				case '\u001f': {
					// The escape character is removed and the character after it is dispatched; an
					// escape at the end of the pattern is left as it is.
					if(index < buffer.length() - 1) {
						buffer.delete(index, 1);
						switch(buffer.charAt(index)) {
						case '\1': {
							repl.appendRepeat('?',info.digitCount != 0 ? info.digitCount : 2);
							break;
						}
						case '\2': {
							repl.append(info.ampmShortText);
							break;
						}
						case '\3': {
							repl.append(info.periodText);
						
							break;
						}
						case '\4': {
							repl.append(info.zoneText);
							break;
						}
						case '\005': {
							repl.append(info.offsetText);
							break;
						}
						case '\6': {
							repl.append(info.prefixText);
							break;
						}
						case '\7': {
							repl.append(info.infixText);
							break;
						}
						case '\b': {
							repl.append(info.suffixText);
							break;
						}
						case '\t': {
							repl.append(info.weekdayPattern);
							break;
						}
						case '\n': {
							repl.append(info.weekdayText);
							break;
						}
						case '\13': {
							repl.append(info.useAltYear?"":"");
							break;
						}
						case '\f': {
							repl.append(info.weekdayMode != 2?"":"");
							break;
						}
						case '\r': {
							repl.append(info.quarterText);
							break;
						}
						case '\16': {
							repl.append(info.quarterAltText);
							break;
						}
						case '\17': {
							repl.append(info.halfYearText);
							break;
						}
						case '\20': {
							repl.append(info.eraMode != 2?"":"");
							break;
						}
						case '\21': {
							repl.append(info.weekdayShortText);
							break;
						}
						case '\22': {
							repl.append(info.weekdayLongText);
							break;
						}
						case '\23': {
							repl.append(info.dayOfYearText);
							break;
						}
						case '\24': {
							repl.append(info.yearDigits != 4?"" : "????");
							break;
						}
						case '\25': {
							repl.append(info.weekText);
							break;
						}
						case '\26': {
							repl.append(info.monthNameText);
							break;
						}
						case '\27': {
							repl.append(info.dayNameText);
							break;
						}
						case '\30': {
							repl.append(info.level != 2? "" : "");
							break;
						}
						default: {
							// An unknown escape puts the removed escape character back and moves
							// index onto the following character, which the loop's increment then
							// steps over, so both stay unchanged. Example: an escape followed by
							// 'A' leaves both in the result.
							buffer.insertChar('\037', index++);
							continue;
						}
						}
					}
					 break;
				}
					
				}
			}
			// repl takes the place of the one character at index, and index moves to its last
			// character, so scanning resumes after the inserted text and never expands it again;
			// repl is then emptied for the next match.
			if(repl.length() != 0) {
				buffer.copyRangeTo(index, 1, repl);
				index += repl.length() - 1;
				repl.clear();
			}
		}
		return buffer.toString();
	}

	/**
	 * returns the length of localeNames array
	 */
	protected int getLength(DateFormatInfo info) {
		// A subclass with its own literal table can override this to size the arrays that
		// initLayout builds.
		return localeNames.length;
	}

	/**
	 * returns the literal pattern for typeID, with calendar-specific overrides
	 */
	protected String getLiteral(DateFormatInfo info, int typeID) {
		// Overrides are chosen by typeID and then by calendarType, order, shortStyle, twelveHour,
		// thaiCalendar or the low 11 bits of localeId; when a case only breaks, the lookup
		// continues to the calendar-13 switch and then to localeNames.
		switch(typeID){
		case 31: {
			switch(info.calendarType) {
			case 9: {
				return "";
			}
			case 5:
			case 6:
			case 8: {
				return "";
			}
			}
			break;
		}
		case 32: {
			switch(info.calendarType) {
			case 9: {
				return "";
			}
			case 5: {
				return "";
			}
			case 6:
			case 8: {
				return "";
			}
			}
			break;
		}
		case 33: {
			switch(info.calendarType) {
			case 9: {
				return "";
			}
			case 5: {
				return "";
			}
			case 6:
			case 8: {
				return "";
			}
			}
			break;
		}
		case 14: {
			switch(info.calendarType) {
			case 10:
			case 2: {
				
				if(info.order == 2) {
					return "";
				}
				break;
			}
			case 7:
			case 4: {
				if(info.order == 1){
					return "";
				}
				break;
			}
			case 11: {
				return "";
			}
			}
			break;
		}
		case 15: {
			switch(info.calendarType) {
			case 1:
			case 10: {
				
				return info.shortStyle? "" : "";
			}
			case 2: {
				return info.shortStyle? "" : "";
				
			}
			case 12: {
				return info.shortStyle? "" : "";
			}
			
			}
			break;
		}
 		case 16: {
 			switch(info.calendarType) {
			case 1: {
				return info.shortStyle? "" : "";
				
			}
			case 2: {
				return info.shortStyle? "" : "";
				
			}
			case 12: {
				return info.shortStyle? "" : "";
			}
			}
			break;
		}
		case 17: {
			switch(info.calendarType) {
			case 1: {
				return "";
			}
			case 2: {
				return info.shortStyle? "" : "";
			}
			case 12: {
				return info.shortStyle? "" : "";
			}
			}
			break;
		}
		
		case 18: {
			switch(info.calendarType) {
				
				case 5:
				case 6:
				case 8:
				case 9: {
					return "";
				}
				default: {
					// For ids 18 and 19 the override is skipped only for a 24-hour Thai calendar,
					// which then reads localeNames.
					if(!info.twelveHour && info.thaiCalendar) {
						break;
					}
					return "";
				}				
			}
			break;
		}
		case 19: {
			switch(info.calendarType) {
				case 5:
				case 6:
				case 8:
				case 9: {
					return "";
				}
				default: {
					if(!info.twelveHour && info.thaiCalendar) {
						break;
					}
					return "";
				}
			}
			break;
		}
		case 22: {
			switch(info.calendarType) {
				
				case 10:
				case 2: {
					if(info.order == 2) {
						return "";
					}
					break;
				}
				case 7:
				case 4: {
					if(info.order == 1){
							return "";
					}
					break;
				}
				case 11: {
					return "";
				}
			}
			break;
		}
		case 23: {
			// Ids 23 to 26 have an override only for localeId low bits 1864, the value that
			// setFieldType maps to category 6.
			if((info.localeId & 2047) == 1864) {
				return "";
			}
			break;
			
		}
		case 24: {
			if((info.localeId & 2047) == 1864) {
				return "";
			}
		
			break;
		}
		case 25: {
			if((info.localeId & 2047) == 1864) {
				return "";
			}
		  
			break;
		}
		case 26: {
			if((info.localeId & 2047) != 1864)
				break;
			return "";
		}
		case 55: {
			switch(info.calendarType) {
				case 5: {
					return "";
				}
				case 6: {
					return "";
				}
				case 8: {
					return "";
				}
				case 9: {
					return info.env.localeId != 47? "" : "";
				}
			}
			break;
		}
		case 56: {
			switch(info.calendarType) {
				case 5: {
					return "";
				}
				case 6: {
					return "";
				}
				case 8: {
					return "";
				}
				case 9: {
					return "";
				}
			}
			break;
		}
		
		case 57: {
			switch(info.calendarType) {
				case 5: {
					return "";
				}
				case 6: {
					return "";
				}
				case 8: {
					return info.env.localeId != 46?"":"";
				}
				case 9: {
					return "";
				}
			}
			break;
		}
		case 58: {
			switch(info.calendarType) {
				
				case 5:	{
					return "";
				}
				case 6:	{
						return "";
				}
				case 8:	{
						return "";
				}
				case 9:{
					return info.order != 1?"" : "";
				}
			}
			break;
		}
		default: break;
		}
		// Calendar type 13, which setFieldType gives to localeId low bits 648, overrides ids 59 to
		// 81; any other id falls through.
		switch(info.calendarType) {
			case 13:	{
				switch(typeID) {
					case 59:	{
						return "";
					}
					case 60: {
						return "";
					}
					case 61: {
						return "";
					}
					case 62: {
						return "";
					}
					case 63: {
						return "";
					}
					case 64: {
						return "";
					}
					case 65: {
						return "";
					}
					case 66: {
						return "";
					}
					case 67: {
						return "";
					}
					case 68: {
						return "";
					}
					case 69: {
						return "";
					}
					case 70: {
						return "";
					}
					case 71: {
						return "";
					}
					case 72: {
						return "";
					}
					case 73: {
						return "";
					}
					case 74: {
						return "";
					}
					case 75: {
						return "";
					}
					case 76: {
						return "";
					}
					case 77: {
						return "";
					}
					case 78: {
						return "";
					}
					case 79: {
						return "";
					}
					case 80: {
						return "";
					}
					case 81: {
						return "";
					}
				}
			}
		}
		// Any id not overridden above reads localeNames, so typeID must be below its length;
		// initLayout passes only such ids.
		return localeNames[typeID];
	}

	/**
	 * The result is stored per id in decimalFlags by initLayout.
	 */
	protected boolean needsConversion(DateFormatInfo info, int typeId) {
		switch(typeId){
		case 23: 
		case 24: 
		case 25: 
		case 26: 
			// Ids 23-26 give false for an invalid localeId, else true unless the script type is 3,
			// the same type for which getScale returns 1.1.
			return !FlagUtil.isValid(info.localeId)?false : FlagUtil.scriptType(info.localeId) != 3;
		case 30: 
		case 31: 
		case 32: 
		case 33: 
		case 55: 
		case 56: 
		case 57: 
		case 58: 
			switch(info.calendarType) {
				case 5:	
				case 6:	
				case 8:	
				case 9:	{
					return false;
				}
				// Outside calendars 5, 6, 8 and 9 this evaluates the general range test, which is
				// true for every id of this group: 30-33 lie in 23-36 and 55-58 in 50-63.
				default: return (typeId >= 23 && typeId <= 36) || (typeId >= 50 && typeId <= 63);
			}
		case 59: 
		case 60: 
		case 61: 
		case 62: 
		case 63: 
		case 64: 
		case 65: 
		case 66: 
		case 67: 
		case 68: 
		case 69: 
		case 70: 
		case 71: 
		case 72: 
		case 73: 
		case 74: 
		case 75: 
		case 76: 
		case 77: 
		case 78: 
		case 79: 
		case 80: 
		case 81: 
			
			// Ids 59-81 need conversion except under calendar 13, the calendar that gives them
			// overrides in getLiteral.
			return info.calendarType != 13;
		}
		// Other ids give true for 23-36 and 50-63. Example: 27 gives true and 40 gives false.
		return typeId >= 23 && typeId <= 36 || typeId >= 50 && typeId <= 63;
	}
	/**
	 * The result is stored in formatIds, and initLayout uses it to fill ids whose pattern is null.
	 * Example: 57 gives 14, and 32 gives 20, or 18 with a Thai calendar.
	 */
	protected int mapType(DateFormatInfo info, int typeId) {
		// Ids 27-29, 34-36, 50-54 and 59-63 map to 0.
		if((typeId >= 27 && typeId <= 29) 
				|| (typeId >= 34 && typeId <= 36) 
				|| (typeId >= 50 && typeId <= 54) 
				|| (typeId >= 59 && typeId <= 63)){
			return 0;
		}
		if((typeId == 31) 
				|| (typeId >= 55 && typeId <= 58)){
			return 14;
		} else if(typeId == 32){
			return !info.thaiCalendar?20:18;
		} else if(typeId == 33){
			return !info.thaiCalendar?21:19;
		} else {
			// Ids 64 to 81 map through this table; any id not listed maps to itself, so
			// initLayout's copy leaves its entry as it was.
			switch(typeId){
			case 59: return 1; 
			case 60: return 2; 
			case 61: return 3; 
			case 62: return 4; 
			case 63: return 5; 
			case 64: return 6; 
			case 65: return 7; 
			case 81: return 14; 
			case 66: return 8; 
			case 67: return 9; 
			case 68: return 10; 
			case 69: return 12; 
			case 70: return 13; 
			case 71: return 14; 
			case 72: return 15; 
			case 73: return 16; 
			case 74: return 17; 
			case 75: return 20; 
			case 76: return 21; 
			case 77: return 22; 
			case 78: return 45; 
			case 79: return 46; 
			case 80: return 47;
			default: 
			return typeId;	}
		}
	
	}
	/**
	 * The result goes to flagArray and depends only on the id: true for 5-8, 23-26 and 37-44.
	 */
	protected boolean isSpecial(DateFormatInfo info, int typeId) {
		return (typeId >= 5 && typeId <= 8) 
				|| (typeId >= 23 && typeId <= 26) 
				|| (typeId >= 37 && typeId <= 44);
	
	}
	/**
	 * Returns the static codeTable itself, not a copy.
	 */
	protected byte[] getEmptyData(DateFormatInfo info) {
		return codeTable;
	}

   private static int localeOffset(int lang) 
   { // returns a nonnegative offset for known locales, otherwise -35
	  // iLen is the width of one entry; every returned offset is a multiple of it, which the fixed
	  // +1 to +34 reads in the loaders depend on.
	  int iLen = 35;
	  int offset = -iLen;
	  if (FlagUtil.isValid(lang)) {
		String sLang = FlagUtil.language(lang);
		String sCountry = FlagUtil.country(lang);
		// Only the first two characters of the language take part, so longer language codes are
		// cut.
		if (sLang != null) sLang = sLang.substring(0,2);
		if (sLang != null) { 
			// Any language with country GB goes straight to the 28th entry, 27 * 35 = 945, the
			// place of en_GB in the list below, so an id such as cy_GB reads the en_GB entry.
			// Other English ids return -35 and use the defaults.
			if ("gb".equalsIgnoreCase(sCountry)) 
				return 27*iLen;
			if (sLang.equalsIgnoreCase("en"))
				return offset;
		}
		if (sLang != null && sLang.length() == 2) {
			if (sCountry == null || sCountry.length() != 2) {// use the default country of the language
				String codes = " af_ZA sq_AL eu_ES bg_BG ca_ES hr_HR cs_CZ da_DK nl_NL en_US et_EE fo_FO fi_FI fr_FR de_DE el_GR hu_HU is_IS it_IT ja_JP ko_KR lv_LV lt_LT mk_MK no_NO pl_PL ro_RO ru_RU sr_YU sk_SK sl_SI es_ES sv_SE tr_TR uk_UA";
				// indexOf finds the blank before the language, so the country sits at +4 to +6;
				// for 'fr' the match ' fr_FR' yields 'FR'. A language absent from this list keeps
				// its missing country and ends with -35.
				int indexLangDefault = codes.indexOf(" " + sLang);
				if (indexLangDefault != -1 )
					sCountry = codes.substring(indexLangDefault + 4, indexLangDefault + 6);
			}
		}
		else {
			// A null language is treated as en_US, which, unlike an explicit English language that
			// returned above, does find an entry: position 28, offset 980.
			sLang = "en";
			sCountry = "US";
		}
		if (sCountry != null && sCountry.length() == 2) {
			sLang = sLang+'_'+sCountry;
			String codes = "af_ZA sq_AL hy_AM az_AZ eu_ES be_BY bg_BG ca_ES zh_HK zh_MO zh_CN zh_SG zh_TW hr_HR cs_CZ da_DK nl_BE nl_NL en_AU en_BZ en_CA en_IE en_JM en_NZ en_PH en_ZA en_TT en_GB en_US en_ZW et_EE fo_FO fi_FI fr_BE fr_CA fr_FR fr_LU fr_MC fr_CH mk_MK gl_ES ka_GE de_AT de_DE de_LI de_LU de_CH el_GR hu_HU is_IS id_ID it_IT it_CH ja_JP kk_KZ ko_KP ko_KR ky_KG lv_LV lt_LT ms_BN ms_MY mn_MN no_NO pl_PL pt_BR pt_PT ro_RO ru_RU sr_YU sk_SK sl_SI es_AR es_BO es_CL es_CO es_CR es_DO es_EC es_SV es_GT es_HN es_MX es_NI es_PA es_PY es_PE es_PR es_ES es_UY es_VE sw_KE sv_SE sv_FI tt_RU th_TH tr_TR uk_UA uz_UZ vi_VN ";
			// The trailing blank makes the search match a whole code. Example: hy_AM is found at
			// character 12, which is entry 2 and offset 70.
			int indexOf = codes.indexOf(sLang+' ');
			offset = (indexOf != -1) ? iLen*(indexOf/6) : -iLen; // entries are 6 characters wide
		} 
	  }
	  return offset;
   }	 

   /**
    * Row lookup for monthDayTable: unlike localeOffset there is no GB or English shortcut, the
    * miss value is -1, and the language alone is tried when language_country is absent.
    */
   private static int localeIndex(int lang) 
   {
	  int index = -1;
      if (FlagUtil.isValid(lang)) {
		String sLang = FlagUtil.language(lang);
        String sCountry = FlagUtil.country(lang);
		if (sLang != null) 
	       sLang = sLang.substring(0,2);
		if (sLang != null && sLang.length() == 2) {
			if (sCountry == null || sCountry.length() != 2) {// use the default country of the language
				String codes = " af_ZA sq_AL eu_ES bg_BG ca_ES hr_HR cs_CZ da_DK nl_NL en_US et_EE fo_FO fi_FI fr_FR de_DE el_GR hu_HU is_IS it_IT ja_JP ko_KR lv_LV lt_LT mk_MK no_NO pl_PL ro_RO ru_RU sr_YU sk_SK sl_SI es_ES sv_SE tr_TR uk_UA";
				int indexLangDefault = codes.indexOf(" " + sLang);
				if (indexLangDefault != -1 )
					sCountry = codes.substring(indexLangDefault + 4, indexLangDefault + 6);
			}
		}
		else {
			sLang = "en";
			sCountry = "US";
		}
		// Codes are padded to six characters so that indexOf/6 is the row. Example: pt_BR is found
		// at 114, row 19; es_MX is absent and the language-only search for 'es ' finds row 25,
		// while es_ES itself gives row 26.
		String indexCodes = "zh    ko    ja    eu    hr    cs    da    nl    en    et    fi    fr    de    de_AT el    hu    it    no    pl    pt_BR pt    ro    ru    sk    sl    es    es_ES sv    th    tr    ";
		if (sCountry != null && sCountry.length() == 2) {
	      String sLocale = sLang+'_'+sCountry;
		  int indexOf = indexCodes.indexOf(sLocale+' ');
		  index = (indexOf != -1) ? indexOf/6 : -1;
	    }
	    if (index < 0) {// fall back to the language alone
		  int indexOf = indexCodes.indexOf(sLang+' ');
		  index = (indexOf != -1) ? indexOf/6 : -1;
	    }
      }
	  return index; 
   }

   /**
    * Builds the parse records: arRecords receives typed-date and time layouts, each with the
    * format id it produces, and asRecords the month names, designators and unit characters that
    * may appear in them, each with a flag word and a value. The flags parameter is not read.
    */
   protected void setDateFormats( CharClassifier charClassifier, DateFormatInfo formatInfo, int flags )
   {
      // Rare layouts are enabled only for calendar types 1 and 2 and only when the date separator
      // set by processSymbols is not '.'.
      boolean supportRareDateFormats = formatInfo.calendarType == 2 || formatInfo.calendarType == 1;
      supportRareDateFormats = supportRareDateFormats && formatInfo.dateSeparator.ch != '.';
	  short filter = 14;
      // The numeric date layout follows the entry's order; an order outside 0-2 adds none of these
      // three.
      switch (formatInfo.order) {
      case 0:
         addFormat(formatInfo, "M/D/Y", filter);
         break;
      case 1:
         addFormat(formatInfo, "D/M/Y", filter);
         break;
      case 2:
         addFormat(formatInfo, "Y/M/D", filter);
      }
      // The day-month layout gets id 58 under calendar 9, 56 under calendar 8 and 16 otherwise;
      // orders 0 and 2 both put the month first.
      filter = formatInfo.calendarType == 9 ? (short) 58 : (short) (formatInfo.calendarType == 8 ? 56 : 16);
      switch (formatInfo.order) {
      case 0:
      case 2:
         addFormat(formatInfo, "M/D", filter);
         break;
      case 1:
         addFormat(formatInfo, "D/M", filter);
      }
      filter = 17;
      // Orders 0 and 1 put the month first in the month-year layout; only order 2 puts the year
      // first.
      switch (formatInfo.order) {
      case 0:
      case 1:
         addFormat(formatInfo, "M/Y", filter);
         break;
      case 2:
         addFormat(formatInfo, "Y/M", filter);
      }
	  filter = 15;
      // Calendars 1 and 2 add spaced named-month forms carrying the rare flag; all other calendars
      // add the slash form instead.
      switch (formatInfo.calendarType) {
      case 1:
         addFormat(formatInfo, "D/ [Month] Y", filter, supportRareDateFormats);
         break;
      case 2:
         addFormat(formatInfo, "Y/ [Month] D/", filter, supportRareDateFormats);
         addFormat(formatInfo, "Y/ [Month] D", filter, supportRareDateFormats);
         break;
      default:
         addFormat(formatInfo, "D/[Month]/Y", filter);
      }
	  filter = 16;
      switch (formatInfo.calendarType) {
      case 1:
         addFormat(formatInfo, "D/ [Month]", filter, supportRareDateFormats);
         addFormat(formatInfo, "D [Month]", filter);
         break;
      case 2:
         addFormat(formatInfo, "[Month] D/", filter, supportRareDateFormats);
         addFormat(formatInfo, "[Month] D", filter);
         break;
      default:
         addFormat(formatInfo, "D/[Month]", filter);
         addFormat(formatInfo, "D [Month]", filter);
      }
	  filter = 17;
      switch (formatInfo.calendarType) {
      case 1:
         addFormat(formatInfo, "[Month] Y", filter);
         break;
      case 2:
         addFormat(formatInfo, "Y/ [Month]", filter, supportRareDateFormats);
         break;
      default:
         addFormat(formatInfo, "[Month]/Y", filter);
      }
	  // These named-month, time and minute-second layouts are added for every locale, whatever its
	  // order or calendar.
	  addFormat(formatInfo, "[Month] D, Y", (short) 15 );
	  addFormat(formatInfo, "[Month] D", (short) 16 );
	  addFormat(formatInfo, "[Month] Y", (short) 17 );
      addFormat(formatInfo, "h:m [am/pm]", (short) 18);
      addFormat(formatInfo, "h:m:s [am/pm]", (short) 19);
      addFormat(formatInfo, "h [am/pm]", (short) 18);
      // The year-first numeric layout is added for orders other than 2, which already has it as
      // its primary form.
      if (formatInfo.order != 2) {
          addFormat(formatInfo, "[YYYY]/M/D", (short) 14);
      }					
	  boolean hasAmPm = formatInfo.hasAmPm;
	  // Only entries that set hasAmPm accept the marker before the time.
	  if (hasAmPm) {
	     addFormat(formatInfo, "[am/pm] h:m", (short) 18);
	     addFormat(formatInfo, "[am/pm] h:m:s", (short) 19);
	     addFormat(formatInfo, "[am/pm] h", (short) 18);
	  }
	  if (formatInfo.calendarType == 3) {//support h:m.PM format
	     addFormat(formatInfo, "h:m.[am/pm]", (short) 18);
		 addFormat(formatInfo, "h:m:s.[am/pm]", (short) 19);
		 addFormat(formatInfo, "h.[am/pm]", (short) 18);
	  }
	  addFormat(formatInfo, "h:m", (short) 20);
      addFormat(formatInfo, "h:m:s", (short) 21);
	  addFormat(formatInfo, "m:s", (short) 47);
	  // formats with date and time unit characters, only for these kinds
	  if (formatInfo.calendarType == 5 || formatInfo.calendarType == 6 || formatInfo.calendarType == 8 || formatInfo.calendarType == 9) {
	  // Calendar 8 also accepts dates written with era letters, in the entry's order, producing
	  // ids 57 and 58.
	  if (formatInfo.calendarType == 8) {
	      switch (formatInfo.order) {
	      case 0:
	         addFormat(formatInfo, "M/D/GE", (short) 57);
	         addFormat(formatInfo, "M.D.GE", (short) 57);
	         addFormat(formatInfo, "M[M]D[D]GE[Y]", (short) 58);
	         break;
	      case 1:
	         addFormat(formatInfo, "D/M/GE", (short) 57);
	         addFormat(formatInfo, "D.M.GE", (short) 57);
	         addFormat(formatInfo, "D[D]M[M]GE[Y]", (short) 58);
	         break;
	      case 2:
	         addFormat(formatInfo, "GE/M/D", (short) 57);
	         addFormat(formatInfo, "GE.M.D", (short) 57);
	         addFormat(formatInfo, "GE[Y]M[M]D[D]", (short) 58);
	      }
	  }
	  // Numeric forms with unit characters produce id 31, or 57 under calendar 9.
	  filter = formatInfo.calendarType != 9 ? (short) 31 : (short) 57;
      switch (formatInfo.order) {
      case 0:
         addFormat(formatInfo, "M[M]D[D]Y[Y]", filter);
         break;
      case 1:
         addFormat(formatInfo, "D[D]M[M]Y[Y]", filter);
         break;
      case 2:
         addFormat(formatInfo, "Y[Y]M[M]D[D]", filter);
      }
	  // Calendar 9 adds a second set of unit-character forms in the entry's order, also producing
	  // id 31.
	  if (formatInfo.calendarType == 9) {
	    filter = 31;
		switch (formatInfo.order) {
      case 0:
         addFormat(formatInfo, "M[MH]D[DH]Y[YH]", filter);
         break;
      case 1:
         addFormat(formatInfo, "D[DH]M[MH]Y[YH]", filter);
         break;
      case 2:
         addFormat(formatInfo, "Y[YH]M[MH]D[DH]", filter);
      }
      }
	  // The month-day and year-month unit forms use the ids chosen for calendars 6, 5 and 8 and
	  // are not added for calendar 9.
	  if (formatInfo.calendarType != 9) {
	      switch (formatInfo.calendarType) {
          case 6: 
             filter = 16;
             break;
	      case 5:
             filter = 58;
             break;
	      case 8:
             filter = 56;
             break;
          default: 
            break;
          }
          addFormat(formatInfo, "M[M]D[D]", filter);
      }
	  if (formatInfo.calendarType != 9) {
	      switch (formatInfo.calendarType) {
          case 6: 
             filter = 17;
             break;
	      case 5:
             filter = 57;
             break;
	      case 8:
             filter = 55;
             break;
          default: 
            break;
          }
          addFormat(formatInfo, "Y[Y]M[M]", filter);
      }
	  // filter and otherFilter are the ids for the hour-minute and the hour-minute-second unit
	  // forms: calendars 5 and 6 use 55 and 56, calendars 8 and 9 use 32 and 33.
	  byte otherFilter = 33;
	  switch (formatInfo.calendarType) {
	  case 5:
	  case 6:
         filter = 55;
         otherFilter = 56;
         break;
	  case 8:
      case 9:
         filter = 32;
         otherFilter = 33;
         break;
	  default: 
         break;
	  }
	  // hasAmPm places the marker before the hour, matching the plain time layouts added above.
	  if (hasAmPm) {
      addFormat(formatInfo, "[am/pm] h[h]m[m]", filter);
      addFormat(formatInfo, "[am/pm] h[h]m[m]s[s]", otherFilter);
      addFormat(formatInfo, "[am/pm] h[h]", filter);
	  }
	  else {
      addFormat(formatInfo, "h[h]m[m] [am/pm]", filter);
      addFormat(formatInfo, "h[h]m[m]s[s] [am/pm]", otherFilter);
      addFormat(formatInfo, "h[h] [am/pm]", filter);
	  }
	  addFormat(formatInfo, "h[h]m[m]",  (short) 32);
      addFormat(formatInfo, "h[h]m[m]s[s]", (short) 33);
      addFormat(formatInfo, "h[h]", (short) 32);
	  }

      // arRecords is sorted once all layouts are in; asRecords is sorted only at the end, after
      // all symbols and literals.
      formatInfo.arRecords.sort();
      int i;
      // Short and long month names both carry the month number 1-12, so a short name and its long
      // form parse to the same value; this needs initNames to have filled both arrays.
      for (i = 0; i < 12; ++i) {
      	 addSymbol(formatInfo, formatInfo.monthFormats[i], 0x4001, i + 1);
         addSymbol(formatInfo, formatInfo.yearFormats[i], 0x4001, i + 1);
      }
      // Locale designators are added only when non-empty; the English AM, PM, A and P follow in
      // every case, with the same values 0 and 1.
      if (!formatInfo.amSymbols.isEmpty()) {
         addSymbol(formatInfo, formatInfo.amSymbols, 0x8009, 0);
      }
      if (!formatInfo.pmSymbols.isEmpty()) {
         addSymbol(formatInfo, formatInfo.pmSymbols, 0x8009, 1);
      }
      addLiteral(formatInfo, charClassifier, "AM", 0x8009, 0);
      addLiteral(formatInfo, charClassifier, "PM", 0x8009, 1);
      addLiteral(formatInfo, charClassifier, "A", 0x8009, 0);
      addLiteral(formatInfo, charClassifier, "P", 0x8009, 1);

      // Calendars 9, 8, 5 and 6 add their year, month and day characters, and 8, 5 and 6 also
      // hour, minute and second characters; each character is registered with its own flag word,
      // and a given character uses the same flag word in each calendar.
      switch (formatInfo.calendarType) {
      case 9:
         addLiteral(formatInfo, charClassifier, "\u5E74", 0x4005, 0);
         addLiteral(formatInfo, charClassifier, "\u6708", 0x4003, 0);
         addLiteral(formatInfo, charClassifier, "\u65E5", 0x4004, 0);
         addLiteral(formatInfo, charClassifier, "?", 0x4010, 0);
         addLiteral(formatInfo, charClassifier, "?", 0x400e, 0);
         addLiteral(formatInfo, charClassifier, "?", 0x400f, 0);
         addLiteral(formatInfo, charClassifier, "?", 0x800b, 0);
         addLiteral(formatInfo, charClassifier, "?", 0x800c, 0);
         addLiteral(formatInfo, charClassifier, "?", 0x800d, 0);
         break;
	  case 8:
		    // Japanese era names: letter, first character and full name
		    String[] naj = {"H","S","T","M"};
			String[] naj1 = {"\u5E73", "\u662D", "\u5927", "\u660E"};
			String[] naj2 = {"\u5E73\u6210", "\u662D\u548C", "\u5927\u6B63", "\u660E\u6CBB"};
		   // Each era's letter, first character and full name share the value i, so any of the
		   // three spellings yields the same era.
		   for ( i=0;i< naj.length;++i ) {
	       addLiteral(formatInfo, charClassifier, naj[i], 0x4002, i);
           addLiteral(formatInfo, charClassifier, naj1[i], 0x4002, i);
           addLiteral(formatInfo, charClassifier, naj2[i], 0x4002, i);
		   }
         addLiteral(formatInfo, charClassifier, "\u5E74", 0x4005, 0);
         addLiteral(formatInfo, charClassifier, "\u6708", 0x4003, 0);
         addLiteral(formatInfo, charClassifier, "\u65E5", 0x4004, 0);
         addLiteral(formatInfo, charClassifier, "\u6642", 0x800b, 0);
         addLiteral(formatInfo, charClassifier, "\u5206", 0x800c, 0);
         addLiteral(formatInfo, charClassifier, "\u79D2", 0x800d, 0);
          break;
      case 5:
         addLiteral(formatInfo, charClassifier, "\u5e74", 0x4005, 0);// yr
         addLiteral(formatInfo, charClassifier, "\u6708", 0x4003, 0);// mo
         addLiteral(formatInfo, charClassifier, "\u65e5", 0x4004, 0);// d
         addLiteral(formatInfo, charClassifier, "\u65f6", 0x800b, 0);// hh
         addLiteral(formatInfo, charClassifier, "\u5206", 0x800c, 0);
         addLiteral(formatInfo, charClassifier, "\u79d2", 0x800d, 0);
         break;
      case 6:
         addLiteral(formatInfo, charClassifier, "\u5e74", 0x4005, 0);// yr
         addLiteral(formatInfo, charClassifier, "\u6708", 0x4003, 0);// mo
         addLiteral(formatInfo, charClassifier, "\u65e5", 0x4004, 0);// d
         addLiteral(formatInfo, charClassifier, "\u6642", 0x800b, 0);// hh
         addLiteral(formatInfo, charClassifier, "\u5206", 0x800c, 0);
         addLiteral(formatInfo, charClassifier, "\u79d2", 0x800d, 0);
         break;
      }
      formatInfo.asRecords.sort();
   }

   /**
    * Each add method appends one record without checking for duplicates; order comes only from the
    * sort calls in setDateFormats.
    */
   public void addFormat(DateFormatInfo formatInfo, String format, short alias)
   {
      formatInfo.arRecords.add((Object) new DateTimeFormat(format, alias));
   }
   
   /**
    * The layout is added whatever the value of rare; the flag is stored with the record.
    */
   public void addFormat(DateFormatInfo formatInfo, String format, short alias, boolean rare)
   {
      formatInfo.arRecords.add((Object) new DateTimeFormat( format, alias, rare ));
   }

   /**
    * Adds a name that already exists as a CellFormat, such as a month name or a designator.
    */
   public void addSymbol(DateFormatInfo formatInfo, CellFormat string, int flags, int type)
   {
      formatInfo.asRecords.add((Object) new NamedRangeRef(string, flags, type));
   }

   /**
    * Adds a literal string, built into a record with the given classifier.
    */
   public void addLiteral(DateFormatInfo formatInfo, CharClassifier charClassifier, String string, int flags, int type)
   {
      formatInfo.asRecords.add((Object) new NamedRangeRef(charClassifier, string, flags, type));
   }
}
