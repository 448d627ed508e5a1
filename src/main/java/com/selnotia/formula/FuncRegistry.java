/*
 * Keeps per-context indexes of formula function names, and maps version-specific names to
 * functions. getInstance finds the registry cached in the EngineContext under funcId. It creates
 * one when none is found, and rebuilds it when FormulaFunc.m_registered has grown past the stored
 * version. build copies the main function list into refsA/funcsA and the add-in list into
 * refsB/funcsB, keeping each name and its function at the same index. The static lookupFunc and
 * prefixFor serve workbooks: one resolves names such as _xlfn.STDEV.S, the other gives the prefix
 * a name needs.
 */
package com.selnotia.formula;

import java.util.ArrayList;
import java.util.HashMap;

// 函数名注册表
public class FuncRegistry extends com.selnotia.util.CellRef {
	public com.selnotia.util.ConstText refsB[]; // 函数名
	public FormulaFunc funcsB[]; // 函数索引映射名
	public com.selnotia.util.ConstText refsA[]; // 函数名
	public FormulaFunc funcsA[]; // 函数索引映射名
	/**
	 * Stays -1 until the first build; getInstance rebuilds whenever it is below
	 * FormulaFunc.m_registered.
	 */
	protected int version = -1;

	//注册为recycle的
	protected FuncRegistry(com.selnotia.util.EngineContext ctx) {
		// Builds both indexes before handing itself to ctx.recycleRef, under the same funcId key
		// that getInstance passes to findRef.
		super(funcId, 0, 0);
		build(ctx, true, true);
		ctx.recycleRef(this);
	}

	/**
	 * Set once when the class initialises, so every registry shares one lookup key.
	 */
	private static int funcId = nextId();

	// 取已注册的实例，函数表有变动时重建索引
	public static FuncRegistry getInstance(com.selnotia.util.EngineContext ctx) {
		FuncRegistry registry = (FuncRegistry) ctx.findRef(getFuncId(), 0, 0);
		if (registry == null) {
			registry = new FuncRegistry(ctx);
		} else if (registry.version < FormulaFunc.m_registered) {
			registry.build(ctx, true, true);
		}
		return registry;
	}

	/**
	 * Same as getInstance; forContext below is another alias.
	 */
	public static FuncRegistry getOrCreate(com.selnotia.util.EngineContext ctx) {
		return getInstance(ctx);
	}

	public static FuncRegistry forContext(com.selnotia.util.EngineContext ctx) {
		return getInstance(ctx);
	}

	// 按函数名首字符排序建立函数索引
	public void build(com.selnotia.util.EngineContext ctx, boolean buildA, boolean buildB) {
		// Locks FormulaFunc.m_lists for the whole build, so counting, copying and reading
		// m_registered happen under one lock.
		synchronized (FormulaFunc.m_lists) {
			com.selnotia.util.UnicodeBlocks unicodes = com.selnotia.util.UnicodeBlocks.getInstance(ctx);
			FormulaFunc func;
			int i, j, n;
			// funcs，refs是两个数组
			com.selnotia.util.ConstText refs[] = null;
			FormulaFunc funcs[] = null;
			// This count leaves func null, which is why it is reset to the head before copying.
			for (n = 0, func = FormulaFunc.m_lists.head; func != null; func = func.m_next)
				++n;
			if (buildA) {
				refs = refsA = new com.selnotia.util.ConstText[n];
				funcs = funcsA = new FormulaFunc[n];
				func = FormulaFunc.m_lists.head;
			}
			// Pass 0 fills the A arrays from the main list, and pass 1 fills the B arrays from the
			// add-in list. refs, funcs, func and n are switched at the end of pass 0; when buildA
			// is false they are still null in pass 0, and nothing is copied.
			for (int t = 0; t < 2; t++) {
				if ((t == 0 ? buildA : buildB)) {
					for (i = 0; i < n; ++i) {
						refs[i] = new com.selnotia.util.ConstText(unicodes, func.m_name);
						funcs[i] = func;
						func = func.m_next;
					}
					// 希尔排序
					if (n > 1) {
						i = n;
						do {
							i /= 2;
							for (int h = i; h < n; ++h) {
								com.selnotia.util.ConstText ref = refs[h];
								FormulaFunc func2 = funcs[h];
								// Shifts larger entries right by the gap; the break stops before j
								// - i would drop below zero.
								for (j = h; refs[j - i].codes[0] > ref.codes[0];) {
									refs[j] = refs[j - i];
									funcs[j] = funcs[j - i];
									if ((j -= i) < i)
										break;
								}
								funcs[j] = func2;
								refs[j] = ref;
							}
						} while (i > 1);
					}
				}
				if (t == 0 && buildB) {
					for (n = 0, func = FormulaFunc.m_lists.addinHead; func != null; func = func.m_next)
						++n;
					refs = refsB = new com.selnotia.util.ConstText[n];
					funcs = funcsB = new FormulaFunc[n];
					func = FormulaFunc.m_lists.addinHead;
				}
			}
			// Recorded only after both passes, so the version never marks a half-built index as
			// current.
			version = FormulaFunc.m_registered;
		}
	}

