/*
 * Describes each worksheet function the formula engine knows (its number, name, argument counts,
 * and per-argument kinds packed into bit fields) and keeps these descriptors in static registries:
 * an array indexed by number, a second array for the numbers 0x180 to 0x1E4, and two name lists
 * ordered by first letter. The static initializer builds the built-in entries. Entries that name a
 * helper class through m_helperIndex are replaced by the helper's own instance the first time
 * getFunc or evaluate runs checkLoaded. Evaluation enters through the evaluate overloads, which
 * locate the argument slots on the evaluator stack, let the evaluator run a call element by
 * element where the argument kinds allow, and forward to the instance registered for the number; a
 * call through a name (eAddin) runs the function that the name holds. unparse writes a call back
 * as text, and findAddin, getAddin and loadAddin resolve add-in names against a FuncRegistry,
 * loading classes by name when needed.
 */
package com.selnotia.formula;

import com.selnotia.util.IndexSlot;
import com.selnotia.util.Const;
import com.selnotia.util.CellValue;
import com.selnotia.util.ConstText;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.UnicodeBlocks;

public class FormulaFunc extends IndexSlot
{
	//~ Static fields/initializers ---------------------------------------------

	public static final short eCount = 0x0000;
	/**
	 * Function numbers, used as indexes into m_funcs. The built-in numbers run up to 0x16F, one
	 * below the initial length of m_funcs (0x170), and some values, such as 0x35 to 0x37, have no
	 * constant.
	 */
	public static final short eIf = 0x0001;
	public static final short eIsNA = 0x0002;
	public static final short eIsError = 0x0003;
	public static final short eSum = 0x0004;
	public static final short eAverage = 0x0005;
	public static final short eMin = 0x0006;
	public static final short eMax = 0x0007;
	public static final short eRow = 0x0008;
	public static final short eColumn = 0x0009;
	public static final short eNA = 0x000A;
	public static final short eNPV = 0x000B;
	public static final short eStDev = 0x000C;
	public static final short eDollar = 0x000D;
	public static final short eFixed = 0x000E;
	public static final short eSin = 0x000F;
	public static final short eCos = 0x0010;
	public static final short eTan = 0x0011;
	public static final short eATan = 0x0012;
	public static final short ePi = 0x0013;
	public static final short eSqrt = 0x0014;
	public static final short eExp = 0x0015;
	public static final short eLn = 0x0016;
	public static final short eLog10 = 0x0017;
	public static final short eAbs = 0x0018;
	public static final short eInt = 0x0019;
	public static final short eSign = 0x001A;
	public static final short eRound = 0x001B;
	public static final short eLookup = 0x001C;
	public static final short eIndex = 0x001D;
	public static final short eRept = 0x001E;
	public static final short eMid = 0x001F;
	public static final short eLen = 0x0020;
	public static final short eValue = 0x0021;
	public static final short eTrue = 0x0022;
	public static final short eFalse = 0x0023;
	public static final short eAnd = 0x0024;
	public static final short eOr = 0x0025;
	public static final short eNot = 0x0026;
	public static final short eMod = 0x0027;
	public static final short eDCount = 0x0028;
	public static final short eDSum = 0x0029;
	public static final short eDAverage = 0x002A;
	public static final short eDMin = 0x002B;
	public static final short eDMax = 0x002C;
	public static final short eDStDev = 0x002D;
	public static final short eVar = 0x002E;
	public static final short eDVar = 0x002F;
	public static final short eText = 0x0030;
	public static final short eLinEst = 0x0031;
	public static final short eTrend = 0x0032;
	public static final short eLogEst = 0x0033;
	public static final short eGrowth = 0x0034;
	public static final short ePV = 0x0038;
	public static final short eFV = 0x0039;
	public static final short eNPer = 0x003A;
	public static final short ePmt = 0x003B;
	public static final short eRate = 0x003C;
	public static final short eMIRR = 0x003D;
	public static final short eIRR = 0x003E;
	public static final short eRand = 0x003F;
	public static final short eMatch = 0x0040;
	public static final short eDate = 0x0041;
	public static final short eTime = 0x0042;
	public static final short eDay = 0x0043;
	public static final short eMonth = 0x0044;
	public static final short eYear = 0x0045;
	public static final short eWeekday = 0x0046;
	public static final short eHour = 0x0047;
	public static final short eMinute = 0x0048;
	public static final short eSecond = 0x0049;
	public static final short eNow = 0x004A;
	public static final short eAreas = 0x004B;
	public static final short eRows = 0x004C;
	public static final short eColumns = 0x004D;
	public static final short eOffset = 0x004E;
	public static final short eSearch = 0x0052;
	public static final short eTranspose = 0x0053;
	public static final short eType = 0x0056;
	public static final short eAtan2 = 0x0061;
	public static final short eASin = 0x0062;
	public static final short eACos = 0x0063;
	public static final short eChoose = 0x0064;
	public static final short eHLookup = 0x0065;
	public static final short eVLookup = 0x0066;
	public static final short eIsRef = 0x0069;
	public static final short eLog = 0x006D;
	public static final short eChar = 0x006F;
	public static final short eLower = 0x0070;
	public static final short eUpper = 0x0071;
	public static final short eProper = 0x0072;
	public static final short eLeft = 0x0073;
	public static final short eRight = 0x0074;
	public static final short eExact = 0x0075;
	public static final short eTrim = 0x0076;
	public static final short eReplace = 0x0077;
	public static final short eSubstitute = 0x0078;
	public static final short eCode = 0x0079;
	public static final short eFind = 0x007C;
	public static final short eCell = 0x007D;
	public static final short eIsErr = 0x007E;
	public static final short eIsText = 0x007F;
	public static final short eIsNumber = 0x0080;
	public static final short eIsBlank = 0x0081;
	public static final short eT = 0x0082;
	public static final short eN = 0x0083;
	public static final short eDateValue = 0x008C;
	public static final short eTimeValue = 0x008D;
	public static final short eSLN = 0x008E;
	public static final short eSYD = 0x008F;
	public static final short eDDB = 0x0090;
	public static final short eIndirect = 0x0094;
	public static final short eCall = 0x0096;
	public static final short eClean = 0x00A2;
	public static final short eMDeterm = 0x00A3;
	public static final short eMInverse = 0x00A4;
	public static final short eMMult = 0x00A5;
	public static final short eIPmt = 0x00A7;
	public static final short ePPmt = 0x00A8;
	public static final short eCountA = 0x00A9;
	public static final short eProduct = 0x00B7;
	public static final short eFact = 0x00B8;
	public static final short eDProduct = 0x00BD;
	public static final short eIsNonText = 0x00BE;
	public static final short eStDevP = 0x00C1;
	public static final short eVarP = 0x00C2;
	public static final short eDStDevP = 0x00C3;
	public static final short eDVarP = 0x00C4;
	public static final short eTrunc = 0x00C5;
	public static final short eIsLogical = 0x00C6;
	public static final short eDCountA = 0x00C7;
	public static final short eUSDollar = 0x00CC;
	public static final short eFindB = 0x00CD;
	public static final short eSearchB = 0x00CE;
	public static final short eReplaceB = 0x00CF;
	public static final short eLeftB = 0x00D0;
	public static final short eRightB = 0x00D1;
	public static final short eMidB = 0x00D2;
	public static final short eLenB = 0x00D3;
	public static final short eRoundUp = 0x00D4;
	public static final short eRoundDown = 0x00D5;
	public static final short eASC = 0x00D6;
	public static final short eDBCS = 0x00D7;
	public static final short eRank = 0x00D8;
	public static final short eAddress = 0x00DB;
	public static final short eDays360 = 0x00DC;
	public static final short eToday = 0x00DD;
	public static final short eVDB = 0x00DE;
	public static final short eMedian = 0x00E3;
	public static final short eSumProduct = 0x00E4;
	public static final short eSinH = 0x00E5;
	public static final short eCosH = 0x00E6;
	public static final short eTanH = 0x00E7;
	public static final short eASinH = 0x00E8;
	public static final short eACosH = 0x00E9;
	public static final short eATanH = 0x00EA;
	public static final short eDGet = 0x00EB;
	public static final short eInfo = 0x00F4;
	public static final short eDB = 0x00F7;
	public static final short eFrequency = 0x00FC;
	public static final short eAddin = 0x00FF;
	public static final short eErrorType = 0x0105;
	public static final short eRegisterID = 0x010B;
	public static final short eAveDev = 0x010D;
	public static final short eBetaDist = 0x010E;
	public static final short eGammaLn = 0x010F;
	public static final short eBetaInv = 0x0110;
	public static final short eBinomDist = 0x0111;
	public static final short eChiDist = 0x0112;
	public static final short eChiInv = 0x0113;
	public static final short eCombin = 0x0114;
	public static final short eConfidence = 0x0115;
	public static final short eCritBinom = 0x0116;
	public static final short eEven = 0x0117;
	public static final short eExponDist = 0x0118;
	public static final short eFDist = 0x0119;
	public static final short eFInv = 0x011A;
	public static final short eFisher = 0x011B;
	public static final short eFisherInv = 0x011C;
	public static final short eFloor = 0x011D;
	public static final short eGammaDist = 0x011E;
	public static final short eGammaInv = 0x011F;
	public static final short eCeiling = 0x0120;
	public static final short eHypGeomDist = 0x0121;
	public static final short eLogNormDist = 0x0122;
	public static final short eLogInv = 0x0123;
	public static final short eNegBinomDist = 0x0124;
	public static final short eNormDist = 0x0125;
	public static final short eNormSDist = 0x0126;
	public static final short eNormInv = 0x0127;
	public static final short eNormSInv = 0x0128;
	public static final short eStandardize = 0x0129;
	public static final short eOdd = 0x012A;
	public static final short ePermut = 0x012B;
	public static final short ePoisson = 0x012C;
	public static final short eTDist = 0x012D;
	public static final short eWeibull = 0x012E;
	public static final short eSumXmY2 = 0x012F;
	public static final short eSumX2mY2 = 0x0130;
	public static final short eSumX2pY2 = 0x0131;
	public static final short eChiTest = 0x0132;
	public static final short eCorrel = 0x0133;
	public static final short eCovar = 0x0134;
	public static final short eForecast = 0x0135;
	public static final short eFTest = 0x0136;
	public static final short eIntercept = 0x0137;
	public static final short ePearson = 0x0138;
	public static final short eRsq = 0x0139;
	public static final short eSteYX = 0x013A;
	public static final short eSlope = 0x013B;
	public static final short eTTest = 0x013C;
	public static final short eProb = 0x013D;
	public static final short eDevSq = 0x013E;
	public static final short eGeoMean = 0x013F;
	public static final short eHarMean = 0x0140;
	public static final short eSumSq = 0x0141;
	public static final short eKurt = 0x0142;
	public static final short eSkew = 0x0143;
	public static final short eZTest = 0x0144;
	public static final short eLarge = 0x0145;
	public static final short eSmall = 0x0146;
	public static final short eQuartile = 0x0147;
	public static final short ePercentile = 0x0148;
	public static final short ePercentRank = 0x0149;
	public static final short eMode = 0x014A;
	public static final short eTInv = 0x014C;
	public static final short eTrimMean = 0x014B;
	public static final short eConcatenate = 0x0150;
	public static final short ePower = 0x0151;
	public static final short eRadians = 0x0156;
	public static final short eDegrees = 0x0157;
	public static final short eSubtotal = 0x0158;
	public static final short eSumIf = 0x0159;
	public static final short eCountIf = 0x015A;
	public static final short eCountBlank = 0x015B;
	public static final short eDateDif = 0x015F;
	public static final short eRoman = 0x0162;
	public static final short eGetPivotData = 0x0166;
	public static final short eHyperlink = 0x0167;
	public static final short eAverageA = 0x0169;
	public static final short eMaxA = 0x016A;
	public static final short eMinA = 0x016B;
	public static final short eStDevPA = 0x016C;
	public static final short eVarPA = 0x016D;
	public static final short eStDevA = 0x016E;
	public static final short eVarA = 0x016F;

