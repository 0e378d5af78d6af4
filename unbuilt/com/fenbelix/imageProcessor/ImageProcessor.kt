/*
 * Runs text recognition on a bitmap with the Play Services vision TextRecognizer and turns the
 * recognized text into a flat list of typed ScanItem entries. All the work happens in the init
 * block. It collects the text blocks and builds a list of lines sorted by vertical extent. It then
 * runs the field processors in a fixed order, and they all write into one shared ResultData. After
 * that it strips job-title text from the name, keeps leftover text as ignore entries, and copies
 * everything into the list exposed by results, so that list is complete once construction returns.
 */
package com.fenbelix.imageProcessor

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.Text
import com.google.android.gms.vision.text.TextBlock
import com.google.android.gms.vision.text.TextRecognizer
import com.fenbelix.imageProcessor.fieldsProcessors.AddressProcessor
import com.fenbelix.imageProcessor.fieldsProcessors.CompanyNameProcessor
import com.fenbelix.imageProcessor.fieldsProcessors.EmailProcessor
import com.fenbelix.imageProcessor.fieldsProcessors.JobTitleProcessor
import com.fenbelix.imageProcessor.fieldsProcessors.NumberProcessor
import com.fenbelix.imageProcessor.fieldsProcessors.PersonNameProcessor
import com.fenbelix.imageProcessor.fieldsProcessors.WebSiteProcessor
import com.fenbelix.imageProcessor.results.ResultData
import com.fenbelix.imageProcessor.results.SizeLine
import com.fenbetec.ScanItem
import java.util.regex.Pattern

class ImageProcessor(context: Context, bitmap: Bitmap) {

    /**
     * Filled only during init; results hands out this same list typed as a read-only List.
     */
    private val _resultList = mutableListOf<ScanItem>()
    val results: List<ScanItem>
        get() = _resultList

    init {

        val binaryTextRecognizer = TextRecognizer.Builder(context).build()
        val textBlocks = mutableListOf<TextBlock>()
        val sortedList = mutableListOf<SizeLine>()
        val resultData = ResultData()

        // When the recognizer is not operational, textBlocks stays empty, but every later step
        // still runs on the empty inputs.
        if (binaryTextRecognizer.isOperational) {

            val frame = Frame.Builder().setBitmap(bitmap).build()

            val items = binaryTextRecognizer.detect(frame)

            // detect returns a SparseArray, and valueAt walks it by position, so blocks arrive in
            // key order rather than in reading order.
            for (i in 0 until items.size()) {
                val textItem = items.valueAt(i)
                textBlocks.add(textItem)
            }
        }
        // Called whether or not detection ran, so the recognizer's resources are freed on both
        // paths.
        binaryTextRecognizer.release()


        // Each block's components are its lines, and every line becomes one SizeLine holding its
        // pixel height and its text.
        textBlocks.forEach { baseBlock ->
            baseBlock.components.forEach { line ->
                sortedList.add(SizeLine(getLineHeightDiff(line), line.value))
            }
        }

        // Tallest lines come first: heights 22, 40 and 18 become 40, 22, 18. The sort is stable,
        // so lines of equal height keep their block order.
        sortedList.sortByDescending { it.lineHeightDiff }

        EmailProcessor(textBlocks, resultData, sortedList)
        WebSiteProcessor(textBlocks, resultData)
        JobTitleProcessor(textBlocks, resultData)
        PersonNameProcessor(textBlocks, resultData, sortedList)
        // Must run after PersonNameProcessor because it reads and rewrites the name that processor
        // stored, and it requires that name to be non-null.
        correctPersonName(resultData)
        CompanyNameProcessor(textBlocks, resultData, sortedList)
        NumberProcessor(textBlocks, resultData)
        AddressProcessor(textBlocks, resultData, context)

        // Runs after every processor because it subtracts all extracted values from each line;
        // prepareResult then reads the finished ResultData.
        addIgnoreFields(resultData, sortedList)
        prepareResult(resultData)
    }

    /**
     * Emits entries in a fixed order: name, companies, emails, websites, numbers, department, job
     * titles, ignores, addresses. A null or empty name or department is skipped, and each list
     * element yields one entry.
     */
    private fun prepareResult(resultData: ResultData) {

        if (resultData.firstAndLastName.orEmpty().isNotEmpty()) {
            _resultList.add(
                ScanItem(
                    resultData.firstAndLastName,
                    ScanItem.Type.OCRElementTypeFirstNameLastName
                )
            )
        }

        resultData.companies.forEach { company ->
            _resultList.add(ScanItem(company, ScanItem.Type.OCRElementTypeCompany))
        }

        resultData.emails.forEach { email ->
            _resultList.add(ScanItem(email, ScanItem.Type.OCRElementTypeEmailWork))
        }

        resultData.webSites.forEach { address ->
            _resultList.add(
                ScanItem(
                    address,
                    ScanItem.Type.OCRElementTypeURL
                )
            )
        }

        resultData.numbers.forEach { numberType ->
            _resultList.add(
                ScanItem(
                    numberType.number,
                    numberType.type
                )
            )
        }

        if (resultData.department.orEmpty().isNotEmpty()) {
            _resultList.add(
                ScanItem(
                    resultData.department,
                    ScanItem.Type.OCRElementTypeDepartment
                )
            )
        }

        resultData.jobTitles.forEach { jobTitle ->
            _resultList.add(
                ScanItem(
                    jobTitle,
                    ScanItem.Type.OCRElementTypeTitle
                )
            )
        }

        resultData.ignores.forEach { ignoreLine ->
            _resultList.add(ScanItem(ignoreLine, ScanItem.Type.OCRElementTypeUnknown))
        }

        // Each address yields five entries that share its list index, so a consumer can regroup
        // them; for example, the second address produces five items tagged 1. locationCode is not
        // emitted.
        resultData.addresses.forEachIndexed { index, address ->
            _resultList.add(
                ScanItem(address.addressLine, ScanItem.Type.OCRElementTypeAddress, index)
            )
            _resultList.add(ScanItem(address.city, ScanItem.Type.OCRElementTypeCity, index))
            _resultList.add(ScanItem(address.state, ScanItem.Type.OCRElementTypeState, index))
            _resultList.add(ScanItem(address.country, ScanItem.Type.OCRElementTypeCountry, index))
            _resultList.add(ScanItem(address.zipCode, ScanItem.Type.OCRElementTypeZipCode, index))
        }

    }