	protected static int getFuncId() {
		return funcId;
	}

	/**
	 * Fills the workbook's cellStyles map on first use, then does an exact, case-sensitive get;
	 * unknown names return null. Each function is stored under both its plain name and its _xlfn.
	 * form, so STDEV.S and _xlfn.STDEV.S both reach FormulaFunc.getFunc(12).
	 */
	static protected FormulaFunc lookupFunc(com.selnotia.ss.Workbook book, java.lang.String s) {
		HashMap<String, FormulaFunc> ext = book.cellStyles;
		FormulaFunc func;
		if (ext == null) {
			book.cellStyles = ext = new HashMap<String, FormulaFunc>();
			register("STDEV.S", 12, book);
			register("VAR.S", 46, book);
			register("STDEV.P", 193, book);
			register("VAR.P", 194, book);
			register("RANK.EQ", 216, book);
			register("BETA.DIST", 270, book);
			register("BETA.INV", 272, book);
			register("BINOM.DIST", 273, book);
			register("CHISQ.DIST.RT", 274, book);
			register("CHISQ.INV.RT", 275, book);
			register("CONFIDENCE.NORM", 277, book);
			register("BINOM.INV", 278, book);
			register("EXPON.DIST", 280, book);
			register("F.DIST.RT", 281, book);
			register("F.INV.RT", 282, book);
			register("GAMMA.DIST", 286, book);
			register("GAMMA.INV", 287, book);
			register("LOGNORM.DIST", 290, book);
			register("LOGNORM.INV", 291, book);
			register("NEGBINOM.DIST", 292, book);
			register("NORM.DIST", 293, book);
			register("NORM.S.DIST", 294, book);
			register("NORM.INV", 295, book);
			register("NORM.S.INV", 296, book);
			register("WEIBULL.DIST", 302, book);
			register("CHISQ.TEST", 306, book);
			register("COVARIANCE.P", 308, book);
			register("F.TEST", 310, book);
			register("T.TEST", 316, book);
			register("Z.TEST", 324, book);
			register("PERCENTRANK.INC", 329, book);
			register("POISSON.DIST", 300, book);
			register("MODE.SNGL", 330, book);
			register("T.INV.2T", 332, book);
			register("IFERROR", 480, book);
			register("COUNTIFS", 481, book);
			register("SUMIFS", 482, book);
			register("AVERAGEIF", 483, book);
			register("AVERAGEIFS", 484, book);
		}
		func = ext.get(s);
		return func;
	}

	/**
	 * Requires book.cellStyles to be non-null, which lookupFunc ensures before its first call.
	 */
	private static void register(String functionName, int functionID, com.selnotia.ss.Workbook book) {
		FormulaFunc func = FormulaFunc.getFunc(functionID);
		HashMap<String, FormulaFunc> ext = book.cellStyles;
		ext.put(functionName, func);
		ext.put("_xlfn." + functionName, func); // 兼容
	}