	//add for XLSB
	public static final short HEX2BIN = 0x180;
	/**
	 * The numbers in this block run from 0x180 (HEX2BIN, just above) to 0x1E4. getFunc resolves
	 * them through m_funcs4XLSB at index number minus 0x180, not through m_funcs; IFERROR, 0x1E0,
	 * sits at index 96.
	 */
	public static final short HEX2DEC = 0x181;
	public static final short HEX2OCT = 0x182;
	public static final short DEC2BIN = 0x183;
	public static final short DEC2HEX = 0x184;
	public static final short DEC2OCT = 0x185;
	public static final short OCT2BIN = 0x186;
	public static final short OCT2HEX = 0x187;
	public static final short OCT2DEC = 0x188;
	public static final short BIN2DEC = 0x189;
	public static final short BIN2OCT = 0x18a;
	public static final short BIN2HEX = 0x18b;
	public static final short IMSUB = 0x18c;
	public static final short IMDIV = 0x18d;
	public static final short IMPOWER = 0x18e;
	public static final short IMABS = 0x18f;
	public static final short IMSQRT = 0x190;
	public static final short IMLN = 0x191;
	public static final short IMLOG2 = 0x192;
	public static final short IMLOG10 = 0x193;
	public static final short IMSIN = 0x194;
	public static final short IMCOS = 0x195;
	public static final short IMEXP = 0x196;
	public static final short IMARGUMENT = 0x197;
	public static final short IMCONJUGATE = 0x198;
	public static final short IMAGINARY = 0x199;
	public static final short IMREAL = 0x19a;
	public static final short COMPLEX = 0x19b;
	public static final short IMSUM = 0x19c;
	public static final short IMPRODUCT = 0x19d;
	public static final short SERIESSUM = 0x19e;
	public static final short FACTDOUBLE = 0x19f;
	public static final short SQRTPI = 0x1a0;
	public static final short QUOTIENT = 0x1a1;
	public static final short DELTA = 0x1a2;
	public static final short GESTEP = 0x1a3;
	public static final short ISEVEN = 0x1a4;
	public static final short ISODD = 0x1a5;
	public static final short MROUND = 0x1a6;
	public static final short ERF = 0x1a7;
	public static final short ERFC = 0x1a8;
	public static final short BESSELJ = 0x1a9;
	public static final short BESSELK = 0x1aa;
	public static final short BESSELY = 0x1ab;
	public static final short BESSELI = 0x1ac;
	public static final short XIRR = 0x1ad;
	public static final short XNPV = 0x1ae;
	public static final short PRICEMAT = 0x1af;
	public static final short YIELDMAT = 0x1b0;
	public static final short INTRATE = 0x1b1;
	public static final short RECEIVED = 0x1b2;
	public static final short DISC = 0x1b3;
	public static final short PRICEDISC = 0x1b4;
	public static final short YIELDDISC = 0x1b5;
	public static final short TBILLEQ = 0x1b6;
	public static final short TBILLPRICE = 0x1b7;
	public static final short TBILLYIELD = 0x1b8;
	public static final short PRICE = 0x1b9;
	public static final short YIELD = 0x1ba;
	public static final short DOLLARDE = 0x1bb;
	public static final short DOLLARFR = 0x1bc;
	public static final short NOMINAL = 0x1bd;
	public static final short EFFECT = 0x1be;
	public static final short CUMPRINC = 0x1bf;
	public static final short CUMIPMT = 0x1c0;
	public static final short EDATE = 0x1c1;
	public static final short EOMONTH = 0x1c2;
	public static final short YEARFRAC = 0x1c3;
	public static final short COUPDAYBS = 0x1c4;
	public static final short COUPDAYS = 0x1c5;
	public static final short COUPDAYSNC = 0x1c6;
	public static final short COUPNCD = 0x1c7;
	public static final short COUPNUM = 0x1c8;
	public static final short COUPPCD = 0x1c9;
	public static final short DURATION = 0x1ca;
	public static final short MDURATION = 0x1cb;
	public static final short ODDLPRICE = 0x1cc;
	public static final short ODDLYIELD = 0x1cd;
	public static final short ODDFPRICE = 0x1ce;
	public static final short ODDFYIELD = 0x1cf;
	public static final short RANDBETWEEN = 0x1d0;
	public static final short WEEKNUM = 0x1d1;
	public static final short AMORDEGRC = 0x1d2;
	public static final short AMORLINC = 0x1d3;
	public static final short CONVERT = 0x1d4;
	public static final short ACCRINT = 0x1d5;
	public static final short ACCRINTM = 0x1d6;
	public static final short WORKDAY = 0x1d7;
	public static final short NETWORKDAYS = 0x1d8;
	public static final short GCD = 0x1d9;
	public static final short MULTINOMIAL = 0x1da;
	public static final short LCM = 0x1db;
	public static final short FVSCHEDULE = 0x1dc;
	public static final short CUBEKPIMEMBER = 0x1dd;
	public static final short CUBESET = 0x1de;
	public static final short CUBESETCOUNT = 0x1df;
	public static final short IFERROR = 0x1e0;
	public static final short COUNTIFS = 0x1e1;
	public static final short SUMIFS = 0x1e2;
	public static final short AVERAGEIF = 0x1e3;
	public static final short AVERAGEIFS = 0x1e4;
	
	/* function index */
	public short m_eFuncNum;

	/* static registry of all known functions */
	public static FormulaFunc m_funcs[] = new FormulaFunc[0x170];

	/* function index for new XLSB fun */
	public short m_eFuncNum4XLSB = 0;
	/**
	 * m_eFuncNum4XLSB stays zero unless initNewFuncNum gives it a number, and unparse uses it only
	 * inside 0x180 to 0x1E4. This array holds 484 - 384 + 1 = 101 slots, one for each number from
	 * 0x180 (384) to 0x1E4 (484); initNewFuncNum grows it when a larger number is registered.
	 */
	public static FormulaFunc m_funcs4XLSB[] = new FormulaFunc[484 - 384 + 1];

	/* minimum and maximum number of arguments */
	public int m_nMinArgs;

	/**
	 * Largest accepted argument count; the constructor that takes only a minimum sets it equal to
	 * m_nMinArgs.
	 */
	int m_nMaxArgs;

	/**
	 * initFunc links the entry into a name list by this array's first character; an entry with an
	 * empty name is registered by number only.
	 */
	char[] m_name;

	/* next function in the name-ordered list */
	FormulaFunc m_next;

	/**
	 * False for entries built with the constructor that takes only a minimum, such as FALSE, PI
	 * and ABS in the static block; true for those built with both counts; the copying constructor
	 * takes it from the entry it copies.
	 */
	boolean m_bVisible;

	/**
	 * Set for NOW, RAND, TODAY, INDIRECT and CELL in the static block; getFormulaFlags turns it
	 * into 1 ahead of every other flag.
	 */
	public boolean m_bAlwaysCalc;
	
	/**
	 * True for an entry registered on its own; the constructor that copies an existing number sets
	 * it false.
	 */
	boolean m_bOwnCopy = true;
	/**
	 * getFormulaFlags maps m_bFlagA, m_bFlagB and m_bFlagC to 16384, 8192 and 2, in that order of
	 * priority; m_bFlagD is set in the static block and carried over by the copying constructor.
	 */
	boolean m_bFlagA;
	boolean m_bFlagB;
	boolean m_bFlagC;
	boolean m_bFlagD;
	/**
	 * Set to 1 for ROW, 2 for INDIRECT and OFFSET, and 3 for COLUMN and COLUMNS; every other entry
	 * keeps 0.
	 */
	byte m_cArgMode = 0;
	/**
	 * getFunc sets this to 99 on the add-in entry it substitutes for NOW or TODAY; getFuncNum and
	 * unparse then read the name to map that entry back.
	 */
	byte m_byCalcKind;
	/**
	 * Index into m_helperClassNames. 0 means no helper, or a helper that was already tried;
	 * checkLoaded resets it to 0 when loading did not replace this entry.
	 */
	byte m_helperIndex;
	/**
	 * Two bits per argument for arguments 1 to 8, with argument 1 in the lowest two bits. Code 1
	 * is reference (32), 2 is value (64) and 3 is array (96); getArgType and setArgType convert
	 * between the two forms with a shift of 5.
	 */
	short m_argTypes;	
	/**
	 * 64 after initFunc, 32 from setReturnsRef, 96 from setReturnsArray and 79 from
	 * setCanReturnArray; after a call by name, evaluate tests it against 32.
	 */
	byte m_returnType;
	short m_nTypeHint;
	/**
	 * Three groups of eight per-argument bits: bits 0 to 7 need-reference, bits 8 to 15 aggregate,
	 * bits 16 to 23 special. Argument 1 sits at the lowest bit of each group.
	 */
	int m_flags;
	/**
	 * These are set in the static block and returned unchanged by getWriteFlags and
	 * getWriteDeleteFlags.
	 */
	int m_writeFlags;
	int m_writeDeleteFlags;