    /**
     * Joins the three job-title pattern strings into one regex and matches it against the
     * lowercased, trimmed name. On the first match, the name is replaced by the lowercased text
     * with that match removed. If there is no match, the stored name keeps its original case.
     */
    private fun correctPersonName(resultData: ResultData) {
        val builder = StringBuilder()
            .append(Patterns.JOB_TITLE_ENGLISH)
            .append(Patterns.JOB_TITLE_FRENCH)
            .append(Patterns.JOB_TITLE_ITALIAN)

        val p = Pattern.compile(builder.toString())
        val name = resultData.firstAndLastName!!.toLowerCase().trim()

        val m = p.matcher(name)
        if (m.find()) {
            val occurrence = m.group()
            if (occurrence.isNotEmpty()) {
                // replace takes the matched text literally, not as a regex, so every occurrence of
                // it is removed; a match of "director" turns "jane doe director" into "jane doe".
                val newName = name.replace(m.group(), "").trim()
                resultData.firstAndLastName = newName
            }
        }
    }

    // Corner points are ordered clockwise starting at the top-left corner
    private fun getLineHeightDiff(line: Text): Int {
        val cornerPoints = line.cornerPoints
        val leftTop = cornerPoints[0]
        val rightTop = cornerPoints[1]
        val leftBottom = cornerPoints[3]
        val rightBottom = cornerPoints[2]

        // Takes the higher of the two top corners and the lower of the two bottom corners, so a
        // tilted line measures its full span. For example, tops at y 100 and 104 and bottoms at
        // 130 and 126 give 130 - 100 = 30.
        val leftHeight = if (leftTop.y > rightTop.y) rightTop.y else leftTop.y
        val rightHeight = if (leftBottom.y > rightBottom.y) leftBottom.y else rightBottom.y

        return rightHeight - leftHeight
    }

    /**
     * For each sorted line, removes every extracted value from the lowercased text and keeps what
     * remains as unclassified text. For example, "tel: 555 0101" with the number "555 0101" leaves
     * "tel:", which is kept.
     */
    private fun addIgnoreFields(resultData: ResultData, sortedList: MutableList<SizeLine>) {
        sortedList.forEach {
            var cruncedLine = it.lineValue!!.toLowerCase()
            cruncedLine = cruncedLine.replace(resultData.firstAndLastName!!.toLowerCase(), "").trim()
            cruncedLine = cruncedLine.replace(resultData.department!!.toLowerCase(), "").trim()
            cruncedLine = cruncedLine.replace(resultData.department!!.toLowerCase(), "").trim()

            // Phone numbers are removed without lowercasing, unlike the other values.
            resultData.numbers.forEach { it2 ->
                cruncedLine = cruncedLine.replace(it2.number!!, "").trim()
            }

            resultData.jobTitles.forEach { it2 ->
                cruncedLine = cruncedLine.replace(it2!!.toLowerCase(), "").trim()
            }

            resultData.webSites.forEach { it2 ->
                cruncedLine = cruncedLine.replace(it2!!.toLowerCase(), "").trim()
            }

            resultData.emails.forEach { it2 ->
                cruncedLine = cruncedLine.replace(it2!!.toLowerCase(), "").trim()
            }

            resultData.companies.forEach { it2 ->
                cruncedLine = cruncedLine.replace(it2!!.toLowerCase(), "").trim()
            }

            resultData.addresses.forEach { it2 ->
                cruncedLine = cruncedLine.replace(it2.addressLine!!.toLowerCase(), "").trim()
                cruncedLine = cruncedLine.replace(it2.city!!.toLowerCase(), "").trim()
                cruncedLine = cruncedLine.replace(it2.state!!.toLowerCase(), "").trim()
                cruncedLine = cruncedLine.replace(it2.zipCode!!.toLowerCase(), "").trim()
                cruncedLine = cruncedLine.replace(it2.country!!.toLowerCase(), "").trim()
                cruncedLine = cruncedLine.replace(it2.locationCode!!.toLowerCase(), "").trim()
            }

            // Periods are dropped everywhere so that leftover punctuation does not count toward
            // the length test.
            cruncedLine = cruncedLine.replace(".", "").trim()

            // Remainders of two characters or fewer are discarded as noise.
            if (cruncedLine.length > 2) {
                resultData.ignores.add(cruncedLine)
            }
        }
    }
}
