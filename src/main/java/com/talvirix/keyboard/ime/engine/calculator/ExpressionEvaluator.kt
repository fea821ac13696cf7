/*
 * Evaluates an infix arithmetic string to a Double in three stages run in order: tokenize turns
 * characters into number, operator and parenthesis tokens, toRPN reorders them into postfix form
 * with the shunting-yard method, and evaluateRPN folds that postfix list on a stack. Each stage
 * returns null for input it cannot handle, and evaluate turns any thrown exception into null as
 * well, so a caller sees only a number or null. formatResult is a separate step that turns a
 * computed Double into display text. No state is kept between calls.
 */
package com.talvirix.keyboard.ime.engine.calculator

import kotlin.math.abs

/**
 * Pure arithmetic expression evaluator.
 * Supports +, -, ×, ÷ (*, /) and parentheses with correct operator precedence.
 * Drops trailing ".0" for whole results.
 * No NumberFormatException — never calls String.toDouble() on unvalidated input.
 */
object ExpressionEvaluator {

    /** Evaluate a trailing arithmetic expression.  Returns null on invalid input. */
    fun evaluate(expression: String): Double? {
        if (expression.isBlank()) return null
        return try {
            // The elvis returns inside the try leave evaluate itself with null as soon as any
            // stage rejects the input.
            val tokens = tokenize(expression) ?: return null
            val rpn = toRPN(tokens) ?: return null
            evaluateRPN(rpn)
        } catch (_: Exception) {
            null
        }
    }

    /** Format a calculation result: drop trailing ".0" for clean integer display. */
    fun formatResult(value: Double): String {
        // An empty string means there is nothing to show, so NaN and infinite values produce no
        // candidate text.
        if (value.isNaN() || value.isInfinite()) return ""
        val longVal = value.toLong()
        // Whole values under 1e15 print as plain longs, so 12.0 becomes "12"; 2.5 fails the
        // equality check because toLong gives 2.
        if (value == longVal.toDouble() && abs(value) < 1e15) {
            return longVal.toString()
        }
        // Up to 8 decimal places for non-integer results
        return "%.8f".format(value).trimEnd('0').trimEnd('.')
    }

    // ── Tokenizer ──

    private fun tokenize(expression: String): List<Token>? {
        val tokens = mutableListOf<Token>()
        var i = 0
        val len = expression.length

        while (i < len) {
            val ch = expression[i]

            when {
                ch.isWhitespace() -> i++

                ch.isDigit() || (ch == '.' && i + 1 < len && expression[i + 1].isDigit()) -> {
                    val start = i
                    var sawDot = false
                    // Only one dot is taken per number, so "1.2.3" yields 1.2 and then .3 as two
                    // adjacent numbers, which evaluateRPN later rejects because two values remain.
                    while (i < len && (expression[i].isDigit() || (expression[i] == '.' && !sawDot))) {
                        if (expression[i] == '.') sawDot = true
                        i++
                    }
                    val numStr = expression.substring(start, i)
                    val value = numStr.toDoubleOrNull() ?: return null
                    tokens.add(Token.Num(value))
                }

                // A minus counts as a sign only at the start, after an operator or after "("; in
                // "5--3" the first minus follows a number and is subtraction, the second becomes
                // Num(-3), giving 8.
                ch == '-' && (tokens.isEmpty() || tokens.last() is Token.Op || tokens.last() is Token.LParen) -> {
                    // The sign must be followed by a digit, a dot or "(". "-.5" reads as -0.5,
                    // while "-." alone leaves numStr as "." and is rejected.
                    if (i + 1 < len && (expression[i+1].isDigit() || expression[i+1] == '.' || expression[i+1] == '(')) {
                        i++ // consume '-'
                        if (expression[i] == '(') {
                            // -( expr ) → -1 × (expr)
                            tokens.add(Token.Num(-1.0))
                            // Precedence 3 makes the -1 bind to the group before any other
                            // operator, so "-(2)+3" evaluates to -1×2+3 = 1 and "8÷-(2)" to -4.
                            tokens.add(Token.Op('×', precedence = 3))
                        } else {
                            val start = i
                            var sawDot = false
                            while (i < len && (expression[i].isDigit() || (expression[i] == '.' && !sawDot))) {
                                if (expression[i] == '.') sawDot = true
                                i++
                            }
                            val numStr = expression.substring(start, i)
                            val value = numStr.toDoubleOrNull() ?: return null
                            // The sign is folded into the number itself, so no separate operator
                            // token is emitted for it.
                            tokens.add(Token.Num(-value))
                        }
                    } else {
                        return null // trailing '-' without a number
                    }
                }

                ch == '+' -> { tokens.add(Token.Op('+', precedence = 1)); i++ }
                ch == '-' -> { tokens.add(Token.Op('-', precedence = 1)); i++ }
                ch == '×' || ch == '*' -> { tokens.add(Token.Op('×', precedence = 2)); i++ }
                ch == '÷' || ch == '/' -> { tokens.add(Token.Op('÷', precedence = 2)); i++ }

                ch == '(' -> { tokens.add(Token.LParen); i++ }
                ch == ')' -> { tokens.add(Token.RParen); i++ }

                else -> return null // unrecognised character
            }
        }
        // Input made only of whitespace yields no tokens and is treated as invalid.
        return if (tokens.isNotEmpty()) tokens else null
    }

