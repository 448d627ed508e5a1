/*
 * Computes spreadsheet financial and date functions: coupon schedules, accrued interest,
 * depreciation, discount securities, treasury bills, bond price, yield and duration, month
 * shifting and year fractions. One instance exists per function, and its funcKind picks a branch
 * of evaluate. Each branch reads its operands from the Evaluator in order. It turns date serials
 * into the Evaluator's shared DateTimeValue fields (dateA to dateF, dateWork) through serialOf,
 * validates them, and writes a number or an error code onto an operand. The coupon helpers write
 * into a result date the caller passes in. setupCoupon must fill eval.accrual, ratioQ and ratioR
 * before bondPriceAt or solveYield runs. Some branches swap or clip the shared dates in place.
 */
package com.selnotia.formula;

import com.selnotia.formula.bond.DayBasis;
import com.selnotia.formula.bond.YieldMath;
import com.selnotia.util.DateTimeValue;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A single class serves all the functions: state that differs per function lives only in funcKind,
 * and per-call state lives on the Evaluator.
 */
public class BondFunction extends FormulaFunc {

	/**
	 * Kind number from 0 to 34, matching the case labels in evaluate; any other value reaches the
	 * default case and leaves the operands untouched.
	 */
	byte funcKind;

	/**
	 * Builds one instance per function kind, in the same order as the cases in evaluate, giving
	 * each its name, its minimum and maximum argument counts and a function number. Each instance
	 * then gets setAllRefArgs, setAllAggregate and write flags 4128.
	 */
	BondFunction() {
        // Accrint accepts 6 or 7 arguments; its seventh, the basis, is read in evaluate only when
        // nArgs is 7.
        BondFunction accrint = new BondFunction((byte)0, "Accrint", 6, 7, 469);
        accrint.setAllRefArgs();
        accrint.setAllAggregate();
        accrint.m_writeFlags = 4128;
        BondFunction accrintm = new BondFunction((byte)1, "Accrintm", 3, 5, 470);
        accrintm.setAllRefArgs();
        accrintm.setAllAggregate();
        accrintm.m_writeFlags = 4128;
        BondFunction amordegrc = new BondFunction((byte)2, "Amordegrc", 6, 7, 466);
        amordegrc.setAllRefArgs();
        amordegrc.setAllAggregate();
        amordegrc.m_writeFlags = 4128;
        BondFunction amorlinc = new BondFunction((byte)3, "Amorlinc", 6, 7, 467);
        amorlinc.setAllRefArgs();
        amorlinc.setAllAggregate();
        amorlinc.m_writeFlags = 4128;
        BondFunction coupdaybs = new BondFunction((byte)4, "Coupdaybs", 3, 4, 452);
        coupdaybs.setAllRefArgs();
        coupdaybs.setAllAggregate();
        coupdaybs.m_writeFlags = 4128;
        BondFunction coupdays = new BondFunction((byte)5, "Coupdays", 3, 4, 453);
        coupdays.setAllRefArgs();
        coupdays.setAllAggregate();
        coupdays.m_writeFlags = 4128;
        BondFunction coupdaysnc = new BondFunction((byte)6, "Coupdaysnc", 3, 4, 454);
        coupdaysnc.setAllRefArgs();
        coupdaysnc.setAllAggregate();
        coupdaysnc.m_writeFlags = 4128;
        BondFunction coupncd = new BondFunction((byte)7, "Coupncd", 3, 4, 455);
        coupncd.setAllRefArgs();
        coupncd.setAllAggregate();
        coupncd.m_writeFlags = 4128;
        BondFunction coupnum = new BondFunction((byte)8, "Coupnum", 3, 4, 456);
        coupnum.setAllRefArgs();
        coupnum.setAllAggregate();
        coupnum.m_writeFlags = 4128;
        BondFunction couppcd = new BondFunction((byte)9, "Couppcd", 3, 4, 457);
        couppcd.setAllRefArgs();
        couppcd.setAllAggregate();
        couppcd.m_writeFlags = 4128;
        BondFunction cumipmt = new BondFunction((byte)10, "Cumipmt", 6, 6, 448);
        cumipmt.setAllRefArgs();
        cumipmt.setAllAggregate();
        cumipmt.m_writeFlags = 4128;
        BondFunction cumprinc = new BondFunction((byte)11, "Cumprinc", 6, 6, 447);
        cumprinc.setAllRefArgs();
        cumprinc.setAllAggregate();
        cumprinc.m_writeFlags = 4128;
        BondFunction disc = new BondFunction((byte)12, "Disc", 4, 5, 435);
        disc.setAllRefArgs();
        disc.setAllAggregate();
        disc.m_writeFlags = 4128;
        BondFunction duration = new BondFunction((byte)13, "Duration", 5, 6, 458);
        duration.setAllRefArgs();
        duration.setAllAggregate();
        duration.m_writeFlags = 4128;
        BondFunction effect = new BondFunction((byte)14, "Effect", 2, 2, 446);
        effect.setAllRefArgs();
        effect.setAllAggregate();
        effect.m_writeFlags = 4128;
        BondFunction intrate = new BondFunction((byte)15, "Intrate", 4, 5, 433);
        intrate.setAllRefArgs();
        intrate.setAllAggregate();
        intrate.m_writeFlags = 4128;
        BondFunction mduration = new BondFunction((byte)16, "Mduration", 5, 6, 459);
        mduration.setAllRefArgs();
        mduration.setAllAggregate();
        mduration.m_writeFlags = 4128;
        BondFunction nominal = new BondFunction((byte)17, "Nominal", 2, 2, 445);
        nominal.setAllRefArgs();
        nominal.setAllAggregate();
        nominal.m_writeFlags = 4128;
        BondFunction oddfprice = new BondFunction((byte)18, "Oddfprice", 8, 9, 462);
        oddfprice.setAllRefArgs();
        oddfprice.setAllAggregate();
        oddfprice.m_writeFlags = 4128;
        BondFunction oddfyield = new BondFunction((byte)19, "Oddfyield", 8, 9, 463);
        oddfyield.setAllRefArgs();
        oddfyield.setAllAggregate();
        oddfyield.m_writeFlags = 4128;
        BondFunction oddlprice = new BondFunction((byte)20, "Oddlprice", 7, 8, 460);
        oddlprice.setAllRefArgs();
        oddlprice.setAllAggregate();
        oddlprice.m_writeFlags = 4128;
        BondFunction oddlyield = new BondFunction((byte)21, "Oddlyield", 7, 8, 461);
        oddlyield.setAllRefArgs();
        oddlyield.setAllAggregate();
        oddlyield.m_writeFlags = 4128;
        BondFunction price = new BondFunction((byte)22, "Price", 6, 7, 441);
        price.setAllRefArgs();
        price.setAllAggregate();
        price.m_writeFlags = 4128;
        BondFunction pricedisc = new BondFunction((byte)23, "Pricedisc", 4, 5, 436);
        pricedisc.setAllRefArgs();
        pricedisc.setAllAggregate();
        pricedisc.m_writeFlags = 4128;
        BondFunction pricemat = new BondFunction((byte)24, "Pricemat", 5, 6, 431);
        pricemat.setAllRefArgs();
        pricemat.setAllAggregate();
        pricemat.m_writeFlags = 4128;
        BondFunction received = new BondFunction((byte)25, "Received", 4, 5, 434);
        received.setAllRefArgs();
        received.setAllAggregate();
        received.m_writeFlags = 4128;
        BondFunction tbilleq = new BondFunction((byte)26, "Tbilleq", 3, 3, 438);
        tbilleq.setAllRefArgs();
        tbilleq.setAllAggregate();
        tbilleq.m_writeFlags = 4128;
        BondFunction tbillprice = new BondFunction((byte)27, "Tbillprice", 3, 3, 439);
        tbillprice.setAllRefArgs();
        tbillprice.setAllAggregate();
        tbillprice.m_writeFlags = 4128;
        BondFunction tbillyield = new BondFunction((byte)28, "Tbillyield", 3, 3, 440);
        tbillyield.setAllRefArgs();
        tbillyield.setAllAggregate();
        tbillyield.m_writeFlags = 4128;
        BondFunction yield = new BondFunction((byte)29, "Yield", 6, 7, 442);
        yield.setAllRefArgs();
        yield.setAllAggregate();
        yield.m_writeFlags = 4128;
        BondFunction yielddisc = new BondFunction((byte)30, "Yielddisc", 4, 5, 437);
        yielddisc.setAllRefArgs();
        yielddisc.setAllAggregate();
        yielddisc.m_writeFlags = 4128;
        BondFunction yieldmat = new BondFunction((byte)31, "Yieldmat", 5, 6, 432);
        yieldmat.setAllRefArgs();
        yieldmat.setAllAggregate();
        yieldmat.m_writeFlags = 4128;
        // date functions
        BondFunction edate = new BondFunction((byte)32, "Edate", 2, 2, 449);
        edate.setAllRefArgs();
        edate.setAllAggregate();
        edate.m_writeFlags = 4128;
        BondFunction eomonth = new BondFunction((byte)33, "Eomonth", 2, 2, 450);
        eomonth.setAllRefArgs();
        eomonth.setAllAggregate();
        eomonth.m_writeFlags = 4128;
        // YearFrac takes 2 or 3 arguments; with 2 the basis defaults to 0 in evaluate.
        BondFunction yearFrac = new BondFunction((byte)34, "YearFrac", 2, 3, 451);
        yearFrac.setAllRefArgs();
        yearFrac.setAllAggregate();
        yearFrac.m_writeFlags = 4128;
	}

	/**
	 * Passes the name and argument range to FormulaFunc with the fixed values true, 255 and -1,
	 * stores the kind for evaluate, and registers newFuncNum through initNewFuncNum.
	 */
	public BondFunction(byte funcKind, String name, int minArgs, int maxArgs, int newFuncNum) {
		super(name, true, 255, minArgs, maxArgs, (short)-1);
		this.funcKind = funcKind;
		initNewFuncNum(newFuncNum);
	}

    /**
     * The serial that DateTimeValue reads, in the 1900 system, for a date serial in the book's
     * date system.
     */
    private static double serialOf(Evaluator eval, double serial) {
        return serial + CommonFunctions.dateBase(eval);
    }

    /**
     * Shared validation for the six coupon functions. It reads settlement, maturity, frequency and
     * an optional basis into eval.dateB, eval.dateD, eval.frequency and eval.basis. On bad input
     * it sets error 6 on the first operand and returns false, so the caller must stop.
     */
    private boolean checkCouponArgs(Evaluator eval, int nArgs) {
        if(!eval.checkArgs(nArgs))
            return false;
        Operand firstArg = eval.nextOperand();
        // The cast to int drops any time-of-day part of the serial before the date is built.
        int settlement = (int)firstArg.toNumber();
        Operand maturityArg = firstArg.next();
        int maturity = (int)maturityArg.toNumber();
        Operand frequencyArg = maturityArg.next();
        eval.frequency = (int)frequencyArg.toNumber();
        // With three arguments the basis is 0; only a fourth operand overrides it.
        eval.basis = nArgs == 4 ? (int)frequencyArg.next().toNumber() : 0;
        // The checks short-circuit, so dateD is left unset when dateB fails. Frequency must be 1,
        // 2 or 4, basis 0 to 4, settlement at least 1 and strictly before maturity.
        if(!eval.dateB.setSerial(serialOf(eval, settlement), 0) || !eval.dateD.setSerial(serialOf(eval, maturity), 0) || eval.frequency != 1 && eval.frequency != 2 && eval.frequency != 4 || eval.basis < 0 || eval.basis > 4 || settlement >= maturity || settlement < 1.0) {
            firstArg.setError((short)6);
            return false;
        }
        return true;
    }

