package com.talvirix.keyboard.ime.engine.calculator

import com.talvirix.keyboard.ime.engine.CandidateItem
import com.talvirix.keyboard.ime.engine.CandidateSource

/**
 * Calculator candidate helper.
 *
 * Strategy: scan backwards from the cursor for a trailing expression
 * consisting only of digits, + - × * ÷ / operators,
 * decimal points, parentheses, and spaces.  If an expression is found,
 * evaluate it and emit TWO candidates:
 *
 *   1. Just the computed result
 *   2. The full expression with "=result" appended for context
 */
object CalculatorCandidateHelper {

    // Characters that may appear in an arithmetic expression
    private val EXPRESSION_CHARS: Set<Char> = setOf(
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        '.', '+', '-', '×', '*', '÷', '/', '(', ')', ' '
    )

    // Operators that confirm the text is really an expression, not a lone number
    private val OPERATOR_CHARS: Set<Char> = setOf('+', '-', '×', '*', '÷', '/')

    /**
     * Detect a trailing arithmetic expression from the text before the cursor
     * and return evaluation results as candidates.
     *
     * - Result-only candidate first
     * - Full expression with "=result" second
     *
     * Returns empty list if no evaluable expression is found.
     */
    fun detect(textBeforeCursor: String): List<CandidateItem> {
        if (textBeforeCursor.isBlank()) return emptyList()

        val expression = extractTrailingExpression(textBeforeCursor) ?: return emptyList()
        if (expression.isBlank()) return emptyList()

        // ── guard 1: must contain at least one arithmetic operator ──
        if (!containsOperator(expression)) return emptyList()

        // ── guard 2: at least two numeric operands (covers "3+5", "6*7", "8/2") ──
        if (!hasAtLeastTwoNumbers(expression)) return emptyList()

        val result = ExpressionEvaluator.evaluate(expression) ?: return emptyList()
        val resultStr = ExpressionEvaluator.formatResult(result)
        // formatResult returns an empty string for NaN or infinite values, so those give no
        // candidates.
        if (resultStr.isBlank()) return emptyList()

        // ── guard 3: if the expression is already just the result, suppress ──
        if (resultStr == expression.trim()) return emptyList()

        // Only the second candidate shows the operators, so "6*7" yields "42" and "6×7=42".
        val displayExpr = normalizeForDisplay(expression)

        return listOf(
            CandidateItem(
                text = resultStr,
                annotation = "",
                frequency = 0,
                source = CandidateSource.CALCULATOR
            ),
            CandidateItem(
                text = "$displayExpr=$resultStr",
                annotation = "",
                frequency = 0,
                source = CandidateSource.CALCULATOR
            )
        )
    }

    /**
     * Scan text before cursor backwards, collecting characters that are
     * valid in an expression.  Returns the trailing expression if any.
     */
    private fun extractTrailingExpression(text: String): String? {
        // Trim trailing whitespace first
        val trimmed = text.trimEnd()
        if (trimmed.isEmpty()) return null

        var i = trimmed.length
        // The scan stops at the first character outside EXPRESSION_CHARS, so in "total 12+3" it
        // stops at 'l' and the expression is "12+3".
        while (i > 0 && trimmed[i - 1] in EXPRESSION_CHARS) {
            i--
        }

        val candidate = trimmed.substring(i).trim()
        return if (candidate.isNotEmpty()) candidate else null
    }

    /** Return true if the expression contains any arithmetic operator. */
    private fun containsOperator(expression: String): Boolean {
        // Skip a leading minus that belongs to a negative number
        val start = if (expression.startsWith("-")) 1 else 0
        // Because a leading minus is skipped, a lone negative such as "-5" is not treated as an
        // expression, while "-5-3" is.
        for (i in start until expression.length) {
            if (expression[i] in OPERATOR_CHARS) return true
        }
        return false
    }

    /** Return true if the expression has at least two separate numeric operands. */
    private fun hasAtLeastTwoNumbers(expression: String): Boolean {
        var count = 0
        var inNumber = false
        for (ch in expression) {
            // A dot counts as part of a number, so "1.5+2" and ".5*4" each have two operands.
            if (ch.isDigit() || ch == '.') {
                if (!inNumber) { count++; inNumber = true }
            } else {
                inNumber = false
            }
        }
        return count >= 2
    }

    /** Convert ASCII operators to their × and ÷ display symbols. */
    private fun normalizeForDisplay(expression: String): String {
        // Each replacement swaps one character for one, so the display text keeps the expression's
        // length.
        return expression.replace('*', '×').replace('/', '÷')
    }

    /**
     * Determine the length of the trailing expression that should be
     * deleted when the user accepts a calculator-result candidate.
     * Returns 0 if no expression is found.
     */
    fun getExpressionLength(textBeforeCursor: String): Int {
        // Repeats the backward scan of extractTrailingExpression so that the deleted span is the
        // same text detect evaluated.
        val trimmed = textBeforeCursor.trimEnd()
        if (trimmed.isEmpty()) return 0
        var i = trimmed.length
        while (i > 0 && trimmed[i - 1] in EXPRESSION_CHARS) {
            i--
        }
        val raw = trimmed.substring(i).trim()
        // Only the operator guard is applied here, so a lone negative like "-5" gives 0.
        return if (raw.isNotEmpty() && containsOperator(raw)) raw.length else 0
    }
}