	/**
	 * Registry entries are not copied through the Mutable protocol: newInstance and copy both
	 * throw. The constructor that takes a function number is the way to derive one entry from
	 * another.
	 */
	@Override
	public final Mutable newInstance(CopyInfo copyinfo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void copy(Const source, CopyInfo copyinfo) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Dispatch for an entry whose code lives in a helper class. checkLoaded loads the helper, and
	 * the call is forwarded only when the helper has put a different instance into m_funcs at this
	 * number. Otherwise checkLoaded has set status 8 on ptgs[phase] and the method returns without
	 * further work.
	 */
	public void evaluate(Evaluator t, Operand ptgs[], int phase) {
	    if (!checkLoaded(ptgs, phase))
	        return;
	    m_funcs[m_eFuncNum].evaluate(t, ptgs, phase);
	}
	
	/**
	 * phase is the stack index of the first operand, which is the name itself for a call by name.
	 * operands counts the name too, so the called function sees operands - 1 arguments.
	 */
	public void evaluate(Evaluator t, Operand ptgs[], int phase, int operands) {
		// A call by a name that holds no function keeps the error of the name, #NAME?.
		if (m_eFuncNum == eAddin && ptgs[phase].isError())
			return;
		// A call by name runs the function that its name left on the stack, on the arguments
		// after the name; the result takes the place of the name.
		if (m_eFuncNum == eAddin && ptgs[phase].func != null) {
			Operand name = ptgs[phase];
			FormulaFunc func = name.func;
			// The nested result is read from t.stack[t.callFirst] before endCall(enclosing) puts
			// back the state that beginCall returned.
			int enclosing = t.beginCall(operands - 1);
			// Runs the count-taking overload on the arguments after the name; for example,
			// operands = 3 (the name plus two arguments) evaluates func with 2.
			func.evaluate(t, operands - 1);
			Operand result = t.stack[t.callFirst];
			t.endCall(enclosing);
			// Moving the result into the name's slot leaves the call's value at phase, where
			// evaluate(Evaluator, int) then points t.top.
			name.copyFrom(result);
			// A function that returns no reference leaves its value in the slot of its first
			// argument (SUMIFS, COUNTIFS), whatever range that argument held; a reference that it
			// made (XLOOKUP) holds no value yet and stays. An error that it leaves there is the
			// result whatever array that argument held.
			if (func.m_returnType != 32 && name.isRange() && !name.isEmpty() || name.isArray() && name.isError())
				name.kind = Operand.VALUE;
			return;
		}
		// For every other case, an entry with no helper index only gets status 8 set on
		// ptgs[phase], and the method returns without forwarding.
		if (!checkLoaded(ptgs, phase))
			 return;
		m_funcs[m_eFuncNum].evaluate(t, ptgs, phase, operands);
	}
	
	/**
	 * Stack-based entry point for a call with a variable argument count. Example: with no open
	 * call frame (callFirst < 0), top at stack index 10 and operands = 3, the operands occupy
	 * indexes 8 to 10 and phase is 8.
	 */
	public void evaluate(Evaluator t, int operands) {
        int phase = t.callFirst >= 0 ? t.callFirst : t.top.stackIndex - (operands - 1);
        // In an array formula, an argument that takes a value and is given several runs the
        // function once for each of them; a call by name keeps whole an argument that the
        // function its name holds takes as an array or needs as a reference (AGGREGATE's, as
        // SUBTOTAL's), or, for a function of the main table (VAR.S is VAR), one that it collects.
        FormulaFunc called = m_eFuncNum == eAddin ? t.stack[phase].func : null;
        // The predicate receives 1-based positions in this call. For a call by name, position 1 is
        // the name, so position i corresponds to argument i - 1 of the called function. getArgType
        // and getAggregate clamp positions past 8 to 8. When elementwise returns false, the call
        // is evaluated once over the arguments as they stand.
        if (!t.elementwise(phase, operands, i -> getArgType(i) == 64 && !getAggregate(i) && (called == null || i == 1
                || called.getArgType(i - 1) != 96 && !called.getNeedsReference(i - 1)
                && (called.m_eFuncNum == eAddin || !called.getAggregate(i - 1))),
                () -> evaluate(t, t.stack, phase, operands)))
            evaluate(t, t.stack, phase, operands);
        // On either path the result sits in the first operand's slot, which becomes the new top.
        t.top = t.stack[phase];
    }

    /**
     * Same as the overload above, for a call whose argument count is the entry's own m_nMinArgs; a
     * call by name gets no special handling here.
     */
    public void evaluate(Evaluator t) {
        int phase = t.callFirst >= 0 ? t.callFirst : t.top.stackIndex - (m_nMinArgs - 1);
        if (!t.elementwise(phase, m_nMinArgs, i -> getArgType(i) == 64 && !getAggregate(i), () -> evaluate(t, t.stack, phase)))
            evaluate(t, t.stack, phase);
        t.top = t.stack[phase];
    }
	
	/**
	 * Constructing an entry registers it. initFunc links it into a name list and, unless it is an
	 * add-in with a real name, stores it in m_funcs at funcNum, replacing any earlier entry with
	 * that number.
	 */
	public FormulaFunc(String name, boolean visible, int funcNum, int minArgs,
			int maxArgs, short typeHint) {
		initFunc(name, visible, funcNum, minArgs, maxArgs, typeHint);		
	}
	
	/**
	 * Builds a second entry for a number that must already be registered, copying name,
	 * visibility, counts, argument kinds, flags, return type, always-calc, FlagD and calc kind.
	 * Because initFunc registers the new object, it takes the old one's place in m_funcs, which is
	 * what checkLoaded tests for, and the name list gains a second node with the same name.
	 * m_helperIndex, m_bFlagA to m_bFlagC, m_cArgMode and the write flags are not copied and keep
	 * their defaults.
	 */
	public FormulaFunc(short funcNum) {
		FormulaFunc copyfrom = m_funcs[ funcNum ];
	    initFunc(  new String(copyfrom.m_name), copyfrom.m_bVisible , funcNum, copyfrom.m_nMinArgs, copyfrom.m_nMaxArgs,copyfrom.m_nTypeHint);
	    m_bAlwaysCalc = copyfrom.m_bAlwaysCalc;
	    m_bFlagD = copyfrom.m_bFlagD;
	    m_bOwnCopy = false;

	    m_byCalcKind = copyfrom.m_byCalcKind;
	    m_argTypes = copyfrom.m_argTypes;
	    m_flags = copyfrom.m_flags;
	    m_returnType = copyfrom.m_returnType;
	}
	
	/**
	 * Visible entry with a range of argument counts.
	 */
	public FormulaFunc(String name, int funcNum, int minArgs, int maxArgs, short typeHint) {
		this(name, true, funcNum, minArgs, maxArgs, typeHint);
	}
	
	/**
	 * Invisible entry with a fixed argument count: minArgs serves as both minimum and maximum.
	 */
	public FormulaFunc(String name, int funcNum, int minArgs, short typeHint) {
		this(name, false, funcNum, minArgs, minArgs, typeHint);
	}
	
	/**
	 * Looks an add-in name up in the registry's parallel arrays: refsB holds name codes and funcsB
	 * holds entries. It compares the codes UnicodeBlocks assigns to characters rather than the
	 * characters themselves, so two names match when each character maps to the same code. Returns
	 * null for an empty name, when no entry shares the first code, or when the entries with that
	 * first code hold no match.
	 */
	public static FormulaFunc findAddin(FuncRegistry fr, String name, EngineContext context) {
	    int length = name.length();
	    UnicodeBlocks blocks = UnicodeBlocks.getInstance(context);
	    if (length <= 0)
	        return null;

	    short code = blocks.codeOf(name.charAt(0));

	    // entries are ordered by their first code; skip to the first candidate
	    for (int i = 0; i < fr.refsB.length; i++) {   
	        // Example: with first codes 3, 5, 5, 7 and a name whose first code is 5, entry 0 is
	        // skipped and the inner loop starts at index 1. It returns null at index 3, where the
	        // first code becomes 7, unless entry 1 or 2 matched.
	        if (code > fr.refsB[i].codes[0])
	            continue;
	        for (; i < fr.refsB.length; i++) {
	            if (code != fr.refsB[i].codes[0])
	                return null;
	            ConstText constText = fr.refsB[i];
	            // codes has one element per name character, so a different length cannot match;
	            // code 0 has already been compared.
	            if (length != constText.codes.length)
	                continue;

	            int j = 1;
	            while (j != length) {
	                if (blocks.codeOf(name.charAt(j)) != constText.codes[j])
	                    break;
	                j++;
	            }
	            // j reaches length only when every character from 1 on matched; a break leaves j
	            // smaller, and the inner loop moves on to the next entry.
	            if (j == length) {
	                FormulaFunc ff = fr.funcsB[i];
	                return ff;
	            }
	        }
	    }
	    return null;
	  }

	/**
	  * Look for the given addin function in the context of the registry and the group,
	  * first in the internal list, then by dynamic loading.
	  * Returns null if the function is not found in the context.
	  */
	  public static FormulaFunc getAddin(
	    FuncRegistry fr, String name, EngineContext context)
	  
	  {
	    // An empty name is neither searched nor loaded.
	    if (name.length() > 0) {
	        /* Find in the fixed list */
	        FormulaFunc ff;
	        // The registry is searched before any class is loaded, so a name found here never
	        // triggers loading.
	        if ((ff = findAddin(fr, name, context)) != null)
	            return ff;

	        /* Try dynamic loading and search again */
	        if ((ff = loadAddin(fr, name, context)) != null)
	            return ff;
	    }
	    return null;
	  }
	  
	/**
	 * The mask 0x0000FF00 covers the aggregate bits of all eight argument positions.
	 */
	public boolean isAnyAggregateArg() {
		return (m_flags & 0x0000FF00) != 0;
	}
	  
	/**
	 * Argument 1 maps to bit 8 and argument 8 to bit 15. Later positions share argument 8's bit,
	 * so SUM's 20th argument reads bit 15.
	 */
	public boolean getAggregate(int argNumber) {
		if (argNumber > 8)
			argNumber = 8;
		return((m_flags >> (argNumber + 7)) & 1) != 0;
	}
	  
	/**
	 * Example: NPV's m_argTypes after setAllRefArgs and resetRefArg(1) is 0x5556. Argument 1 reads
	 * bits 0 to 1 = 2, shifted to 64 (value); argument 2 reads bits 2 to 3 = 1, giving 32
	 * (reference). The shift sign-extends the short, but the mask of 3 keeps only the two bits
	 * wanted.
	 */
	public short getArgType(int argNumber) {
		if (argNumber > 8)
			argNumber = 8;
		return (short) (((m_argTypes >> (2 * (argNumber - 1))) & 3) << 5);
	}
	
	/**
	 * Returns the first value that applies, in this order: always-calc 1, FlagA 16384, FlagB 8192,
	 * FlagC 2, SUBTOTAL 4, HYPERLINK 32768, otherwise 0. INDIRECT, which has both always-calc and
	 * FlagA, therefore yields 1.
	 */
	public int getFormulaFlags() {
	  return m_bAlwaysCalc ? 1 : 
		 m_bFlagA ? 16384 :
		 m_bFlagB ? 8192 :
		 m_bFlagC ? 2 :
		 m_eFuncNum == eSubtotal ? 4 :
		 m_eFuncNum == eHyperlink ? 32768 : 0;
	}	
	
	/**
	 * Looks a number up in m_funcs alone; unlike getFunc, it neither consults m_funcs4XLSB nor
	 * substitutes NOW and TODAY. A pending helper is loaded first and the slot is read again,
	 * because loading may have put a new instance there.
	 */
	public static FormulaFunc getFunc0000(int n) {
		FormulaFunc ftopen = null;
		if (n < m_funcs.length) {
			ftopen = m_funcs[n];
			if (ftopen != null && ftopen.m_helperIndex != 0) {
				ftopen.checkLoaded(null, 0);
				ftopen = m_funcs[n];
			}
		}
		// For SUMIFS, a number past the end of m_funcs or an empty slot yields a new SumIfsFunc on
		// each call.
		if (ftopen == null && n==SUMIFS ){
			return new SumIfsFunc();
		}	
		return ftopen;
	}
	
	/**
	 * Numbers 0x180 to 0x1E4 come from m_funcs4XLSB and may be null. Other numbers come from
	 * m_funcs, with helper loading as in getFunc0000, and a number at or past the length of
	 * m_funcs finds no entry there.
	 */
	public static FormulaFunc getFunc(int n) {
		FormulaFunc ftopen = null;
		if( n>=0x180&&n<=0x1E4 ){//for new func logic
			int idx = n-0x180;
			if( idx>=0&&idx<=(0x1E4 - 0x180) )
				return m_funcs4XLSB[idx];
			else
				return null;
		}
		if (n < m_funcs.length) {
			ftopen = m_funcs[n];
			if (ftopen != null && ftopen.m_helperIndex != 0) {
				ftopen.checkLoaded(null, 0);
				ftopen = m_funcs[n];
			}
			// For NOW and TODAY, an add-in named exactly "Now" or "Today" (compared
			// case-sensitively by findInList) takes the place of the built-in entry. It is marked
			// with calc kind 99 so that getFuncNum still reports eNow or eToday; any exception
			// raised during that search leaves the built-in entry in place.
			if (ftopen != null && n==eNow ){
				FormulaFunc ftopenA;
				try {
					ftopenA = findFunc("Now");
					if(ftopenA!=null) {
						ftopen = ftopenA;
						ftopen.m_byCalcKind = 99;
					}
				} catch (Exception e) {}				
			}	
			if (ftopen != null && n==eToday ){
				FormulaFunc ftopenA;
				try {
					ftopenA = findFunc("Today");
					if(ftopenA!=null) {
						ftopen = ftopenA;
						ftopen.m_byCalcKind = 99;
					}
				} catch (Exception e) {}				
			}		
		}
		
		if (ftopen == null && n==SUMIFS ){
			return new SumIfsFunc();
		}	
		
		return ftopen;
	}
	
	/**
	 * Searches the add-in name list first, then tries to load a class by that name; an empty name
	 * returns null.
	 */
	private static FormulaFunc findFunc(String name) {
		if (name.length() > 0) {
			FormulaFunc ff = findInList(name);
		    if (ff != null) return ff;
		    if ((ff = loadFunc(name)) != null)
		      return ff;		  
		}
		return null;
	}
	
	  /**
	   * Look for the given function in the add-in list.
	   * @return the function, or null if not found
	   */
	private static FormulaFunc findInList(String name)
	{	
		FormulaFunc ff;		    
		// The match is exact and case-sensitive on length and every character, and only the add-in
		// list is walked, not m_lists.head. The loop ends with ff at the match, or null after the
		// last node.
		char ca[] = name.toCharArray();
		int i=1, nLen = ca.length;
		// Holding the m_lists lock keeps the walk consistent with initFunc, which links nodes
		// under the same lock.
		synchronized (m_lists) {      
			FormulaFunc ffSaved = ff = m_lists.addinHead;
			if (ff != null) do {
				char cb[] = ff.m_name;
				// A continue inside a do-while jumps to the loop condition, which advances ff, so
				// a rejected node still moves the walk on.
				if (ff == null || cb.length != nLen || (ca[0] != cb[0]))
					continue;
				i = 1;
				while (i < nLen && ca[i] == cb[i])
					i++;
				if (i == nLen) 
					break;
			} while ((ff = ff.m_next) != null);
			m_lists.addinHead = ffSaved;	
		}
		return ff;
	}
	
	  /**
	   * Load a helper class whose name is "name", or failing this as a prefix
	   * of "name" up to the last '.'.
	   * @param name class name, optionally followed by '.' and a function name
	   * @return the function, or null if not found
	   */
	private static FormulaFunc loadFunc(String name) {
		// Makes two passes: the full name, then the name cut at its last '.'. For "pkg.Funcs.F"
		// the second pass tries class "pkg.Funcs"; a name without a '.' gets no second pass.
		for (int i = 0; i < 2; i++) {
			FormulaFunc ff;
			if (i != 0) {
				int dot = name.lastIndexOf('.');
				if (dot < 0)
					break;
				name = name.substring(0, dot);
			}	
			Class c = null;
			try {
				// Class.forName initializes the class, so a class that registers in its static
				// initializer is already in the list before newInstance; the search after
				// newInstance covers registration done by a constructor. Any Throwable, such as a
				// missing class or a failing constructor, ends that pass without a result.
				c = Class.forName(name);
				/* The class may already have registered itself. */
		        if ((ff = findInList(name)) != null)
		          return ff;
				Object o = c.newInstance();			
				if ((ff = findInList(name)) != null)
					return ff;
			} catch (Throwable t) {		
			}			
		}		
		return null;   
	}

	/**
	 * getFunc marks an add-in that stands in for NOW or TODAY with 99. The name, compared without
	 * regard to case, decides which built-in number is reported; a marked entry with any other
	 * name falls through to m_eFuncNum.
	 */
	public short getFuncNum()
	{			
		if( m_byCalcKind == 99 /*for Now*/){
			String name = new String(m_name);
			if( name.equalsIgnoreCase("NOW"))
				return eNow;
			else if( name.equalsIgnoreCase("TODAY"))
				return eToday;
		}
		return m_eFuncNum;
	}

	/**
	 * The name of the function as formulas show it; null where it has none.
	 */
	public String getName() {
		return m_name != null ? new String(m_name) : null;
	}

	/**
	 * Argument 1 maps to bit 0 and argument 8 to bit 7; later positions share bit 7.
	 */
	public boolean getNeedsReference(int argNumber) {
		if (argNumber > 8)
			argNumber = 8;
		return((m_flags >> (argNumber - 1)) & 1) != 0;
	}
	
	public short getReturnType() {
		return (short) m_returnType;
	}
	
	  /**
	   * Returns true if the given argument is marked special.
	   * Arguments after the eighth share the eighth's flag.
	   */
	public boolean getSpecial(int argNumber)
	{
	    // Bit 16 belongs to argument 1 and bit 23 to argument 8.
	    if (argNumber > 8)
	        argNumber = 8;
	    return ((m_flags >> (argNumber + 15)) & 1) != 0;
	}
	
	public int getWriteFlags() {
		return m_writeFlags;
	}
	
	public int getWriteDeleteFlags() {
		return m_writeDeleteFlags;
	}
	
	  /**
	   * Load addins from "name", or any prefix up to the last '.'
	   */
	public static FormulaFunc loadAddin(FuncRegistry fr, String name, EngineContext context) {
		// Uses the same two-pass class-name scheme as loadFunc, but searches the registry through
		// findAddin. When fr.version lags behind m_registered, entries have been registered since
		// fr was built, so fr is rebuilt before each search, once after Class.forName and again
		// after newInstance. In the second pass the search uses the shortened name.
		for (int i = 0; i < 2; i++) {
			FormulaFunc ff;
			if (i != 0) {
				int dot = name.lastIndexOf('.');
				if (dot < 0)
					break;
				name = name.substring(0, dot);
			}
			try {
				Class c = Class.forName(name);
				if (fr.version < m_registered)
					fr.build(context, false, true);
				if ((ff = findAddin(fr, name, context)) != null)
					return ff;
				Object o = c.newInstance();
				if (fr.version < m_registered)
					fr.build(context, false, true);
				if ((ff = findAddin(fr, name, context)) != null)
					return ff;
			} catch (Throwable t) {
			}
		}
		return null;  
	}

	/**
	 * Argument numbers for the setters and resetters must be 1 to 8. Unlike the getters, they do
	 * not clamp, so a 9 here would reach bit 16, which is argument 1's special bit.
	 */
	public void resetAggregate(int argNumber) {
		m_flags &= ~(1 << (argNumber + 7));
	}
	
	/**
	 * Clears all eight aggregate bits and leaves the need-reference and special groups untouched.
	 */
	public void resetAllAggregate() {
		m_flags &= ~0x0000FF00;
	}
		  
	public void resetAllNeedsReference() {
		m_flags &= ~0x000000FF;
	}
	    
	public void resetAllSpecial() {
		m_flags &= ~0x00FF0000;
	}

	public void resetNeedsReference(int argNumber) {
		m_flags &= ~(1 << (argNumber - 1));
	}
	
	/**
	 * Marks an argument as a value (64), the kind every argument has after initFunc. IF, CHOOSE,
	 * CALL, NPV and SUBTOTAL use it after setAllRefArgs to exempt their first argument.
	 */
	public final void resetRefArg(int argNumber) {
		setArgType(argNumber, (short) 64);
	}
	
	public void resetSpecial(int argNumber) {
		m_flags &= ~(1 << (argNumber + 15));
	}
	
	public void setAggregate(int argNumber) {
		m_flags |= 1 << (argNumber + 7);
	}
	
	public void setAllAggregate() {
		m_flags |= 0x0000FF00;
	}
	
	/**
	 * 0x5555 is binary 01 in every pair, making all eight positions references (32).
	 */
	public void setAllRefArgs() {
		m_argTypes = (short) 0x5555;
	}
	
	/**
	 * 0xffff is binary 11 in every pair, making all eight positions arrays (96).
	 */
	public void setAllArrayArgs() {
		m_argTypes = (short) 0xffff;
	}
	  
	/**
	 * 0xAAAA is binary 10 in every pair, making all eight positions values (64); initFunc starts
	 * every entry in this state.
	 */
	public void setAllValueArgs() {
		m_argTypes = (short) 0xAAAA;
	}
	
	public void setAllNeedsReference() {
		m_flags |= 0x000000FF;
	}
	
	public void setAllSpecial() {
		m_flags |= 0x00FF0000;
	}
	
	/**
	 * kind is expected to be 32, 64 or 96, stored as codes 1 to 3. Example: setArgType(3, 96)
	 * shifts by 4, clears bits 4 to 5, then sets both. Position 9 would shift by 16, past the 16
	 * bits the short keeps, so it changes nothing.
	 */
	public void setArgType(int argnum, short kind) {
		int shift = 2 * (argnum - 1);
		m_argTypes = (short)((m_argTypes & ~(3 << shift)) | ((kind >> 5) << shift));
	}
	
	/**
	 * Returns this so calls can be chained.
	 */
	public final FormulaFunc setArrayArg(int argNumber) {
		setArgType(argNumber, (short) 96);
		return this;
	}
		  
	/**
	 * Used for COLUMN, ROW, INDEX and TRANSPOSE in the static block.
	 */
	public void setCanReturnArray() {
		m_returnType = 79;
	}

	public void setNeedsReference(int argNumber) {
		m_flags |= 1 << (argNumber - 1);
	}
	
	/**
	 * Returns this for chaining, as the static block does for N and T.
	 */
	public final FormulaFunc setRefArg(int argNumber) {		
		setArgType(argNumber, (short) 32);
		return this;
	}
	
	/**
	 * Used for LINEST, TREND, LOGEST, GROWTH, FREQUENCY, MINVERSE and MMULT in the static block.
	 */
	public void setReturnsArray() {
		m_returnType = (byte) 96;
	}
	
	/**
	 * Used for CHOOSE, IF, INDIRECT and OFFSET in the static block.
	 */
	public void setReturnsRef() {
		m_returnType = (byte) 32;
	}
	
	/**
	 * Only the low 8 bits survive the byte cast; 200, for example, is stored as -56.
	 */
	public void setReturnType(short returnType) {
		m_returnType = (byte)returnType;
	}
	
	public void setSpecial(int argNumber) {
		m_flags |= 1 << (argNumber + 15);
	}
	
	/**
	 * The short is widened with its sign, so only values up to 32767 arrive positive; the static
	 * block assigns the int field directly instead.
	 */
	public void setWriteFlags(short flags) {
		m_writeFlags = flags;
	}
	
	
	
	public void setWriteDeleteFlags(short flags) {
		m_writeDeleteFlags = flags;
	}
	 
	/**
	 * Writes a call as text into the unparser's buffers, one buffer per operand. pos arrives as
	 * the buffer of the last operand, and stepping back argCount - 1 reaches the first. Example:
	 * argCount 3 at pos 7 uses buffers 5, 6 and 7, builds the call in buffer 5 and returns 5. With
	 * argCount 0, pos moves up by one, and that buffer receives the name, '(' and ')'.
	 */
	public int unparse(EvalStack unparser, int argCount, int pos) {
		TextBuffer buffers[] = unparser.buffers;
		TextBuffer sb;
	  
		pos -= argCount - 1;
		sb = buffers[pos];
	  
		boolean hasText = false;
		int objFuncRename = unparser.book == null ? 0 : unparser.book.funcRename;
		if (m_eFuncNum == eAddin) {
			// For a call by name, the text already in the first buffer stays ahead of whatever is
			// added. Except in the numbered branch below, hasText stays false, so the argument in
			// buffer pos + 1 follows '(' without a separator.
			if (m_byCalcKind == 99 /*for Now*/){
				String name = new String(this.m_name);
				if( name.equalsIgnoreCase("NOW"))
					sb.appendText("NOW(");
				else if( name.equalsIgnoreCase("TODAY"))
					sb.appendText("TODAY(");
			}
			else if( m_eFuncNum4XLSB>=0x180&&m_eFuncNum4XLSB<=0x1E4 ){
				buffers[pos].insertChar('(', 0);
				buffers[pos].insert(new String(this.m_name).toUpperCase(java.util.Locale.ROOT), 0);				
				hasText = true;
			}
			else {
			  sb.append('(');
			}
		} else {
			// A built-in entry's first buffer holds its first argument. Inserting '(' and then the
			// name at position 0 yields, for ROUND, "ROUND(" followed by that argument's text.
			buffers[pos].insertChar('(', 0);
			// When the book asks for renaming and FuncRegistry supplies a prefix for this name,
			// the prefix is inserted last so that it ends up before the name; without a prefix the
			// text is the same as when no renaming is asked for.
			if( objFuncRename == 1 ) {
				String name = new String(this.m_name);
				String prefix = FuncRegistry.prefixFor( unparser.book ,name);
				if (prefix != null) {
					buffers[pos].insertChars(this.m_name, 0, 0, this.m_name.length);
					buffers[pos].insert(prefix, 0);
				} else {
					buffers[pos].insertChars(this.m_name, 0, 0, this.m_name.length);
				}
			} else {
				buffers[pos].insertChars(this.m_name, 0, 0, this.m_name.length);
			}
			hasText = true;
		}
	  
		// Appends each later argument buffer in order, with the separator in front once any text
		// is present. With separator ',', "ROUND(A1" then ",2" then ')' gives "ROUND(A1,2)".
		for (int j = 1; j < argCount; j++) {
			if (hasText)
				buffers[pos].append(unparser.separator);
			hasText = true;
			buffers[pos].appendBuffer(buffers[pos + j]);			
		}
	  
		buffers[pos].append(')');
		return pos;
	 
	}

	/**
	 * Skips initFunc, so the object is in neither list nor m_funcs; m_argTypes and m_returnType
	 * are 0, and m_name is null, the case for which getName returns null.
	 */
	FormulaFunc() {
	}
	
	/**
	 * Fills in the descriptor and registers it under the m_lists lock. An entry numbered eAddin
	 * with a real name goes to the add-in list only. Every other entry, the "*" placeholder
	 * included, goes to the built-in list and to m_funcs at its number. m_registered counts each
	 * call so that loadAddin can tell when registrations have happened.
	 */
	private void initFunc(
			    String name, boolean visible, int funcNum,
			    int minArgs, int maxArgs, short typeHint)
	{
			m_name = name.toCharArray();
			m_bVisible = visible;
			m_returnType = 64;
			m_eFuncNum = (short) funcNum;
			m_nMinArgs = minArgs;
			m_nMaxArgs = maxArgs;
			m_nTypeHint = typeHint;
			setAllValueArgs();
			FormulaFunc ffPrev = null;
			boolean addin = funcNum == eAddin && !name.equals("*");
			synchronized(m_lists) {
				// Store functions in order of the first letter of the name
				FormulaFunc ff = addin ? m_lists.addinHead : m_lists.head;
				FormulaFunc ffSaved = ff;

				// A function with no name is registered by number only
				if (m_name.length != 0) {
					// Steps past nodes whose first character sorts lower, so the new entry goes
					// before the first node with an equal or higher first character; the lists are
					// ordered by first character only. Example: inserting B into A, C, D stops at
					// C and links A, B, C.
					for (; ff!=null && m_name[0] > ff.m_name[0]; ff = ff.m_next) {
						ffPrev = ff;
					}
					// No step taken means the new entry becomes the head, which also covers an
					// empty list.
					if (ff == ffSaved) {
						// New top of list
						ffSaved = this;
						m_next = ff;
					} else {
						m_next = ff;
						ffPrev.m_next = this;
					}
				}
				if (addin) {
					// Update names list
					m_lists.addinHead = ffSaved;
				} else {
					// Update names list
					m_lists.head = ffSaved;
					// Retrieve functions by number
					if( funcNum >= m_funcs.length ){						
						// Example: registering number 500 while m_funcs has length 368 copies the
						// old slots into an array of 501. The m_lists lock is what serializes this
						// replacement.
						FormulaFunc[] newfs = new FormulaFunc[funcNum+1];
						System.arraycopy(m_funcs, 0, newfs, 0, m_funcs.length);
						m_funcs = newfs;
					}
					m_funcs[funcNum] = this;
				}
				// Count of registered functions
				m_registered++;
			}						
	}
	
	/**
	 * id must be at least 0x180, since the index is id - 0x180; a number past the end grows the
	 * array to index + 1. The entry goes into m_funcs4XLSB only, separately from what initFunc
	 * registered under m_eFuncNum.
	 */
	protected void initNewFuncNum(int id) {	
		m_eFuncNum4XLSB = (short)id;
		int idx = m_eFuncNum4XLSB-0x180;
		if( idx>=m_funcs4XLSB.length ){						
			FormulaFunc[] newfs = new FormulaFunc[idx+1];
			System.arraycopy(m_funcs4XLSB, 0, newfs, 0, m_funcs4XLSB.length);
			m_funcs4XLSB = newfs;
		}
		m_funcs4XLSB[idx] = this;
	}
	/**
	  * If this function lives in a helper class, load that class once; the
	  * helper registers its own instance in place of this one.
	  * Otherwise, or if loading did not replace this entry, the helper index
	  * is cleared and, if the args array was provided, the first argument is
	  * given value type 8.
	  * @param ptgs arguments, or null
	  * @param i the index of the first argument
	  * @return true if the helper class replaced this function
	  */
	boolean checkLoaded(Operand ptgs[], int i) {
	    // Only entries with a nonzero index, which points into m_helperClassNames, attempt a load.
	    if (m_helperIndex != 0) {
	        String className = m_helperClassNames[m_helperIndex];

	        // If function is in a helper class, load it here
	        try {
	            Class calc = Class.forName(className);
	            Object o = calc.newInstance(); // calls the static initializer	           
	            // Success is detected solely by another object now occupying this number in
	            // m_funcs, as the copying constructor leaves it. A Throwable, or a helper that
	            // registered nothing new here, falls through to the reset below.
	            if (m_funcs[m_eFuncNum] != this)
	                return true;
	        } catch (Throwable t) {
	        }
	    }

	    // Don't try to load the helper class again
	    m_helperIndex = 0;

	    // The status is set only when the caller passed operands; getFunc and getFunc0000 pass
	    // null because they want the loading alone.
	    if (ptgs != null)
	        ptgs[i].setStatus( (short) 8);
	    return false;
	}
	
	  /**
	   * Shell sort by number; fDescending inverts the comparison.
	   */
	  static void shellSort(CellValue values[], int count, boolean fDescending)
	  {
	    // Gaps halve from count, so for count 10 they are 5, 2 and 1, and the last pass is a plain
	    // insertion sort. The test (previous > current) ^ fDescending moves larger values right
	    // when ascending and moves values while previous <= current when descending. Example,
	    // ascending [3, 1, 2]: the gap-1 pass gives [1, 3, 2], then [1, 2, 3].
	    if (count > 1) {
	        for (int gap = count; gap > 1;) {
	            gap /= 2;
	            for (int i = gap; i < count; ++i) {
	                CellValue tmp = values[i];
	                int j = i;
	                while (values[j - gap].number > tmp.number ^ fDescending) {
	                    values[j] = values[j - gap];
	                    j -= gap;
	                    // j < gap means no element lies gap positions before j; breaking here
	                    // keeps j - gap from going negative.
	                    if (j < gap)
	                        break;
	                }
	                values[j] = tmp;
	            }
	        }
	    }
	  }
	  
	  /**
	   * Central lists of all functions.
	   */
	  static class FuncLists {
	    /** Built-in functions */
	    FormulaFunc head;

	    /** Add-in functions */
	    FormulaFunc addinHead;
	  }
	  
	  /** Central list of all functions; ordered by first letter of the name */
	  static FuncLists m_lists = new FuncLists();
	  
	  /**
	   * Counts every initFunc call, and loadAddin compares it with FuncRegistry.version. Static
	   * initializers run in textual order, so the registering static block must stay below this
	   * declaration; otherwise this = 0 would reset the count after registration. m_lists must
	   * likewise be initialized before that block, because initFunc locks on it.
	   */
	  static int m_registered = 0;

	  /**
	   * Names of Java classes which contain functions to be loaded on demand by
	   * FormulaFunc.checkLoaded(), indexed by m_helperIndex.
	   */
	  static String m_helperClassNames[] =
	  {
	    null,

	    "com.selnotia.calc.DBFuncs",

	    "com.selnotia.calc.StatisticFuncs",

	    "com.selnotia.calc.DistributionFuncs",

	    "com.selnotia.calc.MiscFuncs",
	  };
		  
	  /**
	   * Registers the built-in entries when the class is initialized. Entries given a helper index
	   * only describe their function until checkLoaded loads the named helper to replace them. The
	   * argument kinds and aggregate bits set here decide which arguments evaluate lets the
	   * evaluator split element by element.
	   */
	  static
	  {
		FormulaFunc func;

		// Zero-argument entries. NOW, RAND and TODAY set always-calc and FlagD, so getFormulaFlags
		// reports 1 for them.
		new FormulaFunc("FALSE", eFalse, 0, (short) -1);
		new FormulaFunc("NA", eNA, 0, (short) -1);
		func = new FormulaFunc("NOW", eNow, 0, (short) 22);
		func.m_bAlwaysCalc = true;
		func.m_bFlagD = true;
		new FormulaFunc("PI", ePi, 0, (short) -1);
		func = new FormulaFunc("RAND", eRand, 0, (short) -1);
		func.m_bAlwaysCalc = true;
		func.m_bFlagD = true;
		func = new FormulaFunc("TODAY", eToday, 0, (short) 14);
		func.m_bAlwaysCalc = true;
		func.m_bFlagD = true;
		new FormulaFunc("TRUE", eTrue, 0, (short) -1);
		// Fixed one-argument entries keep initFunc's defaults: a value argument, no flags and
		// return type 64.
		new FormulaFunc("ABS", eAbs, 1, (short) -1);
		new FormulaFunc("ACOS", eACos, 1, (short) -1);
		new FormulaFunc("ACOSH", eACosH, 1, (short) -1);
		new FormulaFunc("ASIN", eASin, 1, (short) -1);
		new FormulaFunc("ASINH", eASinH, 1, (short) -1);
		new FormulaFunc("ATAN", eATan, 1, (short) -1);
		new FormulaFunc("ATANH", eATanH, 1, (short) -1);
		new FormulaFunc("CHAR", eChar, 1, (short) -1);
		new FormulaFunc("CLEAN", eClean, 1, (short) -1);
		new FormulaFunc("CODE", eCode, 1, (short) -1);
		new FormulaFunc("COS", eCos, 1, (short) -1);
		new FormulaFunc("COSH", eCosH, 1, (short) -1);
		new FormulaFunc("DATEVALUE", eDateValue, 1, (short) -1);
		new FormulaFunc("DAY", eDay, 1, (short) -1);
		new FormulaFunc("EVEN", eEven, 1, (short) -1);
		new FormulaFunc("EXP", eExp, 1, (short) -1);
		new FormulaFunc("FACT", eFact, 1, (short) -1);
		new FormulaFunc("HOUR", eHour, 1, (short) -1);
		new FormulaFunc("INT", eInt, 1, (short) -1);
		new FormulaFunc("ISBLANK", eIsBlank, 1, (short) -1);
		new FormulaFunc("ISERR", eIsErr, 1, (short) -1);
		new FormulaFunc("ISERROR", eIsError, 1, (short) -1);
		new FormulaFunc("ISLOGICAL", eIsLogical, 1, (short) -1);
		new FormulaFunc("ISNONTEXT", eIsNonText, 1, (short) -1);
		new FormulaFunc("ISNUMBER", eIsNumber, 1, (short) -1);
		new FormulaFunc("ISTEXT", eIsText, 1, (short) -1);
		new FormulaFunc("LEN", eLen, 1, (short) -1);
		new FormulaFunc("LN", eLn, 1, (short) -1);
		new FormulaFunc("LOG10", eLog10, 1, (short) -1);
		new FormulaFunc("LOWER", eLower, 1, (short) -1);
		new FormulaFunc("MINUTE", eMinute, 1, (short) -1);
		new FormulaFunc("MONTH", eMonth, 1, (short) -1);
		new FormulaFunc("NOT", eNot, 1, (short) -1);
		new FormulaFunc("ODD", eOdd, 1, (short) -1);
		new FormulaFunc("PROPER", eProper, 1, (short) -1);
		new FormulaFunc("SECOND", eSecond, 1, (short) -1);
		new FormulaFunc("SIGN", eSign, 1, (short) -1);
		new FormulaFunc("SIN", eSin, 1, (short) -1);
		new FormulaFunc("SINH", eSinH, 1, (short) -1);
		new FormulaFunc("SQRT", eSqrt, 1, (short) -1);
		new FormulaFunc("TAN", eTan, 1, (short) -1);
		new FormulaFunc("TANH", eTanH, 1, (short) -1);
		new FormulaFunc("TIMEVALUE", eTimeValue, 1, (short) -1);
		new FormulaFunc("TRIM", eTrim, 1, (short) -1);
		// TYPE's argument stays a value but is flagged aggregate and special, so evaluate's
		// predicate does not split it even in an array formula.
		func = new FormulaFunc("TYPE", eType, 1, (short) -1);
		func.resetRefArg(1);
		func.setAggregate(1);
		func.setSpecial(1);
		new FormulaFunc("UPPER", eUpper, 1, (short) -1);
		new FormulaFunc("VALUE", eValue, 1, (short) -1);
		new FormulaFunc("WEEKDAY", eWeekday, 1, 2, (short) -1);
		new FormulaFunc("YEAR", eYear, 1, (short) -1);
		new FormulaFunc("ATAN2", eAtan2, 2, (short) -1);
		new FormulaFunc("CEILING", eCeiling, 2, (short) -1);
		// COUNTIF takes its range (argument 1) as an aggregated reference; the criterion stays a
		// value that can be split.
		func = new FormulaFunc("COUNTIF", eCountIf, 2, (short) -1);
		func.setRefArg(1);
		func.setAggregate(1);
		new FormulaFunc("EXACT", eExact, 2, (short) -1);
		new FormulaFunc("FLOOR", eFloor, 2, (short) -1);
		new FormulaFunc("MOD", eMod, 2, (short) -1);
		new FormulaFunc("REPT", eRept, 2, (short) -1);
		new FormulaFunc("ROUND", eRound, 2, (short) -1);
		new FormulaFunc("ROUNDDOWN", eRoundDown, 2, (short) -1);
		new FormulaFunc("ROUNDUP", eRoundUp, 2, (short) -1);
		new FormulaFunc("TEXT", eText, 2, (short) -1);
		new FormulaFunc("DATE", eDate, 3, (short) 14);
		new FormulaFunc("MID", eMid, 3, (short) -1);
		func = new FormulaFunc("MIRR", eMIRR, 3, (short) 9);
		func.setRefArg(1);
		func.setAggregate(1);
		new FormulaFunc("SLN", eSLN, 3, (short) 7);
		new FormulaFunc("TIME", eTime, 3, (short) 18);
		new FormulaFunc("REPLACE", eReplace, 4, (short) -1);
		new FormulaFunc("SYD", eSYD, 4, (short) 7);
		// COLUMNS, ISREF and ROWS take an aggregated reference. COLUMNS and ROWS also set FlagC,
		// which getFormulaFlags reports as 2.
		func = new FormulaFunc("COLUMNS", eColumns, 1, (short) -1);
		func.m_bFlagC = true;
		func.m_cArgMode = 3;
		func.setRefArg(1);
		func.setAggregate(1);
		new FormulaFunc("ERROR.TYPE", eErrorType, 1, (short) -1);
		new FormulaFunc("ISNA", eIsNA, 1, (short) -1);
		func = new FormulaFunc("ISREF", eIsRef, 1, (short) -1);
		func.setRefArg(1);
		func.setAggregate(1);
		// N and T take a reference argument without the aggregate bit; since evaluate's predicate
		// requires type 64, that argument is not split either.
		new FormulaFunc("N", eN, 1, (short) -1).setRefArg(1);
		func = new FormulaFunc("ROWS", eRows, 1, (short) -1);
		func.m_bFlagC = true;
		func.setRefArg(1);
		func.setAggregate(1);
		new FormulaFunc("T", eT, 1, (short) -1).setRefArg(1);
		// Variable-count aggregates accept up to 255 arguments, and positions 9 onward read the
		// type and aggregate bits of position 8.
		func = new FormulaFunc("SUM", eSum, 1, 255, (short) -1);
		func.setAllRefArgs();
		func.setAllAggregate();
		// CALL, like NPV below, keeps argument 1 as a non-aggregated value and every later
		// argument as an aggregated reference.
		func = new FormulaFunc("CALL", eCall, 1, 30, (short) -1);
		func.setAllRefArgs();
		func.resetRefArg(1);
		func.setAllAggregate();
		func.resetAggregate(1);
		func.m_writeFlags = 4096;
		// Functions with optional trailing arguments use the visible constructor with both counts.
		new FormulaFunc("DB", eDB, 4, 5, (short) 7);
		new FormulaFunc("DDB", eDDB, 4, 5, (short) 7);
		new FormulaFunc("DOLLAR", eDollar, 1, 2, (short) -1);
		new FormulaFunc("USDOLLAR", eUSDollar, 1, 2, (short) -1);
		new FormulaFunc("DAYS360", eDays360, 2, 3, (short) -1);
		new FormulaFunc("FIND", eFind, 2, 3, (short) -1);
		new FormulaFunc("FIXED", eFixed, 1, 3, (short) -1);
		new FormulaFunc("FV", eFV, 3, 5, (short) 7);
		new FormulaFunc("IPMT", eIPmt, 4, 6, (short) 7);
		new FormulaFunc("LEFT", eLeft, 1, 2, (short) -1);
		new FormulaFunc("LOG", eLog, 1, 2, (short) -1);
		new FormulaFunc("NPER", eNPer, 3, 5, (short) -1);
		new FormulaFunc("PMT", ePmt, 3, 5, (short) 7);
		new FormulaFunc("PPMT", ePPmt, 4, 6, (short) 7);
		new FormulaFunc("PV", ePV, 3, 5, (short) 7);
		new FormulaFunc("RATE", eRate, 3, 6, (short) 9);
		new FormulaFunc("RIGHT", eRight, 1, 2, (short) -1);
		new FormulaFunc("SEARCH", eSearch, 2, 3, (short) -1);
		new FormulaFunc("SUBSTITUTE", eSubstitute, 3, 4, (short) -1);
		// The range and sum range (arguments 1 and 3) are aggregated references; the criterion
		// (argument 2) is a value that can be split.
		func = new FormulaFunc("SUMIF", eSumIf, 2, 3, (short) -1);
		func.setRefArg(1);
		func.setAggregate(1);
		func.setRefArg(3);
		func.setAggregate(3);
		new FormulaFunc("TRUNC", eTrunc, 1, 2, (short) -1);
		new FormulaFunc("VDB", eVDB, 5, 7, (short) 7);
		// Arguments 2 and 3 are aggregated references, and FlagB makes getFormulaFlags return
		// 8192; VLOOKUP, INDEX and LOOKUP share this flag.
		func = new FormulaFunc("HLOOKUP", eHLookup, 3, 4, (short) -1);
		func.m_bFlagB = true;
		func.setRefArg(2);
		func.setAggregate(2);
		func.setRefArg(3);
		func.setAggregate(3);
		func = new FormulaFunc("VLOOKUP", eVLookup, 3, 4, (short) -1);
		func.m_bFlagB = true;
		func.setRefArg(2);
		func.setAggregate(2);
		func.setRefArg(3);
		func.setAggregate(3);
		new FormulaFunc("ADDRESS", eAddress, 2, 5, (short) -1);
		new FormulaFunc("CONCATENATE", eConcatenate, 1, 255, (short) -1);
		// For CHOOSE and IF, every argument but the first is an aggregated reference. The first is
		// a value flagged special, and with setAllAggregate still applying to it, it is not split
		// either. The result type is reference (32), so a call by name keeps the reference.
		func = new FormulaFunc("CHOOSE", eChoose, 2, 255, (short) -1);
		func.m_bFlagA = true;
		func.setAllRefArgs();
		func.resetRefArg(1);
		func.setAllAggregate();
		func.setSpecial(1);
		func.setReturnsRef();
		// COLUMN and ROW take an optional reference and may return an array (79).
		func = new FormulaFunc("COLUMN", eColumn, 0, 1, (short) -1);
		func.m_bFlagC = true;
		func.m_cArgMode = 3;
		func.setRefArg(1);
		func.setCanReturnArray();
		func = new FormulaFunc("IF", eIf, 2, 3, (short) -1);
		func.m_bFlagA = true;
		func.setAllRefArgs();
		func.resetRefArg(1);
		func.setAllAggregate();
		func.setSpecial(1);
		func.setReturnsRef();
		func = new FormulaFunc("INDEX", eIndex, 2, 4, (short) -1);
		func.m_bFlagB = true;
		func.setRefArg(1);
		func.setAggregate(1);
		func.setCanReturnArray();
		// INDIRECT is always recalculated and keeps value arguments; its result is a reference.
		func = new FormulaFunc("INDIRECT", eIndirect, 1, 2, (short) -1);
		func.m_bAlwaysCalc = true;
		func.m_bFlagA = true;
		func.m_cArgMode = 2;
		func.setReturnsRef();
		func = new FormulaFunc("LOOKUP", eLookup, 2, 3, (short) -1);
		func.m_bFlagB = true;
		func.setRefArg(2);
		func.setAggregate(2);
		func.setRefArg(3);
		func.setAggregate(3);
		// Only argument 2 is aggregated; argument 3 is a reference without the aggregate bit.
		func = new FormulaFunc("MATCH", eMatch, 2, 3, (short) -1);
		func.setRefArg(2);
		func.setAggregate(2);
		func.setRefArg(3);
		// OFFSET's first argument must arrive as a reference (need-reference bit 0), and the
		// result is a reference.
		func = new FormulaFunc("OFFSET", eOffset, 3, 5, (short) -1);
		func.m_bFlagA = true;
		func.m_cArgMode = 2;
		func.setRefArg(1);
		func.setNeedsReference(1);
		func.m_bFlagD = true;
		func.setReturnsRef();
		func = new FormulaFunc("ROW", eRow, 0, 1, (short) -1);
		func.m_bFlagC = true;
		func.m_cArgMode = 1;
		func.setRefArg(1);
		func.setCanReturnArray();
		func = new FormulaFunc("AND", eAnd, 1, 255, (short) -1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func = new FormulaFunc("OR", eOr, 1, 255, (short) -1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func = new FormulaFunc("COUNT", eCount, 1, 255, (short) -1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func = new FormulaFunc("COUNTA", eCountA, 1, 255, (short) -1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func = new FormulaFunc("AVERAGE", eAverage, 1, 255, (short) -1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func = new FormulaFunc("IRR", eIRR, 1, 2, (short) 9);
		func.setRefArg(1);
		func.setAggregate(1);
		func = new FormulaFunc("MAX", eMax, 1, 255, (short) -1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func = new FormulaFunc("MIN", eMin, 1, 255, (short) -1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func = new FormulaFunc("NPV", eNPV, 1, 30, (short) 7);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.resetRefArg(1);
		func.resetAggregate(1);
		func = new FormulaFunc("PRODUCT", eProduct, 1, 30, (short) -1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func = new FormulaFunc("STDEV", eStDev, 1, 30, (short) -1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func = new FormulaFunc("STDEVP", eStDevP, 1, 30, (short) -1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func = new FormulaFunc("VAR", eVar, 1, 30, (short) -1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func = new FormulaFunc("VARP", eVarP, 1, 30, (short) -1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func = new FormulaFunc("SUMSQ", eSumSq, 1, 30, (short) -1);
		func.setAllRefArgs();
		func.setAllAggregate();

		// database functions, loaded on demand from helper class 1
		func = new FormulaFunc("DAVERAGE", eDAverage, 3, (short) -1);
		func.m_helperIndex = 1;
		func.setAllRefArgs();
		func.setNeedsReference(1);
		func.m_bFlagD = true;
		func.setNeedsReference(3);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("DCOUNT", eDCount, 3, (short) -1);
		func.m_helperIndex = 1;
		func.setAllRefArgs();
		func.setNeedsReference(1);
		func.m_bFlagD = true;
		func.setNeedsReference(3);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("DCOUNTA", eDCountA, 3, (short) -1);
		func.m_helperIndex = 1;
		func.setAllRefArgs();
		func.setNeedsReference(1);
		func.m_bFlagD = true;
		func.setNeedsReference(3);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("DGET", eDGet, 3, (short) -1);
		func.m_helperIndex = 1;
		func.setAllRefArgs();
		func.setNeedsReference(1);
		func.m_bFlagD = true;
		func.setNeedsReference(3);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("DMAX", eDMax, 3, (short) -1);
		func.m_helperIndex = 1;
		func.setAllRefArgs();
		func.setNeedsReference(1);
		func.m_bFlagD = true;
		func.setNeedsReference(3);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("DMIN", eDMin, 3, (short) -1);
		func.m_helperIndex = 1;
		func.setAllRefArgs();
		func.setNeedsReference(1);
		func.m_bFlagD = true;
		func.setNeedsReference(3);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("DPRODUCT", eDProduct, 3, (short) -1);
		func.m_helperIndex = 1;
		func.setAllRefArgs();
		func.setNeedsReference(1);
		func.m_bFlagD = true;
		func.setNeedsReference(3);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("DSTDEV", eDStDev, 3, (short) -1);
		func.m_helperIndex = 1;
		func.setAllRefArgs();
		func.setNeedsReference(1);
		func.m_bFlagD = true;
		func.setNeedsReference(3);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("DSTDEVP", eDStDevP, 3, (short) -1);
		func.m_helperIndex = 1;
		func.setAllRefArgs();
		func.setNeedsReference(1);
		func.m_bFlagD = true;
		func.setNeedsReference(3);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("DSUM", eDSum, 3, (short) -1);
		func.m_helperIndex = 1;
		func.setAllRefArgs();
		func.setNeedsReference(1);
		func.m_bFlagD = true;
		func.setNeedsReference(3);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("DVAR", eDVar, 3, (short) -1);
		func.m_helperIndex = 1;
		func.setAllRefArgs();
		func.setNeedsReference(1);
		func.m_bFlagD = true;
		func.setNeedsReference(3);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("DVARP", eDVarP, 3, (short) -1);
		func.m_helperIndex = 1;
		func.setAllRefArgs();
		func.setNeedsReference(1);
		func.m_bFlagD = true;
		func.setNeedsReference(3);
		func.m_writeFlags = 4128;

		// statistical functions, loaded on demand from helper class 2
		func = new FormulaFunc("LINEST", eLinEst, 1, 4, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAggregate(1);
		func.setAggregate(2);
		func.setReturnsArray();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("TREND", eTrend, 1, 4, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAggregate(1);
		func.setAggregate(2);
		func.setAggregate(3);
		func.setReturnsArray();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("LOGEST", eLogEst, 1, 4, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAggregate(1);
		func.setAggregate(2);
		func.setReturnsArray();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("GROWTH", eGrowth, 1, 4, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAggregate(1);
		func.setAggregate(2);
		func.setAggregate(3);
		func.setReturnsArray();
		func.m_writeFlags = 4128;
		// Two-array statistics take every argument as an aggregated array (96). FORECAST keeps its
		// first argument a plain value, so that one can be split.
		func = new FormulaFunc("INTERCEPT", eIntercept, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("SLOPE", eSlope, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("FORECAST", eForecast, 3, (short) -1);
		func.m_helperIndex = 2;
		func.setArrayArg(2);
		func.setArrayArg(3);
		func.setAggregate(2);
		func.setAggregate(3);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("STEYX", eSteYX, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("CORREL", eCorrel, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("COVAR", eCovar, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("PEARSON", ePearson, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("RSQ", eRsq, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		// RANK aggregates its second argument; LARGE through QUARTILE aggregate their first.
		func = new FormulaFunc("RANK", eRank, 2, 3, (short) -1);
		func.m_helperIndex = 2;
		func.setRefArg(2);
		func.setAggregate(2);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("LARGE", eLarge, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setRefArg(1);
		func.setAggregate(1);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("SMALL", eSmall, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setRefArg(1);
		func.setAggregate(1);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("TRIMMEAN", eTrimMean, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setRefArg(1);
		func.setAggregate(1);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("PERCENTILE", ePercentile, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setRefArg(1);
		func.setAggregate(1);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("PERCENTRANK", ePercentRank, 2, 3, (short) -1);
		func.m_helperIndex = 2;
		func.setRefArg(1);
		func.setAggregate(1);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("QUARTILE", eQuartile, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setRefArg(1);
		func.setAggregate(1);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("PROB", eProb, 3, 4, (short) -1);
		func.m_helperIndex = 2;
		func.setArrayArg(1);
		func.setArrayArg(2);
		func.setAggregate(1);
		func.setAggregate(2);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("FREQUENCY", eFrequency, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.setReturnsArray();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("MODE", eMode, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("GEOMEAN", eGeoMean, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("HARMEAN", eHarMean, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("KURT", eKurt, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("SKEW", eSkew, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("MEDIAN", eMedian, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		// The A variants use write flags 4144 and write-delete flags 16, where the other
		// statistics use 4128 and leave write-delete flags at 0.
		func = new FormulaFunc("MAXA", eMaxA, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4144;
		func.m_writeDeleteFlags = 16;
		func = new FormulaFunc("MINA", eMinA, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4144;
		func.m_writeDeleteFlags = 16;
		func = new FormulaFunc("AVEDEV", eAveDev, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("DEVSQ", eDevSq, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("AVERAGEA", eAverageA, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4144;
		func.m_writeDeleteFlags = 16;
		func = new FormulaFunc("STDEVPA", eStDevPA, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4144;
		func.m_writeDeleteFlags = 16;
		func = new FormulaFunc("STDEVA", eStDevA, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4144;
		func.m_writeDeleteFlags = 16;
		func = new FormulaFunc("VARPA", eVarPA, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4144;
		func.m_writeDeleteFlags = 16;
		func = new FormulaFunc("VARA", eVarA, 1, 30, (short) -1);
		func.m_helperIndex = 2;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4144;
		func.m_writeDeleteFlags = 16;
		// TRANSPOSE's value argument is aggregate and special, so it is passed whole, and the
		// result may be an array.
		func = new FormulaFunc("TRANSPOSE", eTranspose, 1, (short) -1);
		func.m_helperIndex = 2;
		func.resetRefArg(1);
		func.setAggregate(1);
		func.setSpecial(1);
		func.setCanReturnArray();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("MDETERM", eMDeterm, 1, (short) -1);
		func.m_helperIndex = 2;
		func.setArrayArg(1);
		func.setAggregate(1);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("MINVERSE", eMInverse, 1, (short) -1);
		func.m_helperIndex = 2;
		func.setArrayArg(1);
		func.setAggregate(1);
		func.setReturnsArray();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("MMULT", eMMult, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.setReturnsArray();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("SUMXMY2", eSumXmY2, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("SUMX2MY2", eSumX2mY2, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("SUMX2PY2", eSumX2pY2, 2, (short) -1);
		func.m_helperIndex = 2;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;

		// distribution functions, loaded on demand from helper class 3
		func = new FormulaFunc("BETADIST", eBetaDist, 3, 5, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("BETAINV", eBetaInv, 3, 5, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("BINOMDIST", eBinomDist, 4, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("CRITBINOM", eCritBinom, 3, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("CHIDIST", eChiDist, 2, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("CHIINV", eChiInv, 2, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("EXPONDIST", eExponDist, 3, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("FDIST", eFDist, 3, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("FINV", eFInv, 3, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("GAMMADIST", eGammaDist, 4, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("GAMMAINV", eGammaInv, 3, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("HYPGEOMDIST", eHypGeomDist, 4, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("LOGNORMDIST", eLogNormDist, 3, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("LOGINV", eLogInv, 3, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("NEGBINOMDIST", eNegBinomDist, 3, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("NORMDIST", eNormDist, 4, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("NORMSDIST", eNormSDist, 1, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("NORMINV", eNormInv, 3, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("NORMSINV", eNormSInv, 1, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("STANDARDIZE", eStandardize, 3, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("POISSON", ePoisson, 3, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("TDIST", eTDist, 3, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("TINV", eTInv, 2, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("WEIBULL", eWeibull, 4, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("FISHER", eFisher, 1, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("FISHERINV", eFisherInv, 1, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("CHITEST", eChiTest, 2, (short) -1);
		func.m_helperIndex = 3;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("FTEST", eFTest, 2, (short) -1);
		func.m_helperIndex = 3;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("TTEST", eTTest, 4, (short) -1);
		func.m_helperIndex = 3;
		func.setArrayArg(1);
		func.setArrayArg(2);
		func.setAggregate(1);
		func.setAggregate(2);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("ZTEST", eZTest, 2, 4, (short) -1);
		func.m_helperIndex = 3;
		func.setRefArg(1);
		func.setAggregate(1);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("GAMMALN", eGammaLn, 1, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("COMBIN", eCombin, 2, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("PERMUT", ePermut, 2, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("CONFIDENCE", eConfidence, 3, (short) -1);
		func.m_helperIndex = 3;
		func.m_writeFlags = 4128;
		// The "*" entry carries number eAddin with 0 to 255 arguments. Its name makes initFunc
		// place it in m_funcs and the built-in list, not the add-in list, and its all-value,
		// non-aggregate defaults are what evaluate's predicate reads for a call by name.
		new FormulaFunc("*", eAddin, 0, 255, (short) -1);

		// miscellaneous functions, loaded on demand from helper class 4
		func = new FormulaFunc("POWER", ePower, 2, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("RADIANS", eRadians, 1, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("DEGREES", eDegrees, 1, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 4128;
		// SUBTOTAL's arguments after the first are references with need-reference set (bits 1 to
		// 7) but no aggregate bit; getFormulaFlags returns 4 for it by number.
		func = new FormulaFunc("SUBTOTAL", eSubtotal, 1, 30, (short) -1);
		func.m_helperIndex = 4;
		func.setAllRefArgs();
		func.resetRefArg(1);
		func.setAllNeedsReference();
		func.m_bFlagD = true;
		func.resetNeedsReference(1);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("ROMAN", eRoman, 1, 2, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("GETPIVOTDATA", eGetPivotData, 2, 30, (short) -1);
		func.m_helperIndex = 4;
		func.setRefArg(1);
		func.setRefArg(2);
		func.setAggregate(1);
		func.m_bFlagD = true;
		func.m_writeFlags = 12336;
		func.m_writeDeleteFlags = 16;
		// HYPERLINK's second argument stays a value but is aggregate and special; getFormulaFlags
		// returns 32768 for it by number.
		func = new FormulaFunc("HYPERLINK", eHyperlink, 1, 2, (short) -1);
		func.m_helperIndex = 4;
		func.setAggregate(2);
		func.setSpecial(2);
		func.m_writeFlags = 12336;
		func.m_writeDeleteFlags = 16;
		func = new FormulaFunc("AREAS", eAreas, 1, (short) -1);
		func.m_helperIndex = 4;
		func.setRefArg(1);
		func.m_writeFlags = 4128;
		// CELL is always recalculated, and its optional reference (argument 2) must arrive as a
		// reference.
		func = new FormulaFunc("CELL", eCell, 1, 2, (short) -1);
		func.m_helperIndex = 4;
		func.m_bAlwaysCalc = true;
		func.m_bFlagD = true;
		func.setRefArg(2);
		func.setNeedsReference(2);
		func.m_writeFlags = 4128;
		func = new FormulaFunc("COUNTBLANK", eCountBlank, 1, (short) -1);
		func.m_helperIndex = 4;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4128;
		func = new FormulaFunc("SUMPRODUCT", eSumProduct, 1, 30, (short) -1);
		func.m_helperIndex = 4;
		func.setAllArrayArgs();
		func.setAllAggregate();
		func.m_writeFlags = 4096;
		func = new FormulaFunc("INFO", eInfo, 1, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 4128;
		func = new FormulaFunc("REGISTER.ID", eRegisterID, 2, 3, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 4096;
		func = new FormulaFunc("DATEDIF", eDateDif, 3, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 4128;
		// The byte-counting text functions all use write flags 12288.
		func = new FormulaFunc("FINDB", eFindB, 2, 3, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 12288;
		func = new FormulaFunc("SEARCHB", eSearchB, 2, 3, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 12288;
		func = new FormulaFunc("REPLACEB", eReplaceB, 4, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 12288;
		func = new FormulaFunc("LEFTB", eLeftB, 1, 2, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 12288;
		func = new FormulaFunc("RIGHTB", eRightB, 1, 2, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 12288;
		func = new FormulaFunc("MIDB", eMidB, 3, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 12288;
		func = new FormulaFunc("LENB", eLenB, 1, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 12288;
		func = new FormulaFunc("ASC", eASC, 1, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 12288;
		func = new FormulaFunc("DBCS", eDBCS, 1, (short) -1);
		func.m_helperIndex = 4;
		func.m_writeFlags = 12288;

		// The created objects are not kept, so only what their construction does matters. A
		// Throwable from any of them ends the block, skipping every class listed after it, and the
		// failure is discarded.
		try {
			new BondFunction();
			new FormatWriter();
			new BuiltinFunction();
			new ExtendedFunction();
			new EuroConvertFunction();
			new StatisticFunction();
			new CoreFunctions();
			new CommonFunctions();
			new SharedFunctions();
			new AverageIfsFunc();
			new AverageIf();
			new SumIfsFunc();
			new CountIfsFunction();
			new IfErrorFunc();
		} catch (Throwable e) {}
	}
}