    /**
     * Days from the previous coupon date up to settlement. result receives that previous coupon
     * date as a side effect. Bases 0 and 4 count with CouponUtil.dayCount (the flag selects the
     * basis 4 variant); the other bases take the plain serial difference.
     */
    private static double coupDaysBs(DateTimeValue settlement, DateTimeValue maturity, int freq, int basis, DateTimeValue result) {
        double d = 0.0;
        BondFunction.prevCouponDate(settlement, maturity, freq, basis, result);
        if(basis == 0 || basis == 4) {
            short day = settlement.day;
            d = CouponUtil.dayCount(result, settlement, basis == 4);
            // Annual basis 0 schedules that mature on or after the 28th of February, with
            // settlement on a 31st, gain one day. For example, 29 counted days become 30.
            if(basis == 0 && freq == 1 && maturity.month == 2 && maturity.day >= 28 && day == 31)
                ++d;
            // A 30/360 count can come out negative near month ends; it is clamped to 0 so the
            // result never goes below zero.
            if(d < 0.0)
                d = 0.0;
        } else
            d = settlement.serial - result.serial;
        return d;
    }

    /**
     * Length in days of the coupon period holding settlement. Bases 0, 2 and 4 use 360/freq (freq
     * 2 gives 180), basis 3 uses 365/freq (freq 2 gives 182.5), and basis 1 uses the actual days
     * between the previous and next coupon dates.
     */
    private static double coupDaysPeriod(DateTimeValue settlement, DateTimeValue maturity, int freq, int basis, DateTimeValue result) {
        double d = 360.0 / (double)freq;
        if(basis == 1) {
            // The next coupon serial is saved before prevCouponDate runs, because both calls write
            // into the same result object.
            BondFunction.nextCouponDate(settlement, maturity, freq, basis, result);
            double nextCoupon = result.serial;
            short day = result.day;
            BondFunction.prevCouponDate(settlement, maturity, freq, basis, result);
            d = nextCoupon - result.serial;
        } else
        if(basis == 3)
            d = 365.0 / (double)freq;
        return d;
    }

    /**
     * Days from settlement to the next coupon. For 30/360 bases it is period length minus elapsed
     * days, so the two parts add up to the 360-based period: freq 2 with 40 days elapsed gives 180
     * - 40 = 140. Other bases take the actual serial difference to the next coupon.
     */
    private static double coupDaysNc(DateTimeValue settlement, DateTimeValue maturity, int freq, int basis, DateTimeValue result) {
        double d = 0.0;
        if(basis == 0 || basis == 4) {
            double elapsed = BondFunction.coupDaysBs(settlement, maturity, freq, basis, result);
            // result is overwritten by coupDaysPeriod here, so after this call it no longer holds
            // the previous coupon date.
            d = BondFunction.coupDaysPeriod(settlement, maturity, freq, basis, result) - elapsed;
        } else
        {
            // For bases 1, 2 and 3 result ends up holding the next coupon date.
            BondFunction.nextCouponDate(settlement, maturity, freq, basis, result);
            d = result.serial - settlement.serial;
        }
        return d;
    }

    /**
     * Next coupon date after settlement, written into result. It takes the previous coupon date
     * and moves it forward one period of 12/freq months (12, 6 or 3). It returns false when either
     * date update fails.
     */
    private static boolean nextCouponDate(DateTimeValue settlement, DateTimeValue maturity, int freq, int basis, DateTimeValue result) {
        if (!BondFunction.prevCouponDate(settlement, maturity, freq, basis, result))
            return false;
        // Month 11 plus 6 gives 17, which rolls to month 5 of the next year.
        result.month += 12 / freq;
        if (result.month > 12) {
            ++result.year;
            result.month -= 12;
        }
        if(!result.update())
            return false;
        DateTimeValue.daysInMonth(result.month, result.year);
        // The day is reset to maturity's day so a day shortened in an earlier month is restored,
        // e.g. back to 31 when the new month has 31 days.
        result.day = maturity.day;
        short maturityMonthDays = DateTimeValue.daysInMonth(maturity.month, maturity.year);
        short resultMonthDays = DateTimeValue.daysInMonth(result.month, result.year);
        // If maturity falls on the last day of its month, every coupon also falls on a month end;
        // otherwise the day is capped at the new month's length.
        if(maturity.day == maturityMonthDays || result.day > resultMonthDays)
            result.day = resultMonthDays;
        if(result.day > resultMonthDays)
            result.day = resultMonthDays;
        return result.update();
    }

    /**
     * Coupons still due from the previous coupon date through maturity. It counts whole months
     * between the two and scales them by freq/12 with integer division. Previous coupon in month 3
     * of year Y and maturity in month 9 of year Y+2 give 30 months; at freq 2 that is 60/12 = 5
     * coupons. result is left holding the previous coupon date.
     */
    static double couponCount(DateTimeValue settlement, DateTimeValue maturity, int freq, int basis, DateTimeValue result) {
        double d = 0.0;
        BondFunction.prevCouponDate(settlement, maturity, freq, basis, result);
        // Integer arithmetic is used throughout, so a partial period is dropped before the value
        // becomes a double.
        d = (12 * (maturity.year - result.year) + (maturity.month - result.month)) * freq / 12;
        return d;
    }

    /**
     * Latest coupon date on or before settlement, on the schedule set by maturity's month and day.
     * It starts from maturity's month and day in settlement's year, moves back a year if that lies
     * after settlement, and jumps forward by whole periods. The loop then adjusts the day and
     * steps back one period at a time until the date is not after settlement. The loop ends only
     * through a return.
     */
    private static boolean prevCouponDate(DateTimeValue settlement, DateTimeValue maturity, int freq, int basis, DateTimeValue result) {
        result.year = settlement.year;
        result.month = maturity.month;
        result.day = maturity.day;
        if(!result.update())
            return false;
        // After this step the starting date is no later than settlement, so the forward jump below
        // cannot overshoot by more than one period.
        if(result.serial > settlement.serial)
            --result.year;
        // move forward by the whole coupon periods that lie before the settlement month
        int num = (settlement.month - result.month + 12 * (settlement.year - result.year)) * freq / 12;
        // Start in month 3, settlement in month 8, freq 4: (8-3)*4/12 = 1 period, so the month
        // moves by 3 to month 6. At freq 2 the count is 10/12 = 0 and nothing moves.
        result.month += num * 12 / freq;
        if (result.month > 12) {
            ++result.year;
            result.month -= 12;
        }
        if(!result.update())
            return false;
        // Maturity's month length is fixed across the loop, so it is computed once.
        short maturityMonthDays = DateTimeValue.daysInMonth(maturity.month, maturity.year);
        do {
            short resultMonthDays = DateTimeValue.daysInMonth(result.month, result.year);
            // A month-end maturity forces each candidate to its month's last day; other days are
            // capped at the month length.
            if(maturity.day == maturityMonthDays || result.day > resultMonthDays)
                result.day = resultMonthDays;
            // When the candidate is in settlement's own month but on a later day, it steps back
            // one period before update runs and starts the next pass from maturity's day.
            if(settlement.month == result.month && settlement.year == result.year && settlement.day < result.day) {
                result.month -= 12 / freq;
                if(result.month < 1) {
                    --result.year;
                    result.month += 12;
                }
                // Resetting to maturity's day lets the next pass re-cap the day for the new month
                // rather than keep a short month's cap.
                result.day = maturity.day;
            } else {
                if(result.day > resultMonthDays)
                    result.day = resultMonthDays;
                if(!result.update())
                    return false;
                // The first candidate on or before settlement is the answer; update refreshes its
                // serial before returning.
                if(!(result.serial > settlement.serial))
                    return result.update();
                // The candidate is still after settlement, so it moves back one period, wrapping
                // month 0 or less into the previous year.
                result.month -= 12 / freq;
                if(result.month <= 0) {
                    --result.year;
                    result.month += 12;
                }
                result.day = maturity.day;
                if(!result.update())
                    return false;
            }
        } while(true);
    }
    
    /**
     * Returns YieldMath.durationOf for settlement eval.dateB and maturity eval.dateD at the given
     * coupon rate and yield. Duration uses it directly, and Mduration divides it by 1 +
     * yield/frequency.
     */
    private double calcBondPrice(Evaluator eval, double rate, double yield) {
        return YieldMath.durationOf(eval.dateB, eval.dateD, rate, yield, eval.frequency, DayBasis.of(eval.basis), false);
    }

    /**
     * Fills the Evaluator state that bondPriceAt reads. Mode 0 is a regular schedule: dateA
     * becomes the previous coupon date, accrual the coupons left, ratioQ the fraction of the
     * period still to run and ratioR the fraction elapsed. Mode 1 is an odd first period: accrual
     * becomes the count from first coupon dateC to maturity plus one, dateF the next coupon after
     * settlement, and ratioQ is set as in mode 0. It returns false when a coupon date cannot be
     * built.
     */
    private boolean setupCoupon(Evaluator eval, int mode) {
        if(mode == 0) {
            // regular coupon schedule
            if(!BondFunction.prevCouponDate(eval.dateB, eval.dateD, eval.frequency, eval.basis, eval.dateA))
                return false;
            // Same month formula as couponCount: 30 months at freq 2 give accrual 5.
            eval.accrual = (12 * (eval.dateD.year - eval.dateA.year) + (eval.dateD.month - eval.dateA.month)) * eval.frequency / 12;
            // The period length is taken first because coupDaysNc and coupDaysBs both overwrite
            // dateWork.
            double d = BondFunction.coupDaysPeriod(eval.dateB, eval.dateD, eval.frequency, eval.basis, eval.dateWork);
            // 140 days to the next coupon in a 180-day period gives ratioQ 0.777...
            eval.ratioQ = BondFunction.coupDaysNc(eval.dateB, eval.dateD, eval.frequency, eval.basis, eval.dateWork) / d;
            // 40 days elapsed of 180 gives ratioR 0.222...; for 30/360 bases ratioQ and ratioR add
            // up to 1.
            eval.ratioR = BondFunction.coupDaysBs(eval.dateB, eval.dateD, eval.frequency, eval.basis, eval.dateWork) / d;
        } else {
            // odd first period
            eval.accrual = (int)BondFunction.couponCount(eval.dateC, eval.dateD, eval.frequency, eval.basis, eval.dateE) + 1;
            if (!BondFunction.nextCouponDate(eval.dateB, eval.dateD, eval.frequency, eval.basis, eval.dateF))
                return false;
            // Counts coupons from the next coupon date dateF to maturity, adds one, and subtracts
            // accrual.
            eval.periodsLeft = (int)BondFunction.couponCount(eval.dateF, eval.dateD, eval.frequency, eval.basis, eval.dateE) + 1 - eval.accrual;
            // The days to the next coupon and the period length both come from settlement on
            // maturity's schedule, as in mode 0.
            eval.ratioQ = BondFunction.coupDaysNc(eval.dateB, eval.dateD, eval.frequency, eval.basis, eval.dateWork) / BondFunction.coupDaysPeriod(eval.dateB, eval.dateD, eval.frequency, eval.basis, eval.dateWork);
        }
        return true;
    }

