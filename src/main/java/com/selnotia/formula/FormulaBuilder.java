package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.TokenValue;

import java.util.ArrayList;

/**
 * Builds the token chain of a formula. The tokens come in postfix order, as the parser and the
 * reader of stored formulas meet them, and build hands out the chain as an ArrayFormula.
 *
 * IF and CHOOSE are built with jump tokens: after the condition of an IF comes a conditional jump
 * whose second target is the first token of the second branch, and each branch ends with a jump
 * past the function token. After the index of a CHOOSE comes a ChoosePtg whose choices are the
 * first tokens of the branches. A branch opens with beginIf or beginChoose, each argument after
 * the first ends with endBranch, and the function token of the IF or CHOOSE closes it.
 */
public class FormulaBuilder {

	/**
	 * An IF or CHOOSE whose function token has not come yet.
	 */
	private static class Branch {
		final ArrayFormulaOp jump;
		final ArrayList gotos = new ArrayList();

		Branch(ArrayFormulaOp jump) {
			this.jump = jump;
		}
	}

	final RecalcEngine engine;
	/**
	 * Link in the engine's pool of free builders.
	 */
	FormulaBuilder next;
	private FormulaToken head;
	private FormulaToken tail;
	private int flags;
	private boolean arrayMode;
	/**
	 * The number of values that the tokens so far leave on the stack.
	 */
	private int depth;
	private final ArrayList branches = new ArrayList();
	/**
	 * Jumps that lead past the last function token; the next token added becomes their target.
	 */
	private final ArrayList pending = new ArrayList();

	public FormulaBuilder(RecalcEngine engine) {
		this.engine = engine;
	}

	/**
	 * Starts a new formula; a shared formula starts with the token that holds its base cell.
	 */
	public void begin(boolean shared) {
		head = tail = null;
		flags = 0;
		depth = 0;
		arrayMode = false;
		branches.clear();
		pending.clear();
		if (shared)
			append(new BaseCellPtg(), 0);
	}

	/**
	 * Whether the formula is an array formula: it starts with the token that holds its base cell,
	 * and its jumps run over arrays.
	 */
	public void setArrayFlag(boolean arrayMode) {
		this.arrayMode = arrayMode;
		if (arrayMode && head == null)
			append(new BaseCellPtg(), 0);
	}

	/**
	 * Adds a token that leaves values values on the stack.
	 */
	public void addToken(FormulaToken token, int values) {
		append(token, values);
	}

	public void addSimple(short type, int position, int values) {
		append(new FormulaToken(type, position), values);
	}

	/**
	 * Adds a parenthesis around the expression before it; its count of 1 in the low bits of attr
	 * (getPrecedence) has a RenderContext wrap that expression once.
	 */
	public void addParen() {
		append(new FormulaToken((short) 21, 1), 0);
	}

	public void addOperator(Operator operator, int position) {
		append(new FormulaToken(operator.code, position), 1 - operator.operandCount());
	}

	public void addValue(CellValue value, int position) {
		append(new LiteralToken(value, position), 1);
	}

	/**
	 * Adds the literal that the parser has read.
	 */
	public void addValue(TokenValue value, int position) {
		CellValue v = new CellValue();
		value.copyTo(v);
		addValue(v, position);
	}

	public void addArray(CellGrid values, boolean copy, short type, int position) {
		append(new ArrayPtg(values, copy, type, position), 1);
	}

	public void addRef(int row, int col, boolean relRow, boolean relCol, short type, int position) {
		append(new RefToken(row, col, relRow, relCol, type, position), 1);
	}

	public void addArea(int row1, int col1, int row2, int col2, boolean relRow1, boolean relCol1,
			boolean relRow2, boolean relCol2, short type, int position) {
		append(new AreaPtg(row1, col1, row2, col2, relRow1, relCol1, relRow2, relCol2, type, position), 1);
	}

	public void addRef3d(CommentShape sheets, int row, int col, boolean relRow, boolean relCol, short type,
			int position) {
		append(new AreaRefToken(sheets, row, col, relRow, relCol, type, position), 1);
	}

