/*
 * Builds, for each language, two function tables sorted by key hash: one from the primary registry
 * list and one from the alternate list. Each key comes either from the function's own name or from
 * the language's string table. load fetches a cached registry from the FormatEnv by class id,
 * resource index 0 and language id. It creates the registry when absent and rebuilds both tables
 * in place when the global registry version has passed the one recorded at the last build. Two
 * static lookups, filled on first use, serve newer function names: findFunc maps a name, bare or
 * with the _xlfn. prefix, to its function object, and getPrefix tells whether a name needs that
 * prefix.
 */
package com.selnotia.formula;

import com.selnotia.util.CachedResource;
import com.selnotia.util.ConstString;
import com.selnotia.util.FlagUtil;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.NonSpacingCharRanges;
import java.util.ArrayList;
import java.util.HashMap;

public class FunctionRegistry extends CachedResource
{
    /** keys and functions sorted by key hash code, for the alternate and the primary name lists.
     */
    public ConstString[] sortedSecondKeys;
	/**
	 * Parallel to sortedSecondKeys: entry j is the function whose key is sortedSecondKeys[j]. The
	 * same index pairing holds for the two primary arrays below.
	 */
	public BaseFunction[] sortedSecondFuncs;
	public ConstString[] sortedFirstKeys;
	public BaseFunction[] sortedFirstFuncs;
	/**
	 * Registry version these tables were built from, or -1 before the first build. load rebuilds a
	 * cached registry once BaseFunction.REGISTRY_VERSION is higher than this.
	 */
	protected int loadedVersion = -1;
	/**
	 * Allocated once when the class loads, and used with resource index 0 and the language id as
	 * the cache key in FormatEnv.
	 */
	private static int classId = allocateClassId();
	/**
	 * Null until the first findFunc call fills it.
	 */
	private static HashMap<String, BaseFunction> funcByName;
	/**
	 * Null until the first getPrefix call fills it.
	 */
	private static ArrayList<String> knownNames;

	protected FunctionRegistry(FormatEnv env, int langId)
	{
		super(classId, 0, langId);
		// Both tables are built before the object is registered, so a registry that load finds
		// later already holds sorted tables.
		buildSortedTables(env, true, true);
		env.register(this);
	}

	public static FunctionRegistry loadDefault(FormatEnv env)
	{ return load(env, env.getLocaleId()); }

	public static FunctionRegistry load(FormatEnv env, int langId)
	{
	FunctionRegistry registry;

		// A registry is cached per language id, so repeated loads with the same env and language
		// return the same object.
		registry = (FunctionRegistry) env.lookup(getClassId(), 0, langId);
		if (registry == null)
		{
			registry = new FunctionRegistry(env, langId);
		}
		else if (registry.loadedVersion < BaseFunction.REGISTRY_VERSION)
		{
			// A stale registry is rebuilt in place rather than replaced, so callers holding this
			// object see the new arrays.
			registry.buildSortedTables(env, true, true);
		}
		return registry;
	}