    /**
     * Finds the yield at which bondPriceAt gives the target price. It interpolates linearly inside
     * a bracket that starts at yields 0 and 0.1 and takes at most 100 steps. It stops once the
     * prices at the two bracket ends agree to a relative 1e-14. setupCoupon must have run with the
     * same mode. Oddfyield is the only caller.
     */
    private double solveYield(Evaluator eval, double couponRate, double price, double redemption, int mode) {
        // The price at yield 0 is kept in priceAtBase so a step that falls to zero or below can
        // restore it without recomputing.
        double ta = bondPriceAt(eval, couponRate, 0.0, redemption, mode);
        double priceAtBase = ta;
        double yield1 = 0.0;
        double yield2 = 0.1;
        double tb = bondPriceAt(eval, couponRate, 0.1, redemption, mode);
        double result = 0.0;
        for (int j = 100; j-- > 0; ) {
            // Prices 110 at yield 0 and 90 at yield 0.1 with a target of 100 give 0 +
            // (100-110)/(90-110)*0.1 = 0.05.
            result = yield1 + (price - ta) / (tb - ta) * (yield2 - yield1);
            // The estimate lies beyond the upper end, so the bracket slides upward: the old upper
            // end becomes the lower one.
            if (result > yield2) {
                ta = tb;
                yield1 = yield2;
                yield2 = result;
                tb = bondPriceAt(eval, couponRate, result, redemption, mode);
            } else if (result > yield1 + 0.8 * (yield2 - yield1)) {
                // The estimate lies in the top fifth of the bracket, so only the lower end moves
                // up to it.
                yield1 = result;
                ta = bondPriceAt(eval, couponRate, result, redemption, mode);
            } else if (result > yield1)
                tb = bondPriceAt(eval, couponRate, yield2 = result, redemption, mode);
            else {
                // The estimate is at or below the lower end, so the bracket slides down. A result
                // of zero or less is pinned to yield 0, using the saved price at 0.
                tb = ta;
                yield2 = yield1;
                if (result <= 0.0) {
                    yield1 = result = 0.0;
                    ta = priceAtBase;
                } else {
                    yield1 = result;
                    ta = bondPriceAt(eval, couponRate, result, redemption, mode);
                }
            }
            // The test is written as a negated >= so that a NaN price difference also ends the
            // loop.
            if(!(Math.abs(ta - tb) >= 1e-14 * ta))
                break;
        }
        return result;
    }

    /**
     * Price (mode 0) or yield (mode 1) of a bond with an odd last period. It walks the coupon
     * periods from the last interest date eval.dateC to maturity and sums three fractions of each
     * period: the length counted toward the period, the days accrued before settlement, and the
     * days from settlement to maturity. The last fraction is the discount horizon.
     */
    private double calcOddLastPrice(Evaluator eval, int mode, double redemption, double rate, double yieldOrPrice) {
        double freq = (double)eval.frequency;
        int basis = eval.basis;
        double periodsPerYear = freq;
        // 12/freq gives 12, 6 or 3 months per period.
        int period = (int)(12D / freq);
        DateTimeValue maturity = eval.dateD;
        DateTimeValue settlement = eval.dateB;
        DateTimeValue lastInterest = eval.dateC;
        // dateF is copied from the last interest date and used as the first period start; later
        // starts are new objects from addMonthsDate, so dateF changes only here.
        eval.dateF.setSerial(lastInterest.serial, 0);
        DateTimeValue periodStart = eval.dateF;
        // couponCount measures from the coupon date on or before dateF, so periods counts whole
        // periods from there to maturity.
        int periods = (int)couponCount(periodStart, maturity, eval.frequency, eval.basis, eval.dateWork);

        double q = 0.0;
        double accrualSum = 0.0;
        double basisSum = 0.0;
        for (int k = 1; k <= periods; k++) {
            // Each end is a new DateTimeValue, so moving periodStart forward never alters the
            // caller's dates.
            DateTimeValue end = addMonthsDate(periodStart, period, false);
            // Basis 0 counts 30/360 days; every other basis counts actual days, clamped at 0.
            double fullDays = daysByBasis(periodStart, end, basis);
            // All periods but the last count in full; the last counts only up to maturity, which
            // makes it the odd period.
            double prevDays = (k < periods) ? fullDays : daysByBasis(periodStart, maturity, basis);
            double accrualDays;
            // A period that ended before settlement is fully accrued. A period holding settlement
            // accrues actual days from its start. A period starting at or after settlement accrues
            // nothing.
            if (end.serial < settlement.serial)
                accrualDays = prevDays;
            else if (periodStart.serial < settlement.serial)
                accrualDays = dayDiffNonNeg(periodStart, settlement);
            else
                accrualDays = 0.0D;
            // The discount days are the overlap of this period with the span from settlement to
            // maturity, clamped at 0 when there is no overlap.
            DateTimeValue from = (settlement.serial > periodStart.serial) ? settlement : periodStart;
            DateTimeValue to = (maturity.serial < end.serial) ? maturity : end;
            double basisDays = dayDiffNonNeg(from, to);
            periodStart = end;
            // Each sum is in units of periods, e.g. 90 days of a 180-day period adds 0.5.
            q += prevDays / fullDays;
            accrualSum += accrualDays / fullDays;
            basisSum += basisDays / fullDays;
        }
        // Coupon per period on a face of 100: rate 0.06 at freq 2 gives 3.
        double couponScale = 100.00D * rate / periodsPerYear;
        // Cash paid at maturity: the coupon scaled by the odd period fraction q, plus redemption.
        // With q 0.5, coupon 3 and redemption 100 this is 101.5.
        double base = couponScale * q + redemption;
        // Mode 0 discounts base by simple interest over basisSum periods and subtracts accrued
        // interest. With basisSum 0.25, yield 0.08, freq 2 and accrualSum 0.25: 101.5/1.01 - 0.75
        // = 99.745.
        double value;
        if(mode == 0)
            value = base / (basisSum * yieldOrPrice / periodsPerYear + 1.00D) - accrualSum * couponScale;
        else {
            // Mode 1 inverts the mode 0 formula: price 99.745 gives valueBase 100.495, then
            // 1.005/100.495 * (2/0.25) = 0.08, back to the same yield.
            double valueBase = accrualSum * couponScale + yieldOrPrice;
            value = (base - valueBase) / valueBase * (periodsPerYear / basisSum);
        }
        return value;
    }

    /**
     * Price per 100 of face at a given yield. Mode 0 uses the regular schedule prepared by
     * setupCoupon mode 0: accrual coupons, with ratioQ as the fraction of a period to the next
     * coupon and ratioR as the fraction already elapsed. Mode 1 prices an odd first period from
     * the issue, first coupon and maturity dates. In mode 0 an accrual of 0 or less matches
     * neither branch, and 0 is returned.
     */
    private double bondPriceAt(Evaluator eval, double couponRate, double yield, double redemption, int mode) {
        double result = 0.0;
        double freq = (double)eval.frequency;
        double div = 100.0 * couponRate / freq;
        double iy = yield / freq;
        // Coupons left comes from eval.accrual, so setupCoupon must run first with mode 0.
        int coupons = eval.accrual;
        double periodsLeft = eval.ratioQ;
        // Accrued interest is the per-period coupon times the elapsed fraction: coupon 3 with
        // ratioR 0.25 gives 0.75.
        double accrued = div * eval.ratioR;
        double disc = 100D * couponRate / freq;
        double firstFraction = eval.ratioQ;
        if (mode == 0) {
            if (coupons == 1) {
                double simple = (redemption + div) / (1.0 + iy * periodsLeft) - accrued;
                // With one coupon left, redemption plus that coupon is discounted with simple
                // interest over the remaining fraction: (100+3)/(1+0.5*0.08/2) = 100.98, less
                // accrued.
                return (redemption + disc) / (1.0 + firstFraction * yield / freq) - accrued;
            }
            if (coupons > 1) {
                double annuity = ((-div / iy + redemption) / Math.pow(1.0 + iy, coupons) - -div / iy) * Math.pow(1.0 + iy, 1.0 - periodsLeft) - accrued;
                // Compound discounting: the redemption lands coupons-1+ratioQ periods away. With 2
                // coupons and ratioQ 0.5 that is 1.5 periods at iy = yield/freq.
                double redemptionPV = redemption / Math.pow(1.0 + iy, coupons - 1 + firstFraction);
                double sum = 0.0;
                // Coupon k is discounted k-1+ratioQ periods, i.e. 0.5 and 1.5 periods for two
                // coupons with ratioQ 0.5.
                for (int k = 1; k <= coupons; k++)
                    sum += disc / Math.pow(1.0 + iy, k - 1 + firstFraction);
                return redemptionPV + sum - accrued;
            }
        } else {
            // Odd first period: eval.dateA is the issue, dateB settlement, dateC the first coupon
            // and dateD maturity, as set by Oddfprice or Oddfyield.
            DateTimeValue settlement = eval.dateB;
            DateTimeValue issue = eval.dateA;
            DateTimeValue firstCoupon = eval.dateC;
            DateTimeValue maturity = eval.dateD;
            int basis = eval.basis;
            // Period length on the first coupon's schedule, cut to whole days.
            double couponDays = (int) coupDaysPeriod(settlement, firstCoupon, eval.frequency, eval.basis, eval.dateWork);
            // Regular coupons from settlement's period through maturity, cut to a whole number.
            double n = (int) couponCount(settlement, maturity, eval.frequency, eval.basis, eval.dateWork);
            double periodsPerYear = freq;
            // Actual days from issue to first coupon, clamped at 0. It decides between the short
            // and the long first period.
            double issueToFirst = dayDiffNonNeg(issue, firstCoupon);
            // A short first period is shorter than one regular period and is priced directly.
            // Otherwise the long-period branch splits the span into notional periods.
            if (issueToFirst < couponDays) {
                double settleToFirst = dayDiffNonNeg(settlement, firstCoupon);
                double issueToSettle = dayDiffNonNeg(issue, settlement);
                double growth = yield / freq + 1.0;
                // Fraction of a period from settlement to the first coupon: 45 of 180 days gives
                // 0.25.
                double fraction = settleToFirst / couponDays;
                // The redemption is discounted over the n-1 later periods plus the fraction to the
                // first coupon.
                double redemptionPV = redemption / Math.pow(growth, n - 1.0 + fraction);
                // The first coupon is prorated by issueToFirst/couponDays, so a 90-day first
                // period in a 180-day schedule pays half a coupon.
                double firstCouponPV = 100.0 * couponRate / periodsPerYear * issueToFirst / couponDays / Math.pow(growth, fraction);
                double sum = 0.0;
                // Coupons 2 to n are full coupons, each one more period out.
                for (int k = 2; k <= n; k++)
                    sum += 100.0 * couponRate / periodsPerYear / Math.pow(growth, k - 1.0 + fraction);
                // Accrued interest from issue to settlement is subtracted at the period coupon
                // rate.
                result = redemptionPV + firstCouponPV + sum - issueToSettle / couponDays * (couponRate / freq) * 100.0;
            } else {
                // Number of notional periods from the issue date's coupon date up to the first
                // coupon.
                int totalPeriods = (int) couponCount(issue, firstCoupon, eval.frequency, eval.basis, eval.dateWork);
                // dateF is the moving cursor; it starts at the first coupon and steps back one
                // period per pass.
                eval.dateF.setSerial(firstCoupon.serial, 0);
                DateTimeValue cursor = eval.dateF;
                int monthsPerPeriod = (int) (12D / periodsPerYear);
                int monthsStep = -monthsPerPeriod;
                double nominalPeriods = 0;
                double accruedPeriods = 0;
                // Walks backward from the first coupon: p = totalPeriods is the period ending at
                // the first coupon, and p = 1 is the earliest, the one holding the issue date.
                for (int p = totalPeriods; p >= 1; p--) {
                    // Each backward step is a new date, so only the cursor, not the first coupon
                    // date itself, changes.
                    DateTimeValue prevDate = addMonthsDate(cursor, monthsStep, false);
                    double periodDays = couponDays;
                    // Basis 1 uses the actual length of each notional period; other bases keep the
                    // fixed couponDays.
                    if (eval.basis == 1)
                        periodDays = dayDiffNonNeg(prevDate, cursor);
                    double counted = dayDiffNonNeg(issue, cursor);
                    // Only the earliest period (p = 1) is partial, from issue to its end; later
                    // periods count in full.
                    if (p > 1)
                        counted = periodDays;
                    // the period bounds are clipped in place to issue and settlement
                    DateTimeValue qStart = prevDate;
                    // qStart is the same object as prevDate, so clipping it to the issue also
                    // changes the serial the cursor takes below.
                    if (issue.serial > prevDate.serial)
                        qStart.setSerial(issue.serial, 0);
                    DateTimeValue qEnd = cursor;
                    // qEnd is the cursor itself, clipped to settlement when settlement comes
                    // earlier.
                    if (settlement.serial < cursor.serial)
                        qEnd.setSerial(settlement.serial, 0);
                    // Signed difference: when settlement lies before the clipped start it is
                    // negative and reduces accruedPeriods.
                    double accruedDays = dayDiff(qStart, qEnd);
                    // The cursor moves to the start of this period, possibly clipped to the issue.
                    cursor.setSerial(prevDate.serial, 0);
                    nominalPeriods += counted / periodDays;
                    accruedPeriods += accruedDays / periodDays;
                }
                double daysToCoupon;
                // Bases 0, 1 and 4 take days to the coupon as the period length minus days since
                // the previous coupon; bases 2 and 3 count actual days to the next coupon.
                if (basis != 2 && basis != 3) {
                    prevCouponDate(settlement, firstCoupon, eval.frequency, eval.basis, eval.dateF);
                    daysToCoupon = couponDays - dayDiff(eval.dateF, settlement);
                } else {
                    nextCouponDate(settlement, firstCoupon, eval.frequency, eval.basis, eval.dateF);
                    daysToCoupon = dayDiff(settlement, eval.dateF);
                }
                // Number of period steps from settlement until the first coupon is reached.
                int couponsAfterFirst = countPeriods(firstCoupon, settlement, monthsPerPeriod);
                // Whole coupon periods from the first coupon through maturity.
                double remainingCoupons = (int) couponCount(firstCoupon, maturity, eval.frequency, eval.basis, eval.dateWork);
                double growth = yield / periodsPerYear + 1.0d;
                double fraction = daysToCoupon / couponDays;
                // Redemption is discounted over the fraction, the periods before the first coupon
                // and the remainingCoupons periods after it.
                double redemptionPV = redemption / Math.pow(growth, fraction + couponsAfterFirst + remainingCoupons);
                // The first coupon is scaled by nominalPeriods, the notional periods of the long
                // first span, and discounted to its date.
                double firstCouponPV = 100.0 * couponRate / periodsPerYear * nominalPeriods / Math.pow(growth, couponsAfterFirst + fraction);
                double future = 0;
                for (int k = 1; k <= remainingCoupons; k++)
                    future += 100.0 * couponRate / periodsPerYear / Math.pow(growth, k + couponsAfterFirst + fraction);
                // Accrued interest over accruedPeriods is subtracted to give the price without
                // accrued interest.
                result = redemptionPV + firstCouponPV + future - 100.0 * couponRate / periodsPerYear * accruedPeriods;
            }
        }
        return result;
    }

