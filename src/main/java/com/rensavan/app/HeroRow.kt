/*
 * Leanback Row whose only added state is the HeroModel it carries.
 */
package com.rensavan.app

import androidx.leanback.widget.Row

class HeroRow(val heroModel: HeroModel) : Row()
