/*
 * Gathers the fields read from one scanned text; each field starts empty, and the name's TextBlock
 * stays null until assigned.
 */
package com.fenbelix.imageProcessor.results

import com.google.android.gms.vision.text.TextBlock

/**
 * AddressResult entries dedupe by field equality, but NumberType is not a data class, so equal
 * numbers can still repeat.
 */
data class ResultData(var firstAndLastName: String = "",
                      var companies: Set<String> = emptySet<String>(),
                      var jobTitles: Set<String> = emptySet<String>(),
                      var addresses: MutableSet<AddressResult> = mutableSetOf<AddressResult>(),
                      var emails: Set<String> = emptySet<String>(),
                      var webSites: Set<String> = emptySet<String>(),
                      var ignores: MutableSet<String> = mutableSetOf<String>(),
                      var numbers: MutableSet<NumberType> = mutableSetOf<NumberType>(),
                      var nameBlock: TextBlock? = null,
                      var department: String = "")
