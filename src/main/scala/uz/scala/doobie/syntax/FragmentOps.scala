/*
 * Adds one-based page LIMIT/OFFSET clauses to a doobie Fragment.
 */
package uz.scala.doobie.syntax

import cats.implicits._

import doobie._
import doobie.implicits._
import doobie.refined.implicits._

import eu.timepit.refined.types.numeric.NonNegInt

final class FragmentOps(fragment: Fragment) {

  def paginate(lim: Int, index: Int): Fragment = {
    // Index 3 with lim 10 gives offset 20; indexes 0 and 1 both give 0.
    val offset = (index - 1).max(0) * lim
    sql"$fragment LIMIT $lim OFFSET $offset"
  }

  /**
   * If either option is empty, the fragment comes back without pagination.
   */
  def paginateOpt(
    maybeLim:   Option[NonNegInt],
    maybeIndex: Option[NonNegInt]
  ): Fragment = {
    (maybeLim, maybeIndex)
      .mapN { (lim, index) =>
        val offset = (index.value - 1).max(0) * lim.value
        sql"$fragment LIMIT $lim OFFSET $offset"
      }
      .getOrElse(fragment)
  }

}