	public void addArea3d(CommentShape sheets, int row1, int col1, int row2, int col2, boolean relRow1,
			boolean relCol1, boolean relRow2, boolean relCol2, short type, int position) {
		append(new AreaSheetPtg(sheets, row1, col1, row2, col2, relRow1, relCol1, relRow2, relCol2, type,
				position), 1);
	}

	public void addTableRef(CommentShape sheets, int table, int areaType, int itemType, int firstColumn,
			int lastColumn, int rawFlags, int row1, int col1, int row2, int col2, boolean relRow1,
			boolean relCol1, boolean relRow2, boolean relCol2, short type, int position) {
		append(new TableRefNode(sheets, table, areaType, itemType, firstColumn, lastColumn, rawFlags, row1, col1,
				row2, col2, relRow1, relCol1, relRow2, relCol2, type, position), 1);
	}

	/**
	 * Adds the token that pushes the argument at index of the function being evaluated.
	 */
	public void addExtended(int index, int position) {
		append(new IndexedOp((short) 2176, index, position), 1);
	}

	/**
	 * Adds a call of a function with a fixed number of arguments.
	 */
	public void addFunction(int funcNum, short type, int position) {
		FormulaFunc func = FormulaFunc.getFunc(funcNum);
		append(new FuncPtg(func, type, position), 1 - func.m_nMinArgs);
	}

	/**
	 * Adds a call of a function with argCount arguments; an IF or CHOOSE closes its branches.
	 */
	public void addFunctionVar(int funcNum, int argCount, short type, int position) {
		FuncVarPtg call = new FuncVarPtg(FormulaFunc.getFunc(funcNum), argCount, type, position);
		append(call, 1 - argCount);
		if ((funcNum == FormulaFunc.eIf || funcNum == FormulaFunc.eChoose) && !branches.isEmpty())
			closeBranch((Branch) branches.remove(branches.size() - 1));
	}

	/**
	 * A SUM of argCount arguments, as stored in the attribute form.
	 */
	public void addSum(int argCount, int position) {
		append(new FuncVarPtg(FormulaFunc.getFunc(4), argCount, (short) 66, position), 1 - argCount);
	}

	/**
	 * Makes the last call read its result by implicit intersection, as a single value.
	 */
	public void addSingle() {
		if (tail != null)
			tail.setOpcodeClass((short) 64);
	}

	/**
	 * A LET call counts its bindings without the name token of a call by name. The call stays a
	 * call by name: its text, its writing and its evaluation take the name token as the first of
	 * its arguments, so the count of the call is left as it is.
	 */
	public void addLetBinding(FormulaFunc func, int count) {
	}

	public void markVolatile() {
		flags |= 1;
	}

	/**
	 * Ends the condition of an IF: a conditional jump follows.
	 */
	public void beginIf() {
		ArrayCheckOp jump = new ArrayCheckOp();
		append(jump, -1);
		branches.add(new Branch(jump));
	}

	/**
	 * Ends the index of a CHOOSE: the jump to the chosen branch follows.
	 */
	public void beginChoose() {
		ChoosePtg jump = new ChoosePtg();
		append(jump, -1);
		branches.add(new Branch(jump));
	}

	/**
	 * Ends a branch of the open IF or CHOOSE with a jump past its function token.
	 */
	public void endBranch() {
		ArrayFormulaOp jump = new ArrayFormulaOp();
		append(jump, 0);
		if (!branches.isEmpty())
			((Branch) branches.get(branches.size() - 1)).gotos.add(jump);
	}

	/**
	 * Makes the jumps of the formula run over arrays.
	 */
	public void finish() {
		markArray(head);
	}

	/**
	 * The formula built since begin; the builder is then empty.
	 */
	public DrawObject build() {
		if (arrayMode)
			markArray(head);
		ArrayFormula formula = new ArrayFormula();
		formula.head = head;
		formula.flags = flags | ArrayFormula.combineFlags(head);
		begin(false);
		return formula;
	}

	/**
	 * A copy of formula whose jumps run over arrays.
	 */
	public ArrayFormula transform(ArrayFormula formula) {
		ArrayFormula copy = formula.copyFor((CopyContext) null);
		markArray(copy.head);
		return copy;
	}

