package com.selnotia.util;
import java.util.Locale;

public class CalendarLocaleData implements FlagUtil.Configurable {
/**
 * Read once when the class loads, so a later Locale.setDefault is not seen unless this field is
 * reassigned.
 */
static Locale defaultLocale = Locale.getDefault();
private ObjectPool cache = null;
private ObjectPool cache2 = null;
private static final byte[] codeTable = {5, 6, 7, 8, 42, 41, 44, 43, 23, 24, 25, 26};
protected CalendarLocaleData self(int localeId) {
return this;
}
public int getLocaleId() {
final Locale l = defaultLocale;
return FlagUtil.toLocaleId(l.getLanguage(), l.getCountry(), (short) 0);
}
public double getScale(int formatId) {
int t = FlagUtil.scriptType(formatId);
return t == 3 ? 1.1 : 1;
}
public String getLabel(int formatId) {
SmallStringPool owner = SmallStringPool.obtain(null, formatId);
return owner.getStrings(1073741826)[0];
}
public String getShortLabel(int formatId) {
SmallStringPool owner = SmallStringPool.obtain(null, formatId);
return owner.getStrings(1073741825)[0];
}
public String[] getLabels(int formatId) {
SmallStringPool owner = SmallStringPool.obtain(null, formatId);
return owner.getStrings(1073741824);
}
public String[] getAltLabels(int formatId) {
SmallStringPool owner = SmallStringPool.obtain(null, formatId);
return owner.getStrings(1073741825);
}
public CharsetCodec getType(short encoding) {
return CharsetCodec.forCodePage(encoding);
}
public CachedStyle getCachedStyle(PoolOwner owner, int formatId, int extensiveFormatId) {
if (formatId == 0) {
formatId = this.getLocaleId();
}
if (extensiveFormatId == 0) {
extensiveFormatId = formatId;
}
// With no owner, a new style is built on every call and kept nowhere.
PoolEntry res = owner == null ? null : owner.find(CachedStyle.kind(), formatId, extensiveFormatId);
CachedStyle style = null;
if (res == null) {
style = CachedStyle.create(owner, formatId, extensiveFormatId);
if (owner != null) {
owner.put(style);
}
} else {
style = (CachedStyle) res;
}
return style;
}
public BaseFormat getFormat(PoolOwner owner, int formatId, int extensiveFormatId) {
if (cache == null) {
cache = new ObjectPool(4);
}
// Zero means the current default locale, and a zero extensive id copies the format id.
if (formatId == 0) {
formatId = this.getLocaleId();
}
if (extensiveFormatId == 0) {
extensiveFormatId = formatId;
}
PoolEntry res = owner == null ? null : owner.find(BaseFormat.kind(), formatId, extensiveFormatId);
BaseFormat format = null;
if (res == null) {
// Lookup and insertion into the shared cache happen under one lock, so concurrent callers see at
// most one build per key.
synchronized (this) {
res = cache.find(formatId, extensiveFormatId);
if (res == null) {
// A user-default id resolves to the owner's locale, or to the default locale when there is no
// owner.
int actualLocaleId = resolveFormatLocale(FlagUtil.isUserDefault(formatId) ? (owner == null ? this.getLocaleId() : owner.getLocaleId()) : formatId);
format = new BaseFormat(formatId, extensiveFormatId);
self(formatId).initFormat(owner, format, actualLocaleId);
// User-default ids depend on the owner's locale, so they are never placed in the shared cache,
// only in the owner.
if (!FlagUtil.isUserDefault(formatId) && !FlagUtil.isUserDefault(extensiveFormatId))
cache.put(format);
} else {
format = (BaseFormat) res;
}
}
if (owner != null) {
owner.put(format);
}
} else {
format = (BaseFormat) res;
}
return format;
}
protected void initFormat(PoolOwner s, BaseFormat planDateFormat, int lt) {
NonSpacingCharRanges ranges = s != null ? NonSpacingCharRanges.getInstance(s) : NonSpacingCharRanges.getInstance(null, planDateFormat.localeKey);
// Steps run in this order. If any step throws, the whole sequence reruns from the start on the
// same format object.
try {
doConfigureFormat(ranges, planDateFormat, lt);
doReadPattern(ranges, planDateFormat, lt);
doSetFieldType(ranges, planDateFormat, lt);
doLoadDateSymbols(ranges, planDateFormat, lt);
doInitDateSymbols(ranges, planDateFormat, lt);
adjustSeparators(ranges, planDateFormat, lt);
} catch (Throwable t) {
// on any failure, run the loaders directly
configureFormat(ranges, planDateFormat, lt);
readPattern(ranges, planDateFormat, lt);
setFieldType(ranges, planDateFormat, lt);
loadDateSymbols(ranges, planDateFormat, lt);
initDateSymbols(ranges, planDateFormat, lt);
adjustSeparators(ranges, planDateFormat, lt);
}
}
protected void doConfigureFormat(NonSpacingCharRanges ranges, BaseFormat planDateFormat, int lt) throws Throwable {
configureFormat(ranges, planDateFormat, lt);
}
protected void doReadPattern(NonSpacingCharRanges ranges, BaseFormat planDateFormat, int lt) throws Throwable {
readPattern(ranges, planDateFormat, lt);
}
protected void doSetFieldType(NonSpacingCharRanges ranges, BaseFormat planDateFormat, int lt) throws Throwable {
setFieldType(ranges, planDateFormat, lt);
}
protected void doLoadDateSymbols(NonSpacingCharRanges ranges, BaseFormat planDateFormat, int lt) throws Throwable {
loadDateSymbols(ranges, planDateFormat, lt);
}
protected void doInitDateSymbols(NonSpacingCharRanges ranges, BaseFormat planDateFormat, int lt) throws Throwable {
initDateSymbols(ranges, planDateFormat, lt);
}
protected void adjustSeparators(NonSpacingCharRanges ranges, BaseFormat planDateFormat, int lt) {
// list separator must differ from the decimal separator
if (planDateFormat.listSeparator.matches(planDateFormat.decimalSeparator)) {
// Code 44 is ',', so a comma decimal separator gets ';' as the list separator and any other gets
// ','.
planDateFormat.listSeparator = new TextSpan(ranges, planDateFormat.decimalSeparator.code == 44 ? ';' : ',');
planDateFormat.separators[0] = planDateFormat.listSeparator.text;
}
final short dbc = planDateFormat.symbols.codes[0];
if (planDateFormat.escapeSpan.code == dbc && !FlagUtil.isUserDefault(planDateFormat.altLocaleId)) {
// Code 33 is '!', so the escape switches to a backslash in that case and to '!' otherwise.
planDateFormat.escapeSpan = new TextSpan(ranges, dbc == 33 ? '\\' : '!');
}
}
}
