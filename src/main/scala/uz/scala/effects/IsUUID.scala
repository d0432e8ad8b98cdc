package uz.scala.effects

import monocle.Iso

import java.util.UUID

/**
 * An id type that wraps a UUID; instances belong to the id types themselves.
 */
trait IsUUID[A] {
  def uuid: Iso[UUID, A]
}

object IsUUID {
  def apply[A: IsUUID]: IsUUID[A] = implicitly[IsUUID[A]]
}