	/**
	 * Puts token before cursor in the chain from head, and returns the head of the chain. Jumps to
	 * cursor lead to token afterwards.
	 */
	public static FormulaToken insertBefore(FormulaToken head, FormulaToken cursor, FormulaToken token) {
		token.next = cursor;
		if (head == cursor)
			return token;
		for (FormulaToken t = head; t != null; t = t.next) {
			if (t.next == cursor) {
				t.next = token;
				break;
			}
		}
		for (FormulaToken t = head; t != null; t = t.next)
			if (t != token)
				t.replaceNext(cursor, token);
		return head;
	}

	private void append(FormulaToken token, int values) {
		if (tail == null)
			head = token;
		else
			tail.next = token;
		tail = token;
		depth += values;
		for (int i = pending.size(); i-- > 0;)
			((ArrayFormulaOp) pending.get(i)).next2 = token;
		pending.clear();
	}

	/**
	 * Sets the targets of the jumps of an IF or CHOOSE once its function token is the last token.
	 */
	private void closeBranch(Branch branch) {
		ArrayList gotos = branch.gotos;
		if (branch.jump instanceof ChoosePtg) {
			ChoosePtg choose = (ChoosePtg) branch.jump;
			choose.choices = new FormulaToken[gotos.size()];
			for (int i = 0; i < gotos.size(); i++)
				choose.choices[i] = i == 0 ? choose.next : ((FormulaToken) gotos.get(i - 1)).next;
			pending.add(choose);
		} else
			branch.jump.next2 = gotos.isEmpty() ? tail : ((FormulaToken) gotos.get(0)).next;
		pending.addAll(gotos);
	}

	/**
	 * Switches the jumps of a chain to their array forms: an IF condition is tested cell by cell
	 * and its branches are merged by the jumps that end them, and a CHOOSE index may select
	 * several branches, each jump after a branch knowing how many choices lie on the stack.
	 */
	static void markArray(FormulaToken head) {
		for (FormulaToken t = head; t != null; t = t.next) {
			if (t instanceof ChoosePtg) {
				ChoosePtg choose = (ChoosePtg) t;
				choose.selector = 1;
				if (choose.choices == null)
					continue;
				for (int i = 1; i <= choose.choices.length; i++) {
					FormulaToken end = i < choose.choices.length ? choose.choices[i] : callAfter(choose, choose.next2);
					FormulaToken jump = before(choose, end);
					if (jump instanceof ArrayFormulaOp && !(jump instanceof ArrayCheckOp) && !(jump instanceof ChoosePtg))
						((ArrayFormulaOp) jump).opKind = (short) i;
				}
			} else if (t instanceof ArrayCheckOp) {
				ArrayCheckOp check = (ArrayCheckOp) t;
				check.opKind = ArrayFormulaOp.KIND_ARRAY_MIN;
				FormulaToken first = before(check, check.next2);
				if (!(first instanceof ArrayFormulaOp) || first instanceof ChoosePtg)
					continue;
				ArrayFormulaOp firstJump = (ArrayFormulaOp) first;
				FormulaToken last = before(firstJump, callAfter(firstJump, firstJump.next2));
				if (last != firstJump && last instanceof ArrayFormulaOp && !(last instanceof ArrayCheckOp)
						&& !(last instanceof ChoosePtg)) {
					firstJump.opKind = ArrayFormulaOp.KIND_ARRAY_SPECIAL;
					((ArrayFormulaOp) last).opKind = ArrayFormulaOp.KIND_RANGE_A;
				} else
					firstJump.opKind = ArrayFormulaOp.KIND_ARRAY_MIN;
			}
		}
	}

	/**
	 * The function token that ends the branches before after (null for the end of the chain).
	 */
	private static FormulaToken callAfter(FormulaToken from, FormulaToken after) {
		return before(from, after);
	}

	/**
	 * The token whose next is target, searched from from on; with a null target, the last token.
	 */
	private static FormulaToken before(FormulaToken from, FormulaToken target) {
		FormulaToken t = from;
		while (t != null && t.next != target)
			t = t.next;
		return t;
	}
}
