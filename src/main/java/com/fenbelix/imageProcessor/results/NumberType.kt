/*
 * Pairs a number with its scan type, which defaults to phone number.
 */
package com.fenbelix.imageProcessor.results

import com.fenbetec.ScanItem

class NumberType(
        var number: String = "",
        var type: ScanItem.Type = ScanItem.Type.OCRElementTypePhoneNumber
)