    /**
     * Shared argument reader for the treasury bill functions. It sets settlement, maturity and
     * eval.rate and checks rate > 0, settlement ≤ maturity, and that the basis 1 year fraction is
     * at most 1 (at most one year apart). On failure it sets error 6 on the first operand.
     */
    private boolean checkRateArgs(Evaluator eval, DateTimeValue settlement, DateTimeValue maturity, DateTimeValue work) {
        if(eval.checkArgs(3)) {
            Operand firstArg = eval.nextOperand();
            int nSettle = (int)firstArg.toNumber();
            Operand maturityArg = firstArg.next();
            int nMat = (int)maturityArg.toNumber();
            eval.rate = maturityArg.next().toNumber();
            // yearFrac runs only after the earlier tests pass, and here settlement ≤ maturity, so
            // its in-place swap can only happen on equal dates.
            if (settlement.setSerial(serialOf(eval, nSettle), 0) && maturity.setSerial(serialOf(eval, nMat), 0) && eval.rate > 0.0 && nSettle <= nMat && yearFrac(1, settlement, maturity, work) <= 1.0)
                return true;
            firstArg.setError((short)6);
        }
        return false;
    }

    /**
     * Shifts a start date by whole months into dt for Edate and Eomonth. A missing first operand
     * fails with error code 3 before the argument count is checked. The start serial counts in the
     * book's date system; in the 1900 system a start serial of 0 is read as 1.
     */
    private static boolean addMonthsTo(Evaluator eval, DateTimeValue dt) {
        // This first operand is only resolved and tested for emptiness; the start date and months
        // are then read from the next nextOperand() call.
        Operand firstArg = eval.nextOperand();
        firstArg.resolve(eval);
        if(firstArg.isEmpty()) {
            firstArg.setError((short)3);
            return false;
        }
        if(!eval.checkArgs(2))
            return false;
        Operand secondArg = eval.nextOperand();
        int startDate = (int)secondArg.toNumber();
        int months = (int)secondArg.next().toNumber();
        double base = CommonFunctions.dateBase(eval);
        // A start serial of 0 counts as 1 only when dateBase is 0.
        if(startDate == 0 && base == 0)
            startDate = 1;
        if(dt.setSerial(startDate + base, 0)) {
            // A day of 0 is normalized to the last day of the previous month: month 1 becomes
            // month 12 of the year before.
            if(dt.day == 0) {
                dt.month--;
                if(dt.month <= 0) {
                    dt.month = (short)(dt.month + 12);
                    dt.year--;
                }
                dt.day = DateTimeValue.daysInMonth(dt.month, dt.year);
            }
            // Months are added to the month number first; year and month are derived from this sum
            // below.
            int newMonth = dt.month + months;
            if(newMonth <= 0) {
                // A negative sum is refused when it would reach past the months counted from 1900.
                // With year 1905, month 2 and months -3, the sum -1 passes this test, becomes
                // month 11 of 1904 in the loop below, and the day is then capped.
                if(-newMonth >= (dt.year - 1900) * 12 + dt.month) {
                    secondArg.setError((short)6);
                    return false;
                }
                dt.month = (short)newMonth;
            }
            if(newMonth > 0) {
                // Month 11 plus 3 gives 14: (14-1)/12 adds one year and (14-1)%12+1 gives month 2.
                int newYear = dt.year + (newMonth - 1) / 12;
                dt.month = (short)((newMonth - 1) % 12 + 1);
                // Results past year 9999 set error 6 on the second operand.
                if(newYear > 9999) {
                    secondArg.setError((short)6);
                    return false;
                }
                dt.year = (short)newYear;
            }
            // Negative or zero months left from the branch above borrow whole years here.
            while (dt.month < 1) {
                dt.year = (short)(dt.year - 1);
                dt.month = (short)(dt.month + 12);
            }
            // The day is capped at the new month's length, so day 31 shifted into month 2 becomes
            // 28 or 29.
            short lastDay = DateTimeValue.daysInMonth(dt.month, dt.year);
            if(dt.day > lastDay)
                dt.day = lastDay;
            // A failed update falls through to error 6 on the second operand.
            if(dt.update())
                return true;
        }
        secondArg.setError((short)6);
        return false;
    }

    /**
     * Fraction of a year between two dates by basis. If start is later than end the two are
     * swapped in place, so the caller's date objects can come back exchanged.
     */
    static double yearFrac(int basis, DateTimeValue start, DateTimeValue end, DateTimeValue tmp) {
        double d = 0.0D;
        if (start.serial > end.serial) {
            double startDate = start.serial;
            start.setSerial(end.serial, 0);
            end.setSerial(startDate, 0);
        }
        switch (basis)
		{
		  // Basis 0 and any unknown basis use CouponUtil.dayCount over 360; basis 4 uses the other
		  // dayCount variant.
		  case 0:
		  default:
		    d = CouponUtil.dayCount(start, end, false) / 360D;
		    break;
		  case 4:
		    d = CouponUtil.dayCount(start, end, true) / 360D;
		    break;
		  // Actual days over 360: 90 days gives 0.25.
		  case 2:
			d = ((int)end.serial-(int)start.serial)/360D;
		    break;
		  // Actual days over 365: 73 days gives 0.2.
		  case 3:
			d = ((int)end.serial-(int)start.serial)/365D;
			break;
		  // Actual days over a year length chosen by how the span meets leap years: 366 or 365
		  // within one year, a rule for adjacent years, and an average year length for longer
		  // spans.
		  case 1:
		    double yearLength = 365D;
		    double days = end.serial - start.serial;
		    if(start.year == end.year)
		        yearLength = DateTimeValue.isLeapYear(start.year) ? 366D : 365D;
		    else
		    if(start.year + 1 == end.year) {
		        // Adjacent years starting in a leap year: a span of up to 365 days, or of exactly
		        // 366 days ending in January or February, uses 366 when it starts before March and
		        // 365 otherwise; longer spans use 365.5. When neither year is a leap year,
		        // yearLength stays 365.
		        if(DateTimeValue.isLeapYear(start.year))
		            yearLength = days <= 365D || days == 366D && end.month < 3 ? start.month < 3 ? 366D : 365D : 365.5D;
		        else if(DateTimeValue.isLeapYear(end.year))
		            yearLength = days <= 365D || days == 366D && start.month >= 3 ? end.month > 2 || end.month == 2 && end.day == 29 ? 366D : 365D : 365.5D;
		    } else {
		        // Three or more calendar years: each year from start to end inclusive is counted,
		        // along with each leap year among them.
		        double leapYears = 0.0D;
		        double years = 0.0D;
		        for (int y = start.year; y <= end.year; y++) {
					years+=1;
					if(DateTimeValue.isLeapYear(y))
					    leapYears += 1;
				}
		        // Years Y to Y+2 with one leap year give 365 + 1/3.
		        yearLength = 365D + leapYears/years;
		    }
		    // 548 days over 365.333 gives about 1.5.
		    d = days / yearLength;
		    break;
		}
      return d;
	}

    /**
     * True when dayOfMonth is the last day of that month, e.g. 30 for a 30-day month.
     */
    private boolean isDayOfMonth(int year, int month, int dayOfMonth)
	{
	  return DateTimeValue.daysInMonth(month, year) == dayOfMonth;
	}

	/**
	 * True only for the last day of February, 28 or 29 depending on the year.
	 */
	private boolean isEndOfFebruary(DateTimeValue v)
	{
	  short year = v.year;
	  short month = v.month;
	  short day = v.day;
	  return (month == 2) && (DateTimeValue.daysInMonth(month, year) == day);
	}

	/**
	 * Signed whole days from the first date to the second (second minus first), cut toward zero.
	 */
	private int dayDiff(DateTimeValue newDate, DateTimeValue oldDate)
	{
	  return (int)(oldDate.serial - newDate.serial);
	}

	/**
	 * Like dayDiff, but a negative span gives 0.
	 */
	private int dayDiffNonNeg(DateTimeValue newDate, DateTimeValue oldDate)
	{
	  double diff = oldDate.serial - newDate.serial;
	  if (diff < 0.0D) return 0;
	  return (int)diff;
	}

	/**
	 * 30/360 day count from newDate (start) to oldDate (end) with month-end rules. If both dates
	 * are the last day of February, the end becomes day 30. An end of 31 becomes 30 when the start
	 * is 30 or later. A start of 31, or a start on the last day of February, becomes 30. A
	 * negative result gives 0.
	 */
	private int days360(DateTimeValue newDate, DateTimeValue oldDate)
	{
	  short currentDay = newDate.day;
	  short currentMonth = newDate.month;
	  short currentYear = newDate.year;
	  short penultimateDay = oldDate.day;
	  short penultimateMonth = oldDate.month;
	  short penultimateYear = oldDate.year;
	  // Both dates on the last of February: the end counts as day 30, matching the start
	  // adjustment made below.
	  if ((isEndOfFebruary(oldDate)) && (isEndOfFebruary(newDate))) {
	    penultimateDay = 30;
	  }

	  // This test reads the start day before it is adjusted, so a start on day 30 or 31 pulls an
	  // end of 31 down to 30.
	  if ((penultimateDay == 31) && (currentDay >= 30)) {
	    penultimateDay = 30;
	  }
	  if (currentDay == 31) {
	    currentDay = 30;
	  }
	  if (isEndOfFebruary(newDate))
	  {
	    currentDay = 30;
	  }
	  // Start on 31 in month 1 and end on 31 in month 3 of the same year: both count as 30, giving
	  // 30*2 + 0 = 60.
	  double days = days360Raw(currentDay, currentMonth, currentYear, penultimateDay, penultimateMonth, penultimateYear);
	  if (days < 0.0D) {
	    return 0;
	  }
	  return (int)days;
	}

