/*
 * Carries a title string as a Leanback Row, adding nothing else.
 */
package com.rensavan.app

import androidx.leanback.widget.Row

class HeaderTitleRow(val title: String) : Row()
