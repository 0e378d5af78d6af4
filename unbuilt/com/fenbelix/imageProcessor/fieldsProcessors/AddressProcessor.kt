/*
 * Pulls postal addresses out of OCR text blocks and appends them to the shared ResultData, doing
 * all the work in the constructor. Lines are first filtered into purified blocks: a line is kept
 * when it matches the address block regex and has neither a phone match nor an at-sign. Each kept
 * line then goes through findZipAndCity for zip, state and city, gets a street line chosen by
 * block size, and gets a country from a word scan. When no country is found, findZipAndCity looks
 * up the state in the location_codes.json asset through getCountriesFromAsset.
 */
package com.fenbelix.imageProcessor.fieldsProcessors

import android.content.Context
import com.google.android.gms.vision.text.TextBlock
import com.google.gson.Gson
import com.fenbelix.imageProcessor.Patterns
import com.fenbelix.imageProcessor.isContainsAtTheRate
import com.fenbelix.imageProcessor.isValidName
import com.fenbelix.imageProcessor.toTitleCase
import com.fenbelix.imageProcessor.results.AddressResult
import com.fenbelix.imageProcessor.results.Block
import com.fenbelix.imageProcessor.results.ResultData
import com.fenbelix.imageProcessor.results.wrapper.LocationWrapper
import com.fenbetec.CommonUtils
import java.io.BufferedReader
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.regex.Pattern

class AddressProcessor(blocks: List<TextBlock>, results: ResultData, private val context: Context) {

    /**
     * Compiled once in init from Patterns. Only blockPattern ignores case; the other two are run
     * on lowercased or raw text as each call site chooses.
     */
    private var blockPattern: Pattern
    private var addressLinePattern: Pattern
    private var cityPattern: Pattern

    init {

        // Fragments are appended with no separator, so any alternation between them must already
        // be written inside the fragments themselves.
        val builder = java.lang.StringBuffer()

        for (regex in Patterns.ADDRESS_BLOCK_PATTERNS) {
            builder.append(regex)
        }

        val builder1 = java.lang.StringBuffer()

        for (regex in Patterns.ADDRESS_LINE_PATTERNS) {
            builder1.append(regex)
        }

        blockPattern = Pattern.compile(builder.toString(), Pattern.CASE_INSENSITIVE)
        addressLinePattern = Pattern.compile(builder1.toString())
        cityPattern = Pattern.compile(Patterns.CITY_PATTERN)

        // Insertion-ordered set. Results keep block order when copied into results.addresses at
        // the end.
        val addresses = LinkedHashSet<AddressResult>()

        val purifiedBlocks = ArrayList<Block>()

        for (block in blocks) {

            val b = Block()

            for (line in block.components) {

                val lowerCase = line.value.toLowerCase()
                // Dots are removed only for this test, so "P.O. Box" is matched as "po box". The
                // phone test below still sees the dotted text.
                val match = blockPattern.matcher(lowerCase.replace(".", "")).find()
                if (match) {
                    val builder = java.lang.StringBuffer()

                    for (regex in Patterns.PHONE_PATTERNS) {
                        builder.append(regex)
                    }

                    val pattern = Pattern.compile(builder.toString())

                    if (!pattern.matcher(lowerCase).find()) {
                        if (!lowerCase.isContainsAtTheRate()) {
                            b.lines.add(line.value)
                        }
                    }

                    if (b.lines.isNotEmpty()) {
                        purifiedBlocks.add(b)
                    }
                }
            }
        }

        for (block in purifiedBlocks) {

            // One AddressResult is shared by every line of a block. Fields found on earlier lines
            // stay set while later lines are parsed.
            val address = AddressResult()

            for (line in block.lines) {

                findZipAndCity(line, address)

                // For a one-line block, the zip, city and state just found are cut out first, so
                // only the street part is tested against addressLinePattern.
                if (block.lines.size == 1) {

                    val updatedLine = line.replace(address.zipCode, "")
                        .replace(address.city, "")
                        .replace(address.state, "")

                    if (addressLinePattern.matcher(updatedLine.lowercase()).find() && address.addressLine.isEmpty()) {
                        // substringAfter and substringBefore return the whole string when the
                        // delimiter is missing. "Address: 12 Main St | Tel" gives " 12 Main St ".
                        address.addressLine = updatedLine.substringAfter(":")
                            .substringBefore("|")
                    }

                } else if (block.lines.size > 2) {

                    // For three or more lines, the first matching line becomes the address line.
                    // The second line is then appended unless it equals that line, ignoring case,
                    // or holds the zip already found.
                    if (addressLinePattern.matcher(line.lowercase()).find() && address.addressLine.isEmpty()) {
                        address.addressLine = line.substringAfter(":")
                            .substringBefore("|")
                        if (!address.addressLine.equals(
                                block.lines[1],
                                true
                            ) && (address.zipCode.isEmpty() || !block.lines[1].contains(address.zipCode))
                        ) {
                            address.addressLine += ", ${block.lines[1]}"
                        }
                    }

                } else {

                    if (addressLinePattern.matcher(line.lowercase()).find() && address.addressLine.isEmpty()) {
                        address.addressLine = line.substringAfter(":")
                            .substringBefore("|")
                    }
                }

                // The scan does not stop at a match, so the last word in the line that matches
                // COUNTRY_TITLE sets the country.
                if (address.country.isEmpty()) {

                    for (word in line.split(" ")) {

                        val pattern =
                            Pattern.compile(Patterns.COUNTRY_TITLE).matcher(word.lowercase())

                        if (pattern.find()) {
                            val country = pattern.group()
                            address.country = country.toTitleCase()
                        }
                    }
                }

                // The address is added as soon as any field is set. Later lines of the same block
                // keep filling the same object.
                if (address.zipCode.isNotEmpty() || address.addressLine.isNotEmpty() || address.city.isNotEmpty()
                    || address.state.isNotEmpty() || address.country.isNotEmpty()
                ) {
                    addresses.add(address)
                }
            }
        }

        results.addresses.addAll(addresses)
    }