	/**
	 * Returns "_xlfn." for names in the list, matched case-sensitively by contains. FILTER or SORT
	 * in any case get "_xlfn._xlws.", and anything else gets null. When book.sheetNames is null,
	 * the list is built locally for this call.
	 */
	public static String prefixFor(com.selnotia.ss.Workbook book, String filename) {
		ArrayList<String> list = book.sheetNames;
		if (list == null) {
			// 需要加 _xlfn. 前缀的新函数
			list = new ArrayList<String>();
			list.add("ACOT");
			list.add("ACOTH");
			list.add("AGGREGATE");
			list.add("ANCHORARRAY");
			list.add("ARABIC");
			list.add("BASE");
			list.add("BETA.DIST");
			list.add("BETA.INV");
			list.add("BINOM.DIST");
			list.add("BINOM.DIST.RANGE");
			list.add("BINOM.INV");

			list.add("BITAND");
			list.add("BITLSHIFT");
			list.add("BITOR");
			list.add("BITRSHIFT");
			list.add("BITXOR");
			list.add("BYCOL");
			list.add("BYROW");
			list.add("CEILING.MATH");
			list.add("CEILING.PRECISE");

			list.add("CHISQ.DIST");
			list.add("CHISQ.DIST.RT");
			list.add("CHISQ.INV");
			list.add("CHISQ.INV.RT");
			list.add("CHISQ.TEST");

			list.add("COMBINA");
			list.add("CONCAT");
			list.add("CONFIDENCE.NORM");
			list.add("CONFIDENCE.T");

			list.add("COT");
			list.add("COTH");
			list.add("COVARIANCE.P");
			list.add("COVARIANCE.S");

			list.add("CSC");
			list.add("CSCH");
			list.add("DAYS");
			list.add("DECIMAL");

			list.add("ECMA.CEILING");

			list.add("ERF.PRECISE");

			list.add("ERFC.PRECISE");

			list.add("EXPON.DIST");

			list.add("F.DIST");
			list.add("F.DIST.RT");
			list.add("F.INV");
			list.add("F.INV.RT");

			list.add("FIELDVALUE");
			list.add("FILTERXML");

			list.add("FLOOR.MATH");
			list.add("FLOOR.PRECISE");

			list.add("FORECAST.ETS");
			list.add("FORECAST.ETS.CONFINT");
			list.add("FORECAST.ETS.SEASONALITY");
			list.add("FORECAST.ETS.STAT");
			list.add("FORECAST.LINEAR");

			list.add("FORMULATEXT");

			list.add("GAMMA");
			list.add("GAMMA.DIST");
			list.add("GAMMA.INV");

			list.add("GAMMALN.PRECISE");

			list.add("GAUSS");

			list.add("HYPGEOM.DIST");

			list.add("IFNA");
			list.add("IFS");

			list.add("IMCOSH");
			list.add("IMCOT");
			list.add("IMCSC");
			list.add("IMCSCH");

			list.add("IMSEC");
			list.add("IMSECH");
			list.add("IMSINH");
			list.add("IMTAN");

			list.add("ISFORMULA");

			list.add("ISO.CEILING");

			list.add("ISOMITTED");
			list.add("ISOWEEKNUM");

			list.add("LAMBDA");
			list.add("LET");

			list.add("LOGNORM.DIST");
			list.add("LOGNORM.INV");

			list.add("MAKEARRAY");
			list.add("MAP");
			list.add("MAXIFS");
			list.add("MINIFS");

			list.add("MODE.MULT");
			list.add("MODE.SNGL");

			list.add("MUNIT");

			list.add("NEGBINOM.DIST");
			list.add("NETWORKDAYS.INTL");

			list.add("NORM.DIST");
			list.add("NORM.INV");
			list.add("NORM.S.DIST");
			list.add("NORM.S.INV");

			list.add("NUMBERVALUE");
			list.add("PDURATION");

			list.add("PERCENTILE.EXC");
			list.add("PERCENTILE.INC");

			list.add("PERCENTRANK.EXC");
			list.add("PERCENTRANK.INC");

			list.add("PERMUTATIONA");

			list.add("PHI");

			list.add("POISSON.DIST");
			list.add("QUARTILE.EXC");
			list.add("QUARTILE.INC");

			list.add("QUERYSTRING");

			list.add("RANDARRAY");

			list.add("RANK.AVG");
			list.add("RANK.EQ");

			list.add("RRI");

			list.add("SEC");
			list.add("SECH");
			list.add("SEQUENCE");
			list.add("SHEET");
			list.add("SHEETS");

			list.add("SINGLE");

			list.add("SKEW.P");

			list.add("SORTBY");

			list.add("STDEV.P");
			list.add("STDEV.S");

			list.add("SWITCH");

			list.add("T.DIST");
			list.add("T.DIST.2T");
			list.add("T.DIST.RT");
			list.add("T.INV");
			list.add("T.INV.2T");
			list.add("T.TEST");

			list.add("TEXTJOIN");

			list.add("UNICHAR");
			list.add("UNICODE");

			list.add("UNIQUE");

			list.add("VAR.P");
			list.add("VAR.S");

			list.add("WEBSERVICE");

			list.add("WEIBULL.DIST");

			list.add("XOR");

			list.add("WORKDAY.INTL");

			list.add("XLOOKUP");

			list.add("Z.TEST");
		}
		if (list.contains(filename))
			return "_xlfn.";
		if (filename.equalsIgnoreCase("FILTER") || filename.equalsIgnoreCase("SORT"))
			return "_xlfn._xlws.";
		return null;
	}

}
