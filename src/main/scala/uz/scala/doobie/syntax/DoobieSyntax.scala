/*
 * Supplies implicit doobie codecs for domain types. UUID-backed ids map through their UUID, and
 * enumeratum entries map either as varchar arrays or as Postgres enum values. Money maps as an
 * amount and currency-code column pair, and zoned times go through offset timestamps. Mixing in
 * the trait brings every codec into scope, along with a conversion that gives fragments the
 * FragmentOps methods.
 */
package uz.scala.doobie.syntax

import cats.data.NonEmptyList
import doobie.postgres.implicits.JavaTimeOffsetDateTimeMeta
import doobie.postgres.implicits.UuidType
import doobie.util.meta.Meta
import doobie.util.Put
import doobie.util.Read
import doobie.util.Write
import doobie.Fragment
import enumeratum.EnumEntry
import eu.timepit.refined.types.string.NonEmptyString
import org.postgresql.util.PGobject
import squants.market.defaultCurrencySet
import squants.market.Currency
import squants.market.Money
import squants.market.MoneyContext
import tsec.passwordhashers.jca.SCrypt
import tsec.passwordhashers.PasswordHash
import uz.scala.domain.UZS
import uz.scala.effects.IsUUID
import uz.scala.syntax.all._

import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.util.UUID
import scala.reflect.ClassTag

trait DoobieSyntax {

  implicit def idMeta[M: IsUUID]: Meta[M] =
    Meta[UUID].imap(IsUUID[M].uuid.get)(IsUUID[M].uuid.apply)

  implicit def enumEntryMeta[M <: EnumEntry: ClassTag: enumeratum.Enum]: Meta[Array[M]] =
    Meta.Advanced
      .array[String]("varchar", "_varchar")
      .timap[Array[M]](_.map(implicitly[enumeratum.Enum[M]].withName))(
        _.map(_.entryName)
      )

  /**
   * The Postgres type name is the class's simple name run through toSnackCase, and each value is
   * sent as its entryName.
   */
  implicit def enumTypePut[M <: EnumEntry: ClassTag]: Put[M] = {
    val className = implicitly[ClassTag[M]].runtimeClass.getSimpleName
    Put.Advanced
      .other[PGobject](NonEmptyList.of(className.toSnackCase))
      .tcontramap[M] { (v: M) =>
        val o = new PGobject()
        o.setType(className.toSnackCase)
        o.setValue(v.entryName)
        o
      }
  }

  implicit val listStringMeta: Meta[List[String]] =
    Meta.Advanced
      .array[String]("varchar", "_varchar")
      .timap(_.toList)(_.toArray)

  // each element is refined through the implicit String => NonEmptyString conversion
  implicit val listNesMeta: Meta[List[NonEmptyString]] =
    Meta.Advanced
      .array[String]("varchar", "_varchar")
      .timap(_.toList.map(identity[NonEmptyString](_)))(_.map(_.value).toArray)

  implicit val passwordMeta: doobie.Meta[PasswordHash[SCrypt]] =
    Meta[String].imap(PasswordHash.apply[SCrypt])(identity)

  /**
   * A context with UZS as the base currency and no exchange rates, used here only to look up
   * currency codes.
   */
  private implicit val fxContext: MoneyContext =
    MoneyContext(UZS, defaultCurrencySet + UZS, Nil)

  /**
   * Trims and upper-cases the code, so " usd " finds USD, while an unknown or blank code becomes
   * UZS instead of failing.
   */
  private def parseCurrency(code: String): Currency =
    fxContext.currencyMap
      .getOrElse(code.trim.toUpperCase, UZS)

  /**
   * Reads two adjacent columns, amount first and then currency code, the same order moneyWrite
   * emits.
   */
  implicit val moneyRead: Read[Money] =
    Read[(BigDecimal, String)].map {
      case (amount, currencyCode) =>
        Money(amount, parseCurrency(currencyCode))
    }

  implicit val moneyWrite: Write[Money] =
    Write[(BigDecimal, String)].contramap { m =>
      (m.amount, m.currency.code)
    }

  /**
   * Only the offset is stored, so a region zone id is lost and reads back as a fixed-offset zone.
   */
  implicit val zonedDateTimeMeta: Meta[ZonedDateTime] =
    Meta[OffsetDateTime].imap(_.toZonedDateTime)(_.toOffsetDateTime)

  implicit def fragmentOps(fragment: Fragment): FragmentOps =
    new FragmentOps(fragment)
}
