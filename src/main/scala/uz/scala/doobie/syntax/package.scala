/*
 * Importing syntax.all._ brings in every member of DoobieSyntax at once.
 */
package uz.scala.doobie

package object syntax {

  object all extends DoobieSyntax

}
