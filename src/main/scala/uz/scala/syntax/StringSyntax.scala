/*
 * Implicit conversions that give strings snake-case conversion and let a string stand wherever a
 * NonEmptyString is expected.
 */
package uz.scala.syntax

import eu.timepit.refined.types.string.NonEmptyString

import scala.language.implicitConversions

trait StringSyntax {

  implicit def stringOps(string: String): StringOps =
    new StringOps(string)

  /**
   * Refining an empty string throws IllegalArgumentException.
   */
  implicit def stringToNonEmptyString(string: String): NonEmptyString =
    NonEmptyString.unsafeFrom(string)
}
