/*
 * Pairs a line's text with an integer height difference, zero by default.
 */
package com.fenbelix.imageProcessor.results

class SizeLine(var lineHeightDiff: Int = 0, var lineValue: String = "")