	public void buildSortedTables(FormatEnv env, boolean addStd, boolean addAlt)
	{
	int size, i, j, k, m;
	BaseFunction tbl;
	BaseFunction[] sortedTbl;
	ConstString[] sortedKeys;
	ConstString key;
	NonSpacingCharRanges remvLevel;
	boolean localeIndependent;
	StringTable strTbl;
	BaseFunction func;

		// The whole build runs under the lock on BaseFunction.REGISTRY, so two rebuilds never
		// interleave.
		synchronized (BaseFunction.REGISTRY)
		{
			remvLevel = NonSpacingCharRanges.getInstance(env);
			localeIndependent = FlagUtil.isLocaleIndependent(langId);
			// The string table is needed only for translated names, so it is not obtained for
			// locale-independent languages.
			strTbl = localeIndependent? null : StringTable.obtain(env,langId);

			// Counts the primary list; size sets the length of both primary arrays.
			for (size = 0, tbl = BaseFunction.REGISTRY.head; tbl != null; ++size, tbl = tbl.next) {}
            sortedKeys = null;
            sortedTbl  = null;

			// With addStd false, the primary arrays keep their previous contents. sortedKeys stays
			// null until the switch below points it at the alternate arrays.
			if (addStd)
            {
			    sortedKeys = this.sortedFirstKeys = new ConstString[size];
			    sortedTbl = this.sortedFirstFuncs = new BaseFunction[size];
				tbl = BaseFunction.REGISTRY.head;
			}
			// Pass 0 fills and sorts the primary list and pass 1 the alternate list; each pass is
			// skipped when its flag is false.
			for (i = 0; i < 2; ++i)
			{
				if (i != 0 ? addAlt : addStd)
				{
					for (j = 0; j < size; ++j)
				    {
						// A function with a negative nameIndex has no string-table entry, so it is
						// keyed by its own name even for a translated language.
						key = localeIndependent || tbl.nameIndex < 0 ? new ConstString(remvLevel,tbl.name) : strTbl.obtain(remvLevel,tbl.nameIndex);
						sortedKeys[j] = key;
						sortedTbl[j] = tbl;
						tbl = tbl.next;
			        }

					// Lists of zero or one entries are already in order.
					if (size > 1)
					{
						// shell sort by the first hash code of each key
						m = size;
						do
						{
							// Gaps halve from size/2 down to 1; for size 5 they are 2 then 1. The
							// final gap-1 pass is a plain insertion sort, which leaves the array
							// ordered by ascending first hash code.
							m = m / 2;
							for (j = m; j < size; ++j)
							{
								key = sortedKeys[j];
								func = sortedTbl[j];
								k = j;
								// k starts at j, which is at least m, and the loop stops once k
								// drops below m, so k-m never goes negative. The strict comparison
								// means keys with equal first hash codes are not moved past one
								// another within a pass.
								while (sortedKeys[k-m].hashCodes[0] > key.hashCodes[0])
								{
									// Keys and functions move together so the two arrays stay
									// paired by index.
									sortedKeys[k] = sortedKeys[k-m];
									sortedTbl[k] = sortedTbl[k-m];
									k -= m;
									if (k < m)
									{
										break;
									}
								}
								sortedKeys[k] = key;
								sortedTbl[k] = func;
							}
						} while (m > 1);
					}
				}

				if (i == 0 && addAlt) // switch to the alternate name list for the second pass
				{
					// The alternate list is counted on its own, so the secondary arrays can differ
					// in length from the primary ones.
					for (size = 0, tbl = BaseFunction.REGISTRY.altHead; tbl != null; ++size, tbl = tbl.next) {}
					sortedKeys = this.sortedSecondKeys = new ConstString[size];
					sortedTbl = this.sortedSecondFuncs = new BaseFunction[size];
					tbl = BaseFunction.REGISTRY.altHead;
				}
			}
			// Recorded only after both passes, so load compares against the version these tables
			// reflect.
			loadedVersion = BaseFunction.REGISTRY_VERSION;
		}
	}

	protected static int getClassId()
	{ return classId; }

