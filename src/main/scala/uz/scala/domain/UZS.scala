package uz.scala.domain

import squants.market.Currency

/**
 * The Uzbek sum, the default currency of Money columns.
 */
object UZS extends Currency("UZS", "Uzbek sum", "sum", 2)