	/**
	 * 360 per year, 30 per month, plus the raw day difference; the result can be negative when the
	 * second date is earlier.
	 */
	private double days360Raw(int day1, int month1, int year1, int day2, int month2, int year2)
	{
	  return 360 * (year2 - year1) + 30 * (month2 - month1) + (day2 - day1);
	}

	/**
	 * The basis 0 count of daysByBasis, clamped at 0.
	 */
	private int daysBasis0(DateTimeValue newDate, DateTimeValue oldDate)
	{
	  double days = days360(newDate, oldDate);
	  if (days < 0.0D)
	  {
	    return 0;
	  }
	  return (int)days;
	}

	/**
	 * Basis 0 counts 30/360 days; every other basis counts actual days. Both give 0 when the span
	 * runs backward.
	 */
	private int daysByBasis(DateTimeValue newDate, DateTimeValue oldDate, int basis)
	{
	  if (basis == 0)
	  {
	    return daysBasis0(newDate, oldDate);
	  }
	  return dayDiffNonNeg(newDate, oldDate);
	}

/**
 * Returns a new date that is d moved by monthsToAdd months through GregorianCalendar; d itself is
 * not changed. When eom is set, the result is pinned to the last day of its month. The argument 6
 * is Calendar.DAY_OF_YEAR, 2 is MONTH, 5 is DAY_OF_MONTH and 1 is YEAR.
 */
private DateTimeValue addMonthsDate(DateTimeValue d, int monthsToAdd, boolean eom)
	{
	  int extra = 0;
	  // A month-end start is moved back one day before the month shift when eom is set; the day is
	  // then set to the month's end below.
	  if ((eom) && (isDayOfMonth(d.year, d.month, d.day)))
	  {
	    extra--;
	  }
	  // Calendar months count from 0, hence d.month - 1.
	  Calendar cal = new GregorianCalendar(d.year, d.month - 1, d.day);
	  cal.add(6, extra);
	  // Calendar.add for months keeps the day within the target month, so day 31 plus one month
	  // into a 30-day month gives 30.
	  cal.add(2, monthsToAdd);
	  if (eom) {
	    // cal.get(2) + 1 turns the Calendar month back into 1 to 12 to look up the month length.
	    cal.set(5, DateTimeValue.daysInMonth(cal.get(2) + 1, cal.get(1)));
	  }
	  double p = DateTimeValue.toSerial(cal);
	  DateTimeValue dt = new DateTimeValue(p);
	  dt.decodeWithDefaults(0);
	  return dt;
	}

	/**
	 * Number of steps of months months from start until the target is reached: for positive
	 * months, until reached or passed; for negative months, until the target is reached from
	 * above. It returns 0 when start is already there. Month end handling follows the target, or
	 * follows start when the target sits on day 29 or 30 of a longer month other than February.
	 * With 6-month steps and a target 13 months after start, the steps land at 6, 12 and 18
	 * months, giving 3.
	 */
	private int countPeriods(DateTimeValue target, DateTimeValue start, int months)
	{
	  short targetYear = target.year;
	  short targetMonth = target.month;
	  short targetDay = target.day;
	  short startYear = start.year;
	  short startMonth = start.month;
	  short startDay = start.day;
	  boolean eom = isDayOfMonth(targetYear, targetMonth, targetDay);
	  // Targets on the 29th or 30th of a longer month, other than February, may come from a
	  // month-end schedule, so month-end handling is taken from start instead.
	  if ((!eom) && (targetMonth != 2) && (targetDay > 28) && (targetDay < DateTimeValue.daysInMonth(targetMonth, targetYear)))
	  {
	    eom = isDayOfMonth(startYear, startMonth, startDay);
	  }
	  // Normalizes start onto the month end when eom holds; a zero-month shift leaves other dates
	  // unchanged.
	  DateTimeValue current = addMonthsDate(start, 0, eom);
	  int adjust = 0;
	  if (current.serial > start.serial) {
	    adjust++;
	  }
	  addMonthsDate(current, months, eom);
	  boolean reached = (current.serial > target.serial) || (current.serial == target.serial);
	  boolean passed = (target.serial > current.serial) || (target.serial == current.serial);
	  boolean done = months > 0 ? reached : passed;
	  int nbPer = 0;
	  // Each pass moves one period and counts it; the test is repeated after every step.
	  while (!done)
	  {
	    current = addMonthsDate(current, months, eom);
	    nbPer++;
	    reached = (current.serial > target.serial) || (current.serial == target.serial);
	    passed = (target.serial > current.serial) || (target.serial == current.serial);
	    done = months > 0 ? reached : passed;
	  }
	  return nbPer;
	}

