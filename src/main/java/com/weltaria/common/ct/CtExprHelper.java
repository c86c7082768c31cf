/*
 * Evaluates a condition string by recursive descent: parseOr calls parseAnd, which calls parseNot,
 * which calls parseCompare. As a result, ! binds tightest, then &&, then ||. Every method advances
 * the shared cursor pos over expr, and skips whitespace before it matches anything. When the
 * top-level parse stops before the end, evalExpr throws IllegalArgumentException.
 */
package com.weltaria.common.ct;

/**
 * 简单条件表达式求值（占位符 {{NAME}} 请先用 CtEnvHelper 替换）
 * <p>
 * 支持：|| && ! 括号，比较 == != &gt; &lt; &gt;= &lt;=（两边都是数字时按数值比较，否则按字符串比较），
 * 值可以用单引号或双引号括起；单独的值为空、0、false 时为假。
 * 示例：{@code 3>=2 && ('abc'==abc || !0)}
 * </p>
 */
public class CtExprHelper {
	private final String expr;
	private int pos = 0;

	private CtExprHelper(String expr) {
		this.expr = expr;
	}

	/**
	 * Null or blank input yields false without parsing. Leftover text also throws: for "a)" the
	 * value a is read as true, pos stops at the ")" and the length check fails.
	 */
	public static boolean evalExpr(String expr) {
		if (expr == null || expr.trim().length() == 0) return false;
		CtExprHelper p = new CtExprHelper(expr);
		boolean res = p.parseOr();
		p.skipSpaces();
		if (p.pos < expr.length()) {
			throw new IllegalArgumentException("表达式错误：" + expr);
		}
		return res;
	}

	/**
	 * Both operands are always parsed, with no short-circuit, so a syntax error after a true left
	 * side still throws.
	 */
	private boolean parseOr() {
		boolean res = parseAnd();
		while (take("||")) {
			boolean r = parseAnd();
			res = res || r;
		}
		return res;
	}

	private boolean parseAnd() {
		boolean res = parseNot();
		while (take("&&")) {
			boolean r = parseNot();
			res = res && r;
		}
		return res;
	}

	private boolean parseNot() {
		skipSpaces();
		// The != test keeps a leading != from being taken as negation; ! recurses, so !!x equals
		// x.
		if (expr.startsWith("!", pos) && !expr.startsWith("!=", pos)) {
			pos++;
			return !parseNot();
		}
		return parseCompare();
	}

	/**
	 * Two-character operators are tried before > and <, so ">=" is not read as ">" followed by a
	 * value starting with "=".
	 */
	private static final String[] OPS = { "==", "!=", ">=", "<=", ">", "<" };

	private boolean parseCompare() {
		skipSpaces();
		// A parenthesised group is a whole || expression and cannot be the left side of a
		// comparison: for (1)==1 the "==1" is left unparsed and evalExpr throws.
		if (expr.startsWith("(", pos)) {
			pos++;
			boolean res = parseOr();
			if (!take(")")) throw new IllegalArgumentException("表达式缺少 )：" + expr);
			return res;
		}
		String left = parseValue();
		skipSpaces();
		for (String op : OPS) {
			if (expr.startsWith(op, pos)) {
				pos += op.length();
				String right = parseValue();
				return compare(left, op, right);
			}
		}
		// A value without an operator is false only when it is empty, "0" or "false" in any case;
		// "0.0" counts as true.
		return !(left.length() == 0 || left.equals("0") || left.equalsIgnoreCase("false"));
	}

	private static boolean compare(String left, String op, String right) {
		int c;
		try {
			// Numbers are compared only when both sides parse as doubles: 10>9 is true, but 10>9a
			// falls back to compareTo and is false because '1' sorts before '9'.
			c = Double.compare(Double.parseDouble(left), Double.parseDouble(right));
		} catch (NumberFormatException e) {
			c = left.compareTo(right);
		}
		if (op.equals("==")) return c == 0;
		if (op.equals("!=")) return c != 0;
		if (op.equals(">=")) return c >= 0;
		if (op.equals("<=")) return c <= 0;
		if (op.equals(">")) return c > 0;
		return c < 0;
	}

	/** 读一个值：引号串，或到运算符、括号为止的串（去掉两边空格） */
	private String parseValue() {
		// Quoted text is taken verbatim up to the next same quote with no escapes, so operators
		// inside quotes are kept.
		skipSpaces();
		if (pos < expr.length() && (expr.charAt(pos) == '\'' || expr.charAt(pos) == '"')) {
			char q = expr.charAt(pos);
			int end = expr.indexOf(q, pos + 1);
			if (end < 0) throw new IllegalArgumentException("表达式缺少引号：" + expr);
			String res = expr.substring(pos + 1, end);
			pos = end + 1;
			return res;
		}
		int start = pos;
		// A single '=' or '!' is not a stop character, so a=b reads as the one value "a=b", which
		// is true.
		while (pos < expr.length() && !atOperator()) {
			pos++;
		}
		return expr.substring(start, pos).trim();
	}

	/**
	 * Requires pos < expr.length(); its only caller checks this first.
	 */
	private boolean atOperator() {
		char ch = expr.charAt(pos);
		if (ch == '(' || ch == ')' || ch == '<' || ch == '>') return true;
		return expr.startsWith("==", pos) || expr.startsWith("!=", pos) || expr.startsWith("&&", pos)
				|| expr.startsWith("||", pos);
	}

	private boolean take(String s) {
		skipSpaces();
		if (expr.startsWith(s, pos)) {
			pos += s.length();
			return true;
		}
		return false;
	}

	private void skipSpaces() {
		while (pos < expr.length() && Character.isWhitespace(expr.charAt(pos))) {
			pos++;
		}
	}
}