    private fun findZipAndCity(line: String, address: AddressResult) {

        var updatedLine: String = line

        // For lines with "box", everything up to the first comma is dropped. "PO Box 12, Austin TX
        // 78701" becomes " Austin TX 78701".
        if (line.lowercase().contains("box")) {
            updatedLine = line.substringAfter(",")
        }

        val pattern3 = Pattern.compile(Patterns.STATE_CODE_ZIP_PATTERN)
        val matcher = pattern3.matcher(updatedLine)

        if (matcher.find()) {
            // Group 2 is the zip. In group 1, commas are dropped and the text after the first
            // space is kept, so "Austin, TX" yields "TX".
            address.zipCode = matcher.group(2)
            val state = matcher.group(1).replace(",", "")
                .substringAfter(" ")
            if (state.isValidName() && state.isNotEmpty()) {
                address.state = state
            }
            // The country is set here from the state, replacing any country found earlier, even
            // when the state was not accepted.
            address.country =  CommonUtils.getCountryForState(address.state)

           // The state is removed before the city search so it cannot be picked up as the city.
           updatedLine = updatedLine.replace(address.state,"")

            //get city
            val matcher3 = cityPattern.matcher(updatedLine)
            if (matcher3.find()) {
                var result = matcher3.group()
                result = result.replace(",", "").replace(address.zipCode, "")
                if (result.isValidName() && result.isNotEmpty()) {
                    address.city = result
                }
            }else{
                // First fallback takes the text before the first comma, minus the zip. The second
                // fallback takes the text between "|" and the zip, with commas removed.
                var result = updatedLine.substringBefore(",")
                    .replace(address.zipCode, "")
                if (result.isValidName() && result.isNotEmpty()) {
                    address.city = result
                } else {
                    result = updatedLine.substringBefore(address.zipCode).substringAfter("|")
                        .replace(",", "")
                    if (result.isValidName() && result.isNotEmpty()) {
                        address.city = result
                    }
                }
            }

        } else {

            /**
             * Get zip, state and city
             */

            val pattern3 = Pattern.compile(Patterns.STATE_CODE_ZIP_PATTERN2)
            val matcher3 = pattern3.matcher(updatedLine)

            // When STATE_CODE_ZIP_PATTERN2 matches, the zip search is limited to that match.
            // Otherwise the whole line is searched.
            var toBeProcess: String = updatedLine

            if (matcher3.find()) {
                toBeProcess = matcher3.group()
            }


            val digitMatcher = Pattern.compile(Patterns.DIGIT_ZIP).matcher(toBeProcess)

            if (digitMatcher.find()) {
                address.zipCode = digitMatcher.group()


                // State is the text between the first comma and the zip, and city is the text
                // before the first comma. "Austin, TX 78701" gives " TX " and "Austin".
                var result = updatedLine.substringAfter(",").substringBefore(address.zipCode)

                if (result.isValidName() && result.isNotEmpty()) {
                    address.state = result
                }

                result = updatedLine.substringBefore(",")
                    .replace(address.zipCode, "")

                if (result.isValidName() && result.isNotEmpty()) {
                    address.city = result
                }
            }
        }


        /**
         * If state found and country not found then find country for this state
         */

        if (address.country.isEmpty() && address.state.isNotEmpty()) {

            // The asset is read and parsed again on every call. Every country is checked, so the
            // last country whose state name or abbreviation matches wins.
            val stateName = address.state.trim()

            val locationWrapper = getCountriesFromAsset()

            for (country in locationWrapper.countries) {
                for (state in country.states) {

                    if (stateName.equals(state.name, true) ||
                        stateName.equals(state.abbreviation, true)
                    ) {
                        address.country = country.name
                    }
                }
            }
        }
    }

    /**
     * Returns an empty LocationWrapper when the asset cannot be opened or read, or when Gson
     * throws while parsing.
     */
    private fun getCountriesFromAsset(): LocationWrapper {

        val locationWrapper = LocationWrapper()

        var json = ""
        var reader: BufferedReader

        try {
            reader =
                context.assets.open("location_codes.json").bufferedReader()
            // use closes the reader after readText, even if reading throws.
            reader.use { reader ->
                json = reader.readText()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return locationWrapper
        }

        try {
            val gson = Gson()
            return gson.fromJson<LocationWrapper>(json, LocationWrapper::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return locationWrapper
    }
}
