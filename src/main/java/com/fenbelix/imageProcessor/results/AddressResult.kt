/*
 * Holds one address as mutable text fields; unset fields stay empty strings.
 */
package com.fenbelix.imageProcessor.results

data class AddressResult(
        var addressLine: String = "",
        var city: String = "",
        var state: String = "",
        var country: String = "",
        var locationCode: String = "",
        var zipCode: String = ""
)