    // ── Shunting-yard → Reverse Polish Notation ──

    private fun toRPN(tokens: List<Token>): List<Token>? {
        val output = mutableListOf<Token>()
        val stack = ArrayDeque<Token>()

        for (token in tokens) {
            when (token) {
                is Token.Num -> output.add(token)
                is Token.Op -> {
                    // Popping stops at an LParen because it is not an Op, so operators inside a
                    // group never pop operators outside it. "2+3×4" therefore becomes 2 3 4 × +.
                    while (stack.isNotEmpty()) {
                        val top = stack.last()
                        if (top is Token.Op && (
                                if (token.isLeftAssociative) token.precedence <= top.precedence
                                else token.precedence < top.precedence
                            )
                        ) {
                            output.add(stack.removeLast())
                        } else break
                    }
                    stack.addLast(token)
                }
                is Token.LParen -> stack.addLast(token)
                is Token.RParen -> {
                    var found = false
                    // Operators are moved to the output until the matching "(" is found; both
                    // parentheses are dropped and never reach the output.
                    while (stack.isNotEmpty()) {
                        val top = stack.removeLast()
                        if (top is Token.LParen) { found = true; break }
                        output.add(top)
                    }
                    if (!found) return null // mismatched parentheses
                }
            }
        }
        while (stack.isNotEmpty()) {
            val top = stack.removeLast()
            // An LParen left after all input is consumed had no closing ")".
            if (top is Token.LParen) return null // mismatched
            output.add(top)
        }
        return output
    }

    // ── RPN evaluation ──

    private fun evaluateRPN(rpn: List<Token>): Double? {
        val stack = ArrayDeque<Double>()

        for (token in rpn) {
            when (token) {
                is Token.Num -> stack.addLast(token.value)
                is Token.Op -> {
                    // Fewer than two operands means a dangling operator, as in "3+" whose postfix
                    // form is 3 +.
                    if (stack.size < 2) return null
                    // The right operand is popped first, so "8÷2" in postfix form 8 2 ÷ gives a=8
                    // and b=2 and the result 4.
                    val b = stack.removeLast()
                    val a = stack.removeLast()
                    stack.addLast(
                        when (token.op) {
                            '+' -> a + b
                            '-' -> a - b
                            '×' -> a * b
                            '÷' -> { if (b == 0.0) return null; a / b }
                            else -> return null
                        }
                    )
                }
                else -> return null // unexpected token in RPN
            }
        }
        // Exactly one value must remain: "()" leaves none and "(2)(3)" leaves two, and both give
        // null.
        return if (stack.size == 1) stack.last() else null
    }

    // ── Token types ──

    private sealed class Token {
        data class Num(val value: Double) : Token()
        /**
         * Precedence is 1 for + and -, 2 for × and ÷, and 3 for the multiply that tokenize inserts
         * for a negated group.
         */
        data class Op(
            val op: Char,
            val precedence: Int,
            val isLeftAssociative: Boolean = true
        ) : Token()
        object LParen : Token()
        object RParen : Token()
    }
}