	/**
	 * Dispatches on funcKind. Each case reads its operands in a fixed order and validates them. On
	 * success it writes the result onto an operand; otherwise it sets an error code (6 for range
	 * failures, or the one chosen by setArgError) and leaves the switch.
	 */
	@Override
	public void evaluate(Evaluator eval, int nArgs)
    {
		switch(funcKind) {
		case 0: {	// Accrint
	        // checkArgs sees only the required four operands here; par, frequency and basis are
	        // read below one by one.
	        if(!eval.checkArgs(4))
	            break;
	        Operand firstArg = eval.nextOperand();
	        int nIssue = (int)firstArg.toNumber();
	        Operand firstInterestArg = firstArg.next();
	        int nFirstInterest = (int)firstInterestArg.toNumber();
	        Operand settlementArg = firstInterestArg.next();
	        int nSettle = (int)settlementArg.toNumber();
	        // The issue must come strictly before settlement; the first interest date is only
	        // checked to form a valid date.
	        if(!eval.dateA.setSerial(serialOf(eval, nIssue), 0) || !eval.dateC.setSerial(serialOf(eval, nFirstInterest), 0) || !eval.dateB.setSerial(serialOf(eval, nSettle), 0) || nIssue >= nSettle)
	        {
	            firstArg.setError((short)6);
	            break;
	        }
	        Operand rateArg = settlementArg.next();
	        double rate = rateArg.toNumber();
	        double par = 1000D;
	        // An empty par operand keeps the default of 1000; a non-empty one that does not
	        // convert to a number fails with setArgError.
	        Operand secondArg = rateArg.next();
	        if(!secondArg.isEmpty())	{
	            if(!secondArg.toNumber(eval)) {
	                eval.setArgError(nArgs);
	                break;
	            }
	            par = secondArg.toNumber();
	        }
	        Operand tnReDat;
	        if(!(tnReDat = secondArg.next()).toNumber(eval)) {
	            eval.setArgError(nArgs);
	            break;
	        }
	        int freq = (int)tnReDat.toNumber();
	        int nBasis = 0;
	        // The basis is read only when all seven arguments are present; otherwise it stays 0.
	        if(nArgs == 7) {
	        	if(!(tnReDat = tnReDat.next()).toNumber(eval)) {
	        		eval.setArgError(nArgs);
	        		break;
	        	}
	        	nBasis = (int)tnReDat.toNumber();
	        }
	        // Frequency and basis are checked only after all operands are read, so an error here
	        // lands on the first operand.
	        if(rate <= 0.0D || par <= 0.0D || nBasis < 0 || nBasis > 4 || freq != 1 && freq != 2 && freq != 4)
	        {
	            firstArg.setError((short)6);
	            break;
	        }
	        // dateD anchors the coupon schedule. It is the first interest date when that comes
	        // after settlement, with any time part dropped. Otherwise it is that month and day one
	        // year past settlement's year.
	        if(eval.dateC.serial > eval.dateB.serial)
	            eval.dateD.setSerial((double)((int)eval.dateC.serial), 0);
	        else
	        {
	            eval.dateD.year = (short)(eval.dateB.year + 1);
	            eval.dateD.month = eval.dateC.month;
	            eval.dateD.day = eval.dateC.day;
	            // The 29th of February is moved to the 28th when the target year has no such day.
	            if(!DateTimeValue.isLeapYear((int)eval.dateD.year) && eval.dateD.month == 2 && eval.dateD.day == 29)
	                eval.dateD.day--;
	            eval.dateD.update();
	        }
	        double totalFraction = 0.0D;
	        // Walks coupon periods from the issue. Each pass adds the fraction of a period still
	        // to run from dateA, then moves dateA to the next coupon date.
	        while(eval.dateA.serial < eval.dateB.serial) {
	            double fraction = BondFunction.coupDaysNc(eval.dateA, eval.dateD, freq, nBasis, eval.dateWork) / BondFunction.coupDaysPeriod(eval.dateA, eval.dateD, freq, nBasis, eval.dateWork);
	            totalFraction += fraction;
	            nextCouponDate(eval.dateA, eval.dateD, freq, nBasis, eval.dateF);
	            DateTimeValue tempDate = eval.dateF;
	            // The Evaluator's dateA and dateF references are exchanged, not copied, so after
	            // this case those fields point at each other's former objects.
	            eval.dateF = eval.dateA;
	            eval.dateA = tempDate;
	        }
	        // If the last step passed settlement, the part of that period after settlement is
	        // taken back out.
	        if(eval.dateA.serial > eval.dateB.serial)
	            totalFraction -= BondFunction.coupDaysNc(eval.dateB, eval.dateD, freq, nBasis, eval.dateWork) / BondFunction.coupDaysPeriod(eval.dateB, eval.dateD, freq, nBasis, eval.dateWork);
	        // Accrued interest is par times rate times periods over frequency: 1000 * 0.1 * 0.5 /
	        // 2 = 25.
	        firstArg.setNumber(par * rate * totalFraction / (double)freq);
	        break;
		}
		case 1: { // Accrintm
	        // Issue goes to dateA and maturity to dateB; maturity must come strictly after issue.
	        if(!eval.checkArgs(3))
	            break;
	        Operand firstArg = eval.nextOperand();
	        int nIssue = (int)firstArg.toNumber();
	        Operand maturityArg = firstArg.next();
	        int nMat = (int)maturityArg.toNumber();
	        if(!eval.dateA.setSerial(serialOf(eval, nIssue), 0) || !eval.dateB.setSerial(serialOf(eval, nMat), 0) || nIssue >= nMat)
	        {
	            firstArg.setError((short)6);
	            break;
	        }
	        Operand rateArg = maturityArg.next();
	        double rate = rateArg.toNumber();
	        double par = 1000D;
	        int nBasis = 0;
	        // Par is read only with four or more arguments and basis only with five; an empty par
	        // operand keeps 1000.
	        if(nArgs > 3)
	        {
	            Operand secondArg = rateArg.next();
	            if(!secondArg.isEmpty())
	            {
	                if(!secondArg.toNumber(eval))
	                {
	                    eval.setArgError(nArgs);
	                    break;
	                }
	                par = secondArg.toNumber();
	            }
	            if(nArgs > 4)
	            {
	                Operand tnReDat;
	                if(!(tnReDat = secondArg.next()).toNumber(eval))
	                {
	                    eval.setArgError(nArgs);
	                    break;
	                }
	                nBasis = (int)tnReDat.toNumber();
	            }
	        }
	        if(rate <= 0.0D || par <= 0.0D || nBasis < 0 || nBasis > 4)
	        {
	            firstArg.setError((short)6);
	            break;
	        }
	        // Interest over the whole span at the basis year fraction: 1000 * 0.05 * 0.5 = 25.
	        firstArg.setNumber(par * rate * yearFrac(nBasis, eval.dateA, eval.dateB, eval.dateWork));
	        break;
		}
		case 2: { // Amordegrc
	        if(!eval.checkArgs(nArgs))
	            break;
	        Operand arg = eval.nextOperand();
	        Operand cur = arg;
	        double cost = cur.toNumber();	// depreciation cost
	        int purchaseDate = (int)(cur = cur.next()).toNumber();
	        int firstPeriod = (int)(cur = cur.next()).toNumber();
	        double salvage = (cur = cur.next()).toNumber();
	        int pn = (int)(cur = cur.next()).toNumber();
	        double rate = (cur = cur.next()).toNumber();
	        // X is 1/rate: rate 0.15 gives about 6.67.
	        double X = 1.0D / rate;
	        // The basis is read only when a seventh operand exists; otherwise it is 0.
	        if(nArgs == 7)
	        	eval.basis = (int)cur.next().toNumber();
	        else
	        	eval.basis = 0;
	        // Basis 2 is refused, as are purchase dates not strictly before the first period end.
	        // 1/rate values below 3 or strictly between 4 and 5 are also refused.
	        if(!eval.dateB.setSerial(serialOf(eval, purchaseDate), 0) || !eval.dateD.setSerial(serialOf(eval, firstPeriod), 0) || pn < 0 || rate < 0.0D || salvage < 0.0D || 
	        		cost <= 0.0D || eval.basis < 0 || eval.basis == 2 || eval.basis > 4 || X<3 || (X>4 && X<5) || purchaseDate >= firstPeriod)
	        {
	            arg.setError((short)6);
	            break;
	        }
	        // 1/rate up to 4 takes coefficient 1.5, above 4 up to 6 takes 2, and above 6 takes
	        // 2.5; rate 0.15 gives 6.67, so 2.5.
	        double coef = X > 4.0 ? (X > 6.0 ? 2.5 : 2.0) : 1.5;
	        double amort = 0.0;
	        // f is the first period's fraction of a year, from purchase to the end of the first
	        // period.
	        double f = yearFrac(eval.basis, eval.dateB, eval.dateD, eval.dateWork);
	        // Basis 1 replaces it with the day count divided by the purchase year's length, 366 or
	        // 365.
	        if (eval.basis == 1) {
	            f = ((double)firstPeriod - (double)purchaseDate) / (DateTimeValue.isLeapYear(eval.dateB.year) ? 366.0 : 365.0);
	        }
	        // The life in whole periods is 1/rate truncated: 6.67 gives 6.
	        int life = (int)X;
	        int i = 0;
	        double z;
	        while (true)
	        {
	        	// cost is the running book value, reduced each pass. Cost 2400, rate 0.15, f 0.5
	        	// and coefficient 2.5 give 450 in period 0; the next period gives 1950 * 0.15 *
	        	// 2.5 = 731.25.
	        	double deps = cost * rate * (i == 0 ? f : 1.0) * coef;
	        	// The second to last period of the life takes half the remaining value, and the
	        	// last period takes all of it.
	        	if (i == life - 1) {
	        		deps = cost * 0.5;
	        	} 
        		else 
        			if (i == life) 
        				deps = cost;
	            // Each period's amount is rounded to a whole number before being subtracted, so
	            // 731.25 becomes 731.
	            z = Math.round(deps);
	            // The test uses the value before this period's charge; a value already below
	            // salvage gives 0 for the requested period.
	            if (cost < salvage)
	            {
	            	z = 0.0;
	            	break;
	            }
	            cost -= z;
	            // Stops at the requested period pn, leaving z as that period's charge.
	            if (i == pn) {
	            	break;
	            }
	            i++;
	        }
	        arg.setNumber(z);
	        break;
		}
		case 3: { // Amorlinc
	        if(!eval.checkArgs(nArgs))
	            break;
	        Operand arg = eval.nextOperand();
	        Operand cur = arg;
	        double cost = cur.toNumber();
	        int purchaseDate = (int)(cur = cur.next()).toNumber();
	        int firstPeriod = (int)(cur = cur.next()).toNumber();
	        double salvage = (cur = cur.next()).toNumber();
	        int pn = (int)(cur = cur.next()).toNumber();
	        double rate = (cur = cur.next()).toNumber();
	        // The basis comes from a seventh operand when present, else 0; basis 2 is refused
	        // below.
	        eval.basis = (nArgs == 7) ? (int)cur.next().toNumber() : 0;
	        if(!eval.dateB.setSerial(serialOf(eval, purchaseDate), 0) || !eval.dateD.setSerial(serialOf(eval, firstPeriod), 0) || pn < 0 || rate < 0.0D || salvage < 0.0D || 
        		cost <= 0.0D || eval.basis < 0 || eval.basis == 2 || eval.basis > 4 || purchaseDate >= firstPeriod)
	        {
	            arg.setError((short)6);
	            break;
	        }
	        // cost stays the original cost, so every full period charges the same amount, while
	        // accCost tracks the book value.
	        double depOfPeriod = 0.0;
	        double accCost = cost;
	        double f = yearFrac(eval.basis, eval.dateB, eval.dateD, eval.dateWork);
	        if (eval.basis == 1) {
	            f = ((double)firstPeriod - (double)purchaseDate) / (DateTimeValue.isLeapYear(eval.dateB.year) ? 366.0 : 365.0);
	        }
	        // Straight line: period 0 is prorated by f, and later periods take cost * rate each
	        // (2400 * 0.15 = 360; 180 with f 0.5). The period that would take the book value
	        // below salvage is cut to what is left above it, and periods after that give 0.
	        for (int i = 0; i <= pn ; i++) {	        	
	        	depOfPeriod = cost * rate * (i == 0 ? f : 1.0); 
	        	accCost -= depOfPeriod;
	            if (accCost < salvage) {
	            	depOfPeriod -= salvage-accCost;
	            }
	            if (depOfPeriod <= 0) {
	            	depOfPeriod = 0.0;
	            	break;
	            }
	            if (i == pn) {
	            	break;
	            }
	        }
	        arg.setNumber(depOfPeriod);
	        break;
		}
		case 4: // Coupdaybs
	        if(!checkCouponArgs(eval, nArgs))
	            break;
	        // Each coupon function writes its result onto the operand returned by the next
	        // nextOperand() call.
	        eval.nextOperand().setNumber(coupDaysBs(eval.dateB, eval.dateD, eval.frequency, eval.basis, eval.dateWork));
	        break;
	    case 5: // Coupdays
	        if(!checkCouponArgs(eval, nArgs))
	            break;
	        eval.nextOperand().setNumber(coupDaysPeriod(eval.dateB, eval.dateD, eval.frequency, eval.basis, eval.dateWork));
	        break;
	    case 6: // Coupdaysnc
	        if(!checkCouponArgs(eval, nArgs))
	            break;
	        eval.nextOperand().setNumber(coupDaysNc(eval.dateB, eval.dateD, eval.frequency, eval.basis, eval.dateWork));
	        break;
	    case 7: // Coupncd
	        if(!checkCouponArgs(eval, nArgs))
	            break;
	        // The coupon date is turned back into the book's date system by subtracting dateBase;
	        // a failed date calculation gives error 6.
	        if(nextCouponDate(eval.dateB, eval.dateD, eval.frequency, eval.basis, eval.dateWork))
	            eval.nextOperand().setNumber(eval.dateWork.serial - CommonFunctions.dateBase(eval));
	        else
	            eval.nextOperand().setError((short)6);
	        break;
	    case 8: // Coupnum
	        if(!checkCouponArgs(eval, nArgs))
	            break;
	        // The count comes from couponCount as a whole number of coupons.
	        eval.nextOperand().setNumber(couponCount(eval.dateB, eval.dateD, eval.frequency, eval.basis, eval.dateWork));
	        break;
	    case 9: // Couppcd
	        if(!checkCouponArgs(eval, nArgs))
	            break;
	        if(prevCouponDate(eval.dateB, eval.dateD, eval.frequency, eval.basis, eval.dateWork))
	            eval.nextOperand().setNumber(eval.dateWork.serial - CommonFunctions.dateBase(eval));
	        else
	            eval.nextOperand().setError((short)6);
	        break;
	    case 10: // Cumipmt
	    case 11: { // Cumprinc
	         if(!eval.checkArgs(nArgs))
	            break;
	         Operand firstArg = eval.nextOperand();
	         Operand cur = firstArg;
	         double rate = cur.toNumber();
	         int nPer = (int)(cur = cur.next()).toNumber();
	         double pv = (cur = cur.next()).toNumber();
	         int startPeriod = (int)(cur = cur.next()).toNumber();
	         int endPeriod = (int)(cur = cur.next()).toNumber();
	         int t = (int)(cur = cur.next()).toNumber();
	         // Rate and present value must be positive, type must be 0 or 1, and the period range
	         // must lie between 1 and nPer.
	         if(rate <= 0.0D || pv <= 0.0D || nPer <= 0 || t != 0 && t != 1 || 
             eval.basis < 0 || eval.basis > 4 || startPeriod < 1 || endPeriod < startPeriod || endPeriod > nPer)
	         {
	             firstArg.setError((short)6);
	             break;
	         }
	         // fillBond leaves the periodic payment in firstArg.number; the operand is
	         // overwritten with the result only at the end.
	         CouponUtil.fillBond(firstArg, rate, nPer, pv, null, t == 1);
	         if(firstArg.isError())
	             break;
	         double payment = firstArg.number;
	         double retval = 0.0D;
	         // The loop starts at period 1 even when startPeriod is later, so pv carries the
	         // balance forward through the earlier periods.
	         for(int i = 1; i <= endPeriod; i++) {	        	 
	             // Interest is -pv * rate, except in period 1 when payments are due at the start
	             // (type 1), which carries no interest.
	             double udi = t != 1 || i != 1 ? -pv * rate : 0.0D;
	             // The principal part of the payment is what is left after interest, and it moves
	             // the balance pv.
	             double om = payment - udi;	             
	             pv += om;	           	          
	             // Periods from startPeriod to endPeriod are summed: principal for kind 11 and
	             // interest for kind 10.
	             if(i >= startPeriod)
	                 if(funcKind == 11)	 //check if called by Cumprinc
	                     retval += om;
	                 else
	                     retval += udi;
	         }

	         firstArg.setNumber(retval);
	         break;
	    }
	    case 12: { // Disc
	        if(!eval.checkArgs(nArgs))
	            break;
	        Operand firstArg = eval.nextOperand();
	        Operand cur = firstArg;
	        int nSettle = (int)cur.toNumber();
	        int nMat = (int)(cur = cur.next()).toNumber();
	        double price = (cur = cur.next()).toNumber();
	        double redemption = (cur = cur.next()).toNumber();
	        int basis = nArgs == 5 ? (int)cur.next().toNumber() : 0;
	        if(!eval.dateB.setSerial(serialOf(eval, nSettle), 0) || !eval.dateD.setSerial(serialOf(eval, nMat), 0) || price <= 0 || redemption <= 0 || 
	           basis < 0 || basis > 4 || nSettle>=nMat)
	        {
	            firstArg.setError((short)6);
	            break;
	        }
	        // yearFrac may swap dateB and dateD in place, but nSettle < nMat has already been
	        // checked, so no swap happens here.
	        double f = yearFrac(basis, eval.dateB, eval.dateD, eval.dateWork);
	        // Discount rate as the gain over redemption per year: (100 - 98)/(100 * 0.5) = 0.04.
	        f = (redemption-price) / (redemption * f);
	        firstArg.setNumber(f);	        
	        break;
	    }
	    case 13: { // Duration
	        if(!eval.checkArgs(nArgs))
	             break;
	         Operand firstArg = eval.nextOperand();
	         Operand cur = firstArg;
	         int nSettle = (int)cur.toNumber();
	         int nMat = (int)(cur = cur.next()).toNumber();
	         double nRate = (cur = cur.next()).toNumber();
	         double nYield = (cur = cur.next()).toNumber();
	         eval.frequency = (int)(cur = cur.next()).toNumber();
	         eval.basis = nArgs == 6 ? (int)cur.next().toNumber() : 0;
	         // Only the date conversions are checked first; negative rate or yield, and then
	         // frequency, basis and date order, are checked in the next two steps.
	         if(!eval.dateB.setSerial(serialOf(eval, nSettle), 0) || !eval.dateD.setSerial(serialOf(eval, nMat), 0))
	         {
	             firstArg.setError((short)6);
	             break;
	         }
	         if (nRate < 0. || nYield < 0) {
	        	 firstArg.setError((short)6);
	             break;	        	 
	         }
	         if(eval.frequency != 1 && eval.frequency != 2 && eval.frequency != 4 || eval.basis < 0 || eval.basis > 4 || nSettle >= nMat) {
	        	 firstArg.setError((short)6);
	             break;
	         }
	         // The result is YieldMath.durationOf through calcBondPrice.
	         firstArg.setNumber(calcBondPrice(eval, nRate, nYield));
	         break;
	    }
		case 14: { // Effect
	        if(!eval.checkArgs(2))
	            break;
	        Operand firstArg = eval.nextOperand();
	        double nominalRate = firstArg.toNumber();
	        int nPer = (int)firstArg.next().toNumber();
	        if(nominalRate <= 0.0D || nPer < 1)
	        {
	            firstArg.setError((short)6);
	            break;
	        }
	        // The period count is truncated to int: 0.12 over 12 periods gives 1.01^12 - 1 =
	        // 0.1268.
	        firstArg.setNumber(Math.pow(1.0D + nominalRate / (double)nPer, nPer) - 1.0D);
	        break;
		}
	    // Intrate and Yielddisc share the formula (redemption - investment)/(investment * year
	    // fraction): 100 against 98 over half a year gives 2/49 = 0.0408.
	    case 15: // Intrate
	    case 30: { // Yielddisc
	        if(!eval.checkArgs(nArgs))
	            break;
	         Operand firstArg = eval.nextOperand();
	         Operand cur = firstArg;
	         int iSettle = (int)cur.toNumber();
	         int iMat = (int)(cur = cur.next()).toNumber();
	         double pInvest = (cur = cur.next()).toNumber();
	         double pReDat = (cur = cur.next()).toNumber();
	         int basis = nArgs == 5 ? (int)cur.next().toNumber() : 0;
	         if(!eval.dateB.setSerial(serialOf(eval, iSettle), 0) || !eval.dateD.setSerial(serialOf(eval, iMat), 0) || pInvest <= 0 || pReDat <=0 || 
	           basis < 0 || basis > 4 || iSettle >= iMat)
	         {
	             firstArg.setError((short)6);
	             break;
	         }
	        double f = yearFrac(basis, eval.dateB, eval.dateD, eval.dateWork);
	        firstArg.setNumber((pReDat-pInvest) / (pInvest * f));	        
	        break;
	    }
	    case 16: { // Mduration
	        if(!eval.checkArgs(nArgs))
	            break;
	        Operand firstArg = eval.nextOperand();
	        Operand cur = firstArg;
	        int nSettle = (int)cur.toNumber();
	        int nMat = (int)(cur = cur.next()).toNumber();
	        double nRate = (cur = cur.next()).toNumber();
	        double nYield = (cur = cur.next()).toNumber();
	        eval.frequency = (int)(cur = cur.next()).toNumber();
	        eval.basis = nArgs == 6 ? (int)cur.next().toNumber() : 0;
	        if(!eval.dateB.setSerial(serialOf(eval, nSettle), 0) || !eval.dateD.setSerial(serialOf(eval, nMat), 0) || nRate < 0.0D || nYield < 0.0D || 
	           	eval.frequency != 1 && eval.frequency != 2 && eval.frequency != 4 || eval.basis < 0 || eval.basis > 4 || nSettle>=nMat)
	        {
	             firstArg.setError((short)6);
	             break;
	        }
	        // Duration divided by 1 + yield/frequency: duration 4 at yield 0.08 paid twice a year
	        // gives 4/1.04 = 3.846.
	        firstArg.setNumber(calcBondPrice(eval, nRate, nYield) / (1.0D + nYield / (double)eval.frequency));
	        break;
	    }
	    case 17: { // Nominal
	        if(!eval.checkArgs(2))
	            break;
	        Operand firstArg = eval.nextOperand();
	        double effectRate = firstArg.toNumber();
	        double pPer = firstArg.next().toNumber();
	        // A positive period count within the long range is truncated toward zero, so 12.9
	        // becomes 12.
	        if(pPer < 9.223372036854776E18D && pPer > 0.0D)
	            pPer = (long)pPer;
	        if(effectRate <= 0.0D || pPer < 1.0D)
	        {
	            firstArg.setError((short)6);
	            break;
	        }
	        // Inverse of Effect: 12 * (1.1268^(1/12) - 1) gives about 0.12.
	        firstArg.setNumber(pPer * (Math.pow(effectRate + 1.0D, 1.0D / pPer) - 1.0D));
	        break;
	    }
	    case 18: { // Oddfprice
	        if(!eval.checkArgs(nArgs))
	            break;
	        Operand firstArg = eval.nextOperand();
	        Operand cur = firstArg;
	        int iSettle = (int)cur.toNumber();
	        int iMat = (int)(cur = cur.next()).toNumber();
	        int nIssue = (int)(cur = cur.next()).toNumber();
	        int nFirstCoup = (int)(cur = cur.next()).toNumber();
	        double nRate = (cur = cur.next()).toNumber();
	        double nYield = (cur = cur.next()).toNumber();
	        double nRedemp = (cur = cur.next()).toNumber();
	        eval.frequency = (int)(cur = cur.next()).toNumber();
	        eval.basis = nArgs == 9 ? (int)cur.next().toNumber() : 0;
	        // Dates must run issue ≤ settlement < first coupon < maturity; dateA holds the issue,
	        // dateB settlement, dateC the first coupon and dateD maturity.
	        if(!eval.dateB.setSerial(serialOf(eval, iSettle), 0) || !eval.dateD.setSerial(serialOf(eval, iMat), 0) || !eval.dateA.setSerial(serialOf(eval, nIssue), 0) || 
	          	!eval.dateC.setSerial(serialOf(eval, nFirstCoup), 0) || nRate < 0 || nYield < 0 || nRedemp <= 0 || 
	               eval.frequency != 1 && eval.frequency != 2 && eval.frequency != 4 || eval.basis < 0 || eval.basis > 4 || nIssue>iSettle || iSettle>=nFirstCoup ||  nFirstCoup>=iMat)
	        {
	            firstArg.setError((short)6);
	            break;
	        }
	        // Mode 1 prepares the odd first period state before the pricing call.
	        if(!setupCoupon(eval, 1))
	        {
	            firstArg.setError((short)6);
	            break;
	        }	        
	        firstArg.setNumber(bondPriceAt(eval, nRate, nYield, nRedemp, 1));
	        break;
	    }
	    case 19: { // Oddfyield
	         if(!eval.checkArgs(nArgs))
	             break;
	         Operand firstArg = eval.nextOperand();
	         Operand cur = firstArg;
	         int iSettle = (int)cur.toNumber();
	         int iMat = (int)(cur = cur.next()).toNumber();
	         int nIssue = (int)(cur = cur.next()).toNumber();
	         int nFirstCoup = (int)(cur = cur.next()).toNumber();
	         double nRate = (cur = cur.next()).toNumber();
	         double pPr = (cur = cur.next()).toNumber();
	         double nRedemp = (cur = cur.next()).toNumber();
	         eval.frequency = (int)(cur = cur.next()).toNumber();
	         eval.basis = nArgs == 9 ? (int)cur.next().toNumber() : 0;
	         if(!eval.dateB.setSerial(serialOf(eval, iSettle), 0) || !eval.dateD.setSerial(serialOf(eval, iMat), 0) || !eval.dateA.setSerial(serialOf(eval, nIssue), 0) || 
	           !eval.dateC.setSerial(serialOf(eval, nFirstCoup), 0) || nRate < 0.0D || pPr <= 0.0D || nRedemp <= 0.0D || 
	           	eval.frequency != 1 && eval.frequency != 2 && eval.frequency != 4 || eval.basis < 0 || eval.basis > 4 || nIssue>iSettle || iSettle>=nFirstCoup ||  nFirstCoup>=iMat)
	         {
	             firstArg.setError((short)6);
	             break;
	         }
	         // Same dates and checks as Oddfprice, but the price is an input and solveYield
	         // searches for the yield that produces it.
	         if(setupCoupon(eval, 1))
	             firstArg.setNumber(solveYield(eval, nRate, pPr, nRedemp, 1));
	         else
	             firstArg.setError((short)6);
	         break;
	    }
	    case 20: { // Oddlprice
	        if(!eval.checkArgs(nArgs))
	            break;
	        Operand firstArg = eval.nextOperand();
	        Operand cur = firstArg;
	        int iSettle = (int)cur.toNumber();
	        int iMat = (int)(cur = cur.next()).toNumber();
	        int ratdue = (int)(cur = cur.next()).toNumber();
	        double rate = (cur = cur.next()).toNumber();
	        double yield = (cur = cur.next()).toNumber();
	        double redemption = (cur = cur.next()).toNumber();
	        eval.frequency = (int)(cur = cur.next()).toNumber();
	        eval.basis = nArgs == 8 ? (int)cur.next().toNumber() : 0;
	        // Last interest must be on or before settlement, and settlement before maturity. The
	        // yield is passed as yieldOrPrice in mode 0.
	        if(!eval.dateB.setSerial(serialOf(eval, iSettle), 0) || !eval.dateD.setSerial(serialOf(eval, iMat), 0) || !eval.dateC.setSerial(serialOf(eval, ratdue), 0) || rate < 0.0D || yield < 0.0D || redemption <= 0.0D || 
	                eval.frequency != 1 && eval.frequency != 2 && eval.frequency != 4 || eval.basis < 0 || eval.basis > 4 || ratdue>iSettle || iSettle>=iMat)
	        {
	            firstArg.setError((short)6);
	            break;
	        }
	        firstArg.setNumber(calcOddLastPrice(eval, 0, redemption, rate, yield));
	        break;
	    }
	    case 21: { // Oddlyield
	        if(!eval.checkArgs(nArgs))
	             break;
	        Operand firstArg = eval.nextOperand();
	        Operand cur = firstArg;
	        int iSettle = (int)cur.toNumber();
	        int iMat = (int)(cur = cur.next()).toNumber();
	        int ratdue = (int)(cur = cur.next()).toNumber();
	        double rate = (cur = cur.next()).toNumber();
	        double pr = (cur = cur.next()).toNumber();
	        double redemption = (cur = cur.next()).toNumber();
	        eval.frequency = (int)(cur = cur.next()).toNumber();
	        eval.basis = nArgs == 8 ? (int)cur.next().toNumber() : 0;
	        if(!eval.dateB.setSerial(serialOf(eval, iSettle), 0) || !eval.dateD.setSerial(serialOf(eval, iMat), 0) || !eval.dateC.setSerial(serialOf(eval, ratdue), 0) || rate < 0.0D || pr <= 0.0D || redemption <= 0.0D || 
	                eval.frequency != 1 && eval.frequency != 2 && eval.frequency != 4 || eval.basis < 0 || eval.basis > 4 || ratdue > iSettle || iSettle >= iMat)
	        {
	             firstArg.setError((short)6);
	             break;
	        }
	        // Mode 1 turns the price pr into a yield.
	        firstArg.setNumber(calcOddLastPrice(eval, 1, redemption, rate, pr));
	        break;
	    }
	    // Regular coupon bond: setupCoupon mode 0 builds the schedule state that bondPriceAt mode
	    // 0 uses.
	    case 22: { // Price
	        if(!eval.checkArgs(nArgs))
	            break;
	        Operand firstArg = eval.nextOperand();
	        Operand cur = firstArg;
	        int nSettle = (int)cur.toNumber();
	        int nMat = (int)(cur = cur.next()).toNumber();
	        double rate = (cur = cur.next()).toNumber();
	        double yield = (cur = cur.next()).toNumber();
	        double redemption = (cur = cur.next()).toNumber();
	        eval.frequency = (int)(cur = cur.next()).toNumber();
	        eval.basis = nArgs == 7 ? (int)cur.next().toNumber() : 0;
	        if(!eval.dateB.setSerial(serialOf(eval, nSettle), 0) || !eval.dateD.setSerial(serialOf(eval, nMat), 0) || rate < 0 || yield < 0 || redemption <= 0 || 
	                eval.frequency != 1 && eval.frequency != 2 && eval.frequency != 4 || eval.basis < 0 || eval.basis > 4 || nSettle>=nMat)
	        {
	            firstArg.setError((short)6);
	            break;
	        }
	        if(!setupCoupon(eval, 0))
	        {
	            firstArg.setError((short)6);
	            break;
	        }
	        firstArg.setNumber(bondPriceAt(eval, rate, yield, redemption, 0));
	        break;
	    }
	    case 23: { // Pricedisc
	        if(!eval.checkArgs(nArgs))
	            break;
	        Operand firstArg = eval.nextOperand();
	        Operand cur = firstArg;
	        int iSettle = (int)cur.toNumber();
	        int iMat = (int)(cur = cur.next()).toNumber();
	        double discount = (cur = cur.next()).toNumber();
	        double redemption = (cur = cur.next()).toNumber();
	        int basis = nArgs == 5 ? (int)cur.next().toNumber() : 0;
	        if(!eval.dateB.setSerial(serialOf(eval, iSettle), 0) || !eval.dateD.setSerial(serialOf(eval, iMat), 0) || discount <= 0 || redemption <=0 || 
	           basis < 0 || basis > 4 || iSettle >= iMat)
	        {
	             firstArg.setError((short)6);
	             break;
	         }
	        // Redemption less the discount over the span: 100 - 0.05 * 100 * 0.5 = 97.5.
	        firstArg.setNumber(redemption - discount * redemption * BondFunction.yearFrac(basis, eval.dateB, eval.dateD, eval.dateWork));
	        break;
	    }
	    case 24: { // Pricemat	
	    	if(!eval.checkArgs(nArgs))
	    		break;
	    	Operand firstArg = eval.nextOperand();
	    	Operand cur = firstArg;
	    	int iSettle = (int)cur.toNumber();
	    	int iMat = (int)(cur = cur.next()).toNumber();
	    	int theIssue = (int)(cur = cur.next()).toNumber();
	    	double rate = (cur = cur.next()).toNumber();
	    	double yield = (cur = cur.next()).toNumber();
	    	int basis = nArgs == 6 ? (int)cur.next().toNumber() : 0;
	    	if(!eval.dateB.setSerial(serialOf(eval, iSettle), 0) || !eval.dateD.setSerial(serialOf(eval, iMat), 0) || !eval.dateA.setSerial(serialOf(eval, theIssue), 0) || rate < 0 || yield < 0 || 
	    			basis < 0 || basis > 4 || iSettle >= iMat)
	    	{
	    		firstArg.setError((short)6);
	    		break;
	    	}
	    	// Fractions from settlement to maturity, issue to maturity and issue to settlement,
	    	// all by basis.
	    	double settleToMat = BondFunction.yearFrac(basis, eval.dateB, eval.dateD, eval.dateWork);
	    	// With issue to maturity 1.0, rate 0.06, yield 0.05, settlement to maturity 0.5 and
	    	// issue to settlement 0.5: 106/1.025 - 3 = 100.41.
	    	firstArg.setNumber((100D + BondFunction.yearFrac(basis, eval.dateA, eval.dateD, eval.dateWork) * rate * 100D) / (1.0D + settleToMat * yield)
	    			- BondFunction.yearFrac(basis, eval.dateA, eval.dateB, eval.dateWork) * rate * 100D);
	    	break;
	    }
	    case 25: { // Received
	        if(!eval.checkArgs(nArgs))
	             break;
	         Operand firstArg = eval.nextOperand();
	         Operand cur = firstArg;
	         int iSettle = (int)cur.toNumber();
	         int iMat = (int)(cur = cur.next()).toNumber();
	         double pInvest = (cur = cur.next()).toNumber();
	         double discount = (cur = cur.next()).toNumber();
	         int basis = nArgs == 5 ? (int)cur.next().toNumber() : 0;
	         if(!eval.dateB.setSerial(serialOf(eval, iSettle), 0) || !eval.dateD.setSerial(serialOf(eval, iMat), 0) || pInvest <= 0.0D || discount <= 0.0D || 
	           basis < 0 || basis > 4 || iSettle >= iMat)
	         {
	             firstArg.setError((short)6);
	             break;
	         }
	        // Amount at maturity for an investment bought at a discount: 1000/(1 - 0.05 * 0.5) =
	        // 1025.64.
	        firstArg.setNumber(pInvest / (1.0D - discount * BondFunction.yearFrac(basis, eval.dateB, eval.dateD, eval.dateWork)));
	        break;
	    }
	    case 26: // Tbilleq
	        // Bond-equivalent yield over the actual days held: rate 0.05 over 180 days gives
	        // 18.25/(360 - 9) = 0.052.
	        if(checkRateArgs(eval, eval.dateB, eval.dateD, eval.dateWork))
	             eval.nextOperand().setNumber(365.0D * eval.rate / (360.0D - eval.rate * (eval.dateD.serial - eval.dateB.serial)));
	        break;
	    case 27: // Tbillprice
	        // Price per 100 of face from the discount rate over actual days: 100 * (1 - 0.05 *
	        // 180/360) = 97.5.
	        if(checkRateArgs(eval, eval.dateB, eval.dateD, eval.dateWork))
	             eval.nextOperand().setNumber(100.0D * (1.0D - (eval.rate * (eval.dateD.serial - eval.dateB.serial)) / 360.0D));
	        break;
	    case 28: // Tbillyield
	    	if(checkRateArgs(eval, eval.dateB, eval.dateD, eval.dateWork)) {
	    		// Here eval.rate holds the price. Equal dates pass checkRateArgs but are refused
	    		// here, to avoid dividing by zero days. A price of 98 over 180 days gives 2/98 * 2
	    		// = 0.0408.
	    		if(eval.dateD.serial > eval.dateB.serial)
	    			eval.nextOperand().setNumber((100-eval.rate)/eval.rate * (360D / (eval.dateD.serial - eval.dateB.serial)));
	    		else
	    			eval.nextOperand().setError((short)6);
	    	}
	        break;
	    case 29: { // Yield	
	    	if(!eval.checkArgs(nArgs))
	    		break;
	    	Operand firstArg = eval.nextOperand();
	    	Operand cur = firstArg;
	    	int nSettle = (int)cur.toNumber();
	    	int nMat = (int)(cur = cur.next()).toNumber();
	    	double rate = (cur = cur.next()).toNumber();
	    	double pPr = (cur = cur.next()).toNumber();
	    	double nRedemp = (cur = cur.next()).toNumber();
	    	eval.frequency = (int)(cur = cur.next()).toNumber();
	    	eval.basis = nArgs == 7 ? (int)cur.next().toNumber() : 0;
	        if(!eval.dateB.setSerial(serialOf(eval, nSettle), 0) || !eval.dateD.setSerial(serialOf(eval, nMat), 0) || rate < 0 || pPr <= 0 || nRedemp <= 0 || 
	                eval.frequency != 1 && eval.frequency != 2 && eval.frequency != 4 || eval.basis < 0 || eval.basis > 4 || nSettle>=nMat)
	    	{
	    		firstArg.setError((short)6);
	    		break;
	    	}
	    	// The yield comes from YieldMath.yieldOf on the same settlement, maturity, frequency
	    	// and basis that Price takes.
	    	firstArg.setNumber(YieldMath.yieldOf(eval.dateB, eval.dateD, rate, pPr, nRedemp, eval.frequency, DayBasis.of(eval.basis)));
	    	break;
	    }
	    case 31: { // Yieldmat
	    	if(!eval.checkArgs(nArgs))
	    		break;
	    	Operand firstArg = eval.nextOperand();
	    	Operand cur = firstArg;
	    	int nSettle = (int)cur.toNumber();
	    	int nMat = (int)(cur = cur.next()).toNumber();
	    	int nIssue = (int)(cur = cur.next()).toNumber();
	    	double nRate = (cur = cur.next()).toNumber();
	    	double price = (cur = cur.next()).toNumber();
	    	int basis = nArgs == 6 ? (int)cur.next().toNumber() : 0;
	    	// Unlike Pricemat, the issue must come strictly before settlement.
	    	if(!eval.dateB.setSerial(serialOf(eval, nSettle), 0) || !eval.dateD.setSerial(serialOf(eval, nMat), 0) || !eval.dateA.setSerial(serialOf(eval, nIssue), 0) || nRate < 0.0D || price <= 0.0D || 
	    			basis < 0 || basis > 4 || nIssue >= nSettle || nSettle >= nMat)
	      	{
	    		firstArg.setError((short)6);
	      		break;
	      	}
	    	// With DIM and A the fractions from issue to maturity and to settlement, the result is
	    	// ((100 + DIM*rate*100)/(price + A*rate*100) - 1) / (DIM - A).
	    	double issueToMat = BondFunction.yearFrac(basis, eval.dateA, eval.dateD, eval.dateWork);
	    	double issueToSettle = BondFunction.yearFrac(basis, eval.dateA, eval.dateB, eval.dateWork);
	    	// Price 100, rate 0.06, DIM 1 and A 0.5 give (106/103 - 1)/0.5 = 0.0583.
	    	firstArg.setNumber((1D / (issueToMat - issueToSettle)) * ((100D + (issueToMat * nRate * 100D)) / (price + (issueToSettle * nRate * 100D)) - 1D));
	    	break;
	    }
		case 32: // Edate
	        if(!addMonthsTo(eval, eval.dateWork))
	            break;
	        // The shifted serial is returned in the book's date system by subtracting dateBase
	        // again.
	        eval.nextOperand().setNumber(eval.dateWork.serial - CommonFunctions.dateBase(eval));
			break;
		case 33: // Eomonth
			if(!addMonthsTo(eval, eval.dateWork))
			     break;
			// Eomonth moves the shifted date to the last day of its month: day 15 of month 1
			// shifted by one month becomes the last day of month 2.
			eval.dateWork.day = DateTimeValue.daysInMonth(eval.dateWork.month, eval.dateWork.year);
			eval.dateWork.update();
			eval.nextOperand().setNumber(eval.dateWork.serial - CommonFunctions.dateBase(eval));
			break;
		case 34: { // YearFrac
			if(!eval.checkArgs(nArgs))
				break;
			Operand firstArg = eval.nextOperand();
			int nSettle = (int)firstArg.toNumber();
			Operand endArg = firstArg.next();
			int nMat = (int)endArg.toNumber();
			int basis = nArgs == 3 ? (int)endArg.next().toNumber() : 0;
			// A start date later than the end date is not an error here; the dates are put in
			// order below.
			if(!eval.dateA.setSerial(serialOf(eval, nSettle), 0) || !eval.dateB.setSerial(serialOf(eval, nMat), 0) || basis < 0 || basis > 4)
			{
				firstArg.setError((short)6);
				break;
			}
			// The Evaluator's dateA and dateB references are exchanged, so they stay exchanged
			// after this call; equal dates are also swapped, which changes nothing in the result.
			if(nSettle >= nMat) {
				int tmp = nSettle;
				nSettle = nMat;
				nMat = tmp;
				DateTimeValue dattmp = eval.dateA;
				eval.dateA = eval.dateB;
				eval.dateB = dattmp;
			}
			// Basis 2 over 90 actual days gives 0.25.
			firstArg.setNumber(BondFunction.yearFrac(basis, eval.dateA, eval.dateB, eval.dateWork));
			break;
		}
		// Kinds outside 0 to 34 write no result.
		default:
			break;
		}
    }
}