	/**
	 * looks up a function by its newer Excel name, with or without the _xlfn. prefix
	 */
	protected static BaseFunction findFunc(String name)
	{
		// Built on the first call, with each name mapped to the function registered under its
		// operator id; for example, STDEV.S maps to id 12. The lookup is exact and case-sensitive,
		// and an unknown name returns null.
		if (funcByName == null)
		{
			funcByName = new HashMap<String, BaseFunction>();
			registerFunc("STDEV.S",12);
			registerFunc("VAR.S",46);
			registerFunc("STDEV.P",193);
			registerFunc("VAR.P",194);
			registerFunc("RANK.EQ",216);
			registerFunc("BETA.DIST",270);
			registerFunc("BETA.INV",272);
			registerFunc("BINOM.DIST",273);
			registerFunc("CHISQ.DIST.RT",274);
			registerFunc("CHISQ.INV.RT",275);
			registerFunc("CONFIDENCE.NORM",277);
			registerFunc("BINOM.INV",278);
			registerFunc("EXPON.DIST",280);
			registerFunc("F.DIST.RT",281);
			registerFunc("F.INV.RT",282);
			registerFunc("GAMMA.DIST",286);
			registerFunc("GAMMA.INV",287);
			registerFunc("LOGNORM.DIST",290);
			registerFunc("LOGNORM.INV",291);
			registerFunc("NEGBINOM.DIST",292);
			registerFunc("NORM.DIST",293);
			registerFunc("NORM.S.DIST",294);
			registerFunc("NORM.INV",295);
			registerFunc("NORM.S.INV",296);
			registerFunc("WEIBULL.DIST",302);
			registerFunc("CHISQ.TEST",306);
			registerFunc("COVARIANCE.P",308);
			registerFunc("F.TEST",310);
			registerFunc("T.TEST",316);
			registerFunc("Z.TEST",324);
			registerFunc("QUARTILE.INC",327);
			registerFunc("PERCENTILE.INC",328);
			registerFunc("PERCENTRANK.INC",329);
			registerFunc("POISSON.DIST",300);
			registerFunc("MODE.SNGL",330);
			registerFunc("T.INV.2T",332);

			registerFunc("IFERROR",480);
			registerFunc("COUNTIFS",481);
			registerFunc("SUMIFS",482);
			registerFunc("AVERAGEIF",483);
			registerFunc("AVERAGEIFS",484);
			registerFunc("NETWORKDAYS.INTL",485);
			registerFunc("WORKDAY.INTL",486);
			registerFunc("DAYS",487);
			registerFunc("ISOWEEKNUM",488);
		}

		return funcByName.get(name);
	}
	
	private static void registerFunc(String funcName, int opId)
	{
		// One function object is stored under two keys, so findFunc("VAR.S") and
		// findFunc("_xlfn.VAR.S") return the same instance.
		BaseFunction func = BaseFunction.getFunc(opId);
		funcByName.put(funcName,func);
		funcByName.put("_xlfn."+funcName,func);
	}
	
