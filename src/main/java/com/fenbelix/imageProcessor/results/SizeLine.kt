package com.fenbelix.imageProcessor.results

/**
 * Not a data class, so instances compare by identity and have no copy().
 */
class SizeLine(var blockHeightDiff: Int = 0, var lineValue: String = "")
