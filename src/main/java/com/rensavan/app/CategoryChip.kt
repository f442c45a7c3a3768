/*
 * Wraps one category name in a value type with data-class equality and copy.
 */
package com.rensavan.app

data class CategoryChip(val name: String)