	protected static String getPrefix(String funcName)
	{
		// Built on the first call.
		if(knownNames == null)
		{
			knownNames = new ArrayList<String>();
			knownNames.add("ACOT");
			knownNames.add("ACOTH");
			knownNames.add("AGGREGATE");
			knownNames.add("ARABIC");
			knownNames.add("BASE");
			knownNames.add("BETA.DIST");
			knownNames.add("BETA.INV");
			knownNames.add("BINOM.DIST");
			knownNames.add("BINOM.DIST.RANGE");
			knownNames.add("BINOM.INV");
			knownNames.add("BITAND");
			knownNames.add("BITLSHIFT");
			knownNames.add("BITOR");
			knownNames.add("BITRSHIFT");
			knownNames.add("BITXOR");
			knownNames.add("CEILING.MATH");
			knownNames.add("CEILING.PRECISE");
			knownNames.add("CHISQ.DIST");
			knownNames.add("CHISQ.DIST.RT");
			knownNames.add("CHISQ.INV");
			knownNames.add("CHISQ.INV.RT");
			knownNames.add("CHISQ.TEST");
			knownNames.add("COMBINA");
			knownNames.add("CONCAT");
			knownNames.add("CONFIDENCE.NORM");
			knownNames.add("CONFIDENCE.T");
			knownNames.add("COT");
			knownNames.add("COTH");
			knownNames.add("COVARIANCE.P");
			knownNames.add("COVARIANCE.S");
			knownNames.add("CSC");
			knownNames.add("CSCH");
			knownNames.add("DAYS");
			knownNames.add("DECIMAL");
			knownNames.add("ERF.PRECISE");
			knownNames.add("ERFC.PRECISE");
			knownNames.add("EXPON.DIST");
			knownNames.add("F.DIST");
			knownNames.add("F.DIST.RT");
			knownNames.add("F.INV");
			knownNames.add("F.INV.RT");
			knownNames.add("F.TEST");
			knownNames.add("FILTERXML");
			knownNames.add("FLOOR.MATH");
			knownNames.add("FLOOR.PRECISE");
			knownNames.add("FORECAST.ETS");
			knownNames.add("FORECAST.ETS.CONFINT");
			knownNames.add("FORECAST.ETS.SEASONALITY");
			knownNames.add("FORECAST.ETS.STAT");
			knownNames.add("FORECAST.LINEAR");
			knownNames.add("FORMULATEXT");
			knownNames.add("GAMMA");
			knownNames.add("GAMMA.DIST");
			knownNames.add("GAMMA.INV");
			knownNames.add("GAMMALN.PRECISE");
			knownNames.add("GAUSS");
			knownNames.add("HYPGEOM.DIST");
			knownNames.add("IFNA");
			knownNames.add("IFS");
			knownNames.add("IMCOSH");
			knownNames.add("IMCOT");
			knownNames.add("IMCSC");
			knownNames.add("IMCSCH");
			knownNames.add("IMSEC");
			knownNames.add("IMSECH");
			knownNames.add("IMSINH");
			knownNames.add("IMTAN");
			knownNames.add("ISFORMULA");
			knownNames.add("ISOWEEKNUM");
			knownNames.add("LOGNORM.DIST");
			knownNames.add("LOGNORM.INV");
			knownNames.add("MAXIFS");
			knownNames.add("MINIFS");
			knownNames.add("MODE.MULT");
			knownNames.add("MODE.SNGL");
			knownNames.add("MUNIT");
			knownNames.add("NEGBINOM.DIST");
			knownNames.add("NORM.DIST");
			knownNames.add("NORM.INV");
			knownNames.add("NORM.S.DIST");
			knownNames.add("NORM.S.INV");
			knownNames.add("NUMBERVALUE");
			knownNames.add("PDURATION");
			knownNames.add("PERCENTILE.EXC");
			knownNames.add("PERCENTILE.INC");
			knownNames.add("PERCENTRANK.EXC");
			knownNames.add("PERCENTRANK.INC");
			knownNames.add("PERMUTATIONA");
			knownNames.add("PHI");
			knownNames.add("POISSON.DIST");
			knownNames.add("QUARTILE.EXC");
			knownNames.add("QUARTILE.INC");
			knownNames.add("QUERYSTRING");
			knownNames.add("RANK.AVG");
			knownNames.add("RANK.EQ");
			knownNames.add("RRI");
			knownNames.add("SEC");
			knownNames.add("SECH");
			knownNames.add("SHEET");
			knownNames.add("SHEETS");
			knownNames.add("SKEW.P");
			knownNames.add("STDEV.P");
			knownNames.add("STDEV.S");
			knownNames.add("SWITCH");
			knownNames.add("T.DIST");
			knownNames.add("T.DIST.2T");
			knownNames.add("T.DIST.RT");
			knownNames.add("T.INV");
			knownNames.add("T.INV.2T");
			knownNames.add("T.TEST");
			knownNames.add("TEXTJOIN");
			knownNames.add("UNICHAR");
			knownNames.add("UNICODE");
			knownNames.add("VAR.P");
			knownNames.add("VAR.S");
			knownNames.add("WEBSERVICE");
			knownNames.add("WEIBULL.DIST");
			knownNames.add("XOR");
			knownNames.add("Z.TEST");
		}

		// indexOf compares with equals, so the match is exact and case-sensitive and scans the
		// list in order. CONCAT gives _xlfn., while concat or SUM gives null. Some listed names,
		// such as CONCAT, have no entry in findFunc's map.
		if(knownNames.indexOf(funcName) != -1)
		{
			return "_xlfn.";
		}
		
		return null;
	}
}
