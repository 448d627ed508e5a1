package com.selnotia.ss.pivot;

import com.selnotia.util.TextBuffer;

/**
 * The formula of a calculated field of a pivot cache, parsed into an expression over the fields of
 * the cache: numbers, field names (in single quotes when they hold other characters), the
 * operators + - * / ^ and parentheses.
 */
public class CacheFormula {

    /**
     * A parsed formula. It evaluates from one value for each field of the cache, such as the sums
     * of the records of a cell.
     */
    public static class Expression {
        private final PivotCacheEntry.EntryList operands = new PivotCacheEntry.EntryList();
        private final Node root;

        private Expression(Node root) {
            this.root = root;
        }

        public PivotCacheEntry.EntryList getOperands() {
            return operands;
        }

        /**
         * The value of the formula when each field has the value at its index in values; NaN when
         * the formula could not be parsed or divides by zero.
         */
        public double evaluate(double[] values) {
            if (root == null)
                return Double.NaN;
            double result = root.evaluate(values);
            return Double.isInfinite(result) ? Double.NaN : result;
        }
    }

    private abstract static class Node {
        abstract double evaluate(double[] values);
    }

    private static final class Operand extends Node {
        private final PivotCacheEntry entry;

        Operand(PivotCacheEntry entry) {
            this.entry = entry;
        }

        @Override
        double evaluate(double[] values) {
            if (entry.isConstant())
                return entry.getConstant();
            int index = entry.getField().getLegacyNewIndex();
            return index < values.length ? values[index] : 0;
        }
    }

    private static final class Operation extends Node {
        private final char operator;
        private final Node left;
        private final Node right;

        Operation(char operator, Node left, Node right) {
            this.operator = operator;
            this.left = left;
            this.right = right;
        }

        @Override
        double evaluate(double[] values) {
            double a = left != null ? left.evaluate(values) : 0;
            double b = right.evaluate(values);
            switch (operator) {
            case '+':
                return a + b;
            case '-':
                return a - b;
            case '*':
                return a * b;
            case '/':
                return b == 0 ? Double.NaN : a / b;
            case '^':
                return Math.pow(a, b);
            default:
                return Double.NaN;
            }
        }
    }

    private final PivotCache cache;
    private final String text;
    private int position;
    private Expression expression;

    private CacheFormula(PivotCache cache, String text) {
        this.cache = cache;
        this.text = text != null ? text : "";
    }

    /**
     * Parses formula, with or without its leading '='. Names of fields that the cache lacks, and
     * any other text it cannot read, give an expression that evaluates to NaN.
     */
    public static Expression parse(PivotCache cache, String formula) {
        CacheFormula parser = new CacheFormula(cache, formula);
        Node root;
        parser.expression = new Expression(null);
        try {
            parser.skipSpaces();
            if (parser.peek() == '=')
                parser.position++;
            root = parser.parseSum();
            parser.skipSpaces();
            if (parser.position < parser.text.length())
                root = null;
        } catch (IllegalArgumentException e) {
            root = null;
        }
        Expression result = new Expression(root);
        result.operands.addAll(parser.expression.operands);
        return result;
    }

    private char peek() {
        return position < text.length() ? text.charAt(position) : '\0';
    }

    private void skipSpaces() {
        while (position < text.length() && Character.isWhitespace(text.charAt(position)))
            position++;
    }

    private Node parseSum() {
        Node left = parseProduct();
        while (true) {
            skipSpaces();
            char c = peek();
            if (c != '+' && c != '-')
                return left;
            position++;
            left = new Operation(c, left, parseProduct());
        }
    }

    private Node parseProduct() {
        Node left = parsePower();
        while (true) {
            skipSpaces();
            char c = peek();
            if (c != '*' && c != '/')
                return left;
            position++;
            left = new Operation(c, left, parsePower());
        }
    }

    private Node parsePower() {
        Node left = parseUnary();
        skipSpaces();
        if (peek() == '^') {
            position++;
            return new Operation('^', left, parsePower());
        }
        return left;
    }

    private Node parseUnary() {
        skipSpaces();
        char c = peek();
        if (c == '-' || c == '+') {
            position++;
            Node operand = parseUnary();
            return c == '-' ? new Operation('-', null, operand) : operand;
        }
        return parsePrimary();
    }

    private Node parsePrimary() {
        skipSpaces();
        char c = peek();
        if (c == '(') {
            position++;
            Node inner = parseSum();
            skipSpaces();
            if (peek() != ')')
                throw new IllegalArgumentException();
            position++;
            return inner;
        }
        if (Character.isDigit(c) || c == '.') {
            int start = position;
            while (position < text.length() && (Character.isDigit(peek()) || peek() == '.' || peek() == 'E' || peek() == 'e'
                    || ((peek() == '+' || peek() == '-') && (text.charAt(position - 1) == 'E' || text.charAt(position - 1) == 'e'))))
                position++;
            return operand(new PivotCacheEntry(Double.parseDouble(text.substring(start, position))));
        }
        String name;
        if (c == '\'') {
            StringBuilder quoted = new StringBuilder();
            position++;
            while (true) {
                if (position >= text.length())
                    throw new IllegalArgumentException();
                char q = text.charAt(position++);
                if (q == '\'') {
                    if (peek() != '\'')
                        break;
                    position++;
                }
                quoted.append(q);
            }
            name = quoted.toString();
        } else {
            int start = position;
            while (position < text.length() && (Character.isLetterOrDigit(peek()) || peek() == '_' || peek() == '.'))
                position++;
            if (start == position)
                throw new IllegalArgumentException();
            name = text.substring(start, position);
        }
        CacheField field = cache.findNamed(new TextBuffer(name));
        if (field == null)
            throw new IllegalArgumentException();
        return operand(new PivotCacheEntry(field));
    }

    private Node operand(PivotCacheEntry entry) {
        expression.operands.add(entry);
        return new Operand(entry);
    }
}
