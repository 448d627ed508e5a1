package com.selnotia.formula;

import com.selnotia.util.TextBuffer;

/**
 * Operator class which holds known binary and unary and other operator tokens. Pre-initializes a
 * set of static operator objects. Operator instances are stored inside an internal linked list.
 */
public class Operator extends ArrayStrategy {

    /**
     * Walks the registry list and returns null when no operator has the code.
     */
    public static Operator findByCode(short code) {
        Operator tmp = registry;
        while (tmp.code != code) {
            tmp = tmp.next;
            if (tmp == null) {
                break;
            }
        }

        return tmp;
    }

    static Operator registry;

    public short code;
    byte precedence;

    boolean prefix, postfix;
    boolean rangeOp; // if range operator

    char[] symbols;
    Operator next;

    static {
        // Codes must be unique while symbols may repeat. "-" and "+" exist as prefix signs (19,
        // 18) and as binary operators (4, 3).
        Operator range = new Operator(":", (short) 17, 0);
        range.rangeOp = true;
        Operator permutationOperator = new Operator(" ", (short) 15, 1);
        permutationOperator.rangeOp = true;
        Operator uni = new Operator(",", (short) 16, 2);
        uni.rangeOp = true;

        // Precedence values rise from the reference operators (0 to 2) through sign, percent,
        // power, multiplication, addition and concatenation to comparisons (9).
        Operator percent = new Operator("%", (short) 20, 4);
        percent.postfix = true;

        Operator negateSign = new Operator("-", (short) 19, 3);
        negateSign.prefix = true;
        Operator posSign = new Operator("+", (short) 18, 3);
        posSign.prefix = true;

        new Operator(">", (short) 13, 9);
        new Operator("<", (short) 9, 9);
        new Operator("<>", (short) 14, 9);
        new Operator(">=", (short) 12, 9);
        new Operator("=", (short) 11, 9);
        new Operator("<=", (short) 10, 9);
        new Operator("&", (short) 8, 8);
        new Operator("^", (short) 7, 5);
        new Operator("/", (short) 6, 6);
        new Operator("*", (short) 5, 6);
        new Operator("-", (short) 4, 7);
        new Operator("+", (short) 3, 7);

    }

    public int operandCount() {
        // Prefix and postfix operators are unary; all others are binary.
        return !prefix && !postfix ? 2 : 1;
    }

    public static void apply(short code, RenderContext callback) {
        Operator op = Operator.findByCode(code);

        // the union operator takes its symbol from the printer
        char[] chars = (code != 16) ? op.symbols : callback.buf;
        // The top sink holds the text of the last operand.
        TextBuffer writer = callback.buffers[callback.top];

        // for postfix operators the symbol is appended after the operand
        if (op.postfix) {
            writer.append(chars, 0, chars.length);
        } else {
            // prefix and infix: insert the symbol before the operand; infix operators are then
            // joined onto the left operand
            writer.insertChars(chars, 0, 0, chars.length);
            // For infix operators, the symbol now leads the right operand, which is appended to
            // the left one and popped. Sinks "A1", "B1" with + become "A1+B1".
            if (!op.prefix) {
                callback.buffers[--callback.top].append(writer);
            }

        }
    }

    private Operator(String str, short code, int precedence) {
        this.symbols = str.toCharArray();
        this.code = code;
        this.precedence = (byte) precedence;
        // Prepends, so findByCode meets the operators in reverse order of creation.
        this.next = registry;
        registry = this;
    }
}
