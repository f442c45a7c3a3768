/*
 * A ListRow subtype that passes the header and adapter straight through and adds no members.
 */
package com.rensavan.app

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter

class SeasonListRow(
    header: HeaderItem,
    adapter: ObjectAdapter
) : ListRow(header, adapter)
