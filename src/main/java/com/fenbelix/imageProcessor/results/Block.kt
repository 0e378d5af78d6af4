/*
 * Keeps text lines in order in a list that starts empty.
 */
package com.fenbelix.imageProcessor.results

class Block(var lines: MutableList<String> = mutableListOf<String>())
