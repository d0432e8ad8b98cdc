/*
 * Importing syntax.all._ brings the StringSyntax conversions into scope.
 */
package uz.scala

package object syntax {

  object all extends StringSyntax

}
