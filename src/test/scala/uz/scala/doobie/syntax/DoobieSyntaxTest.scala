/*
 * Round-trips values through PostgreSQL to check the doobie mappings in scope for UUID-wrapping
 * ids, enumeratum enums, string lists, password hashes, Money, ZonedDateTime and pagination
 * fragments. Every test builds a ConnectionIO and runs it through run. Its transactor rolls back
 * afterwards, so the tables and types the tests create do not persist and the tests can reuse one
 * database in any order. roundTrip echoes a value back as a bound parameter without any table.
 */
package uz.scala.doobie.syntax

import cats.effect.IO
import cats.effect.unsafe.implicits.global
import doobie._
import doobie.implicits._
import enumeratum.Enum
import enumeratum.EnumEntry
import eu.timepit.refined.types.numeric.NonNegInt
import eu.timepit.refined.types.string.NonEmptyString
import monocle.Iso
import org.junit.Assert._
import org.junit.Test
import squants.market.Money
import squants.market.USD
import tsec.passwordhashers.jca.SCrypt
import tsec.passwordhashers.PasswordHash
import uz.scala.doobie.syntax.all._
import uz.scala.domain.UZS
import uz.scala.effects.IsUUID

import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID

/**
 * Entry names are the case object names, so Paid and Failed match the labels of the payment_status
 * type created in enumType.
 */
sealed trait PaymentStatus extends EnumEntry

object PaymentStatus extends Enum[PaymentStatus] {
  case object Paid extends PaymentStatus
  case object Failed extends PaymentStatus
  val values = findValues
}

final case class UserId(value: UUID)

object UserId {
  /**
   * The instance sits in the companion so implicit search finds it for UserId; the Iso wraps a
   * UUID and unwraps it through value.
   */
  implicit val isUUID: IsUUID[UserId] = new IsUUID[UserId] {
    val uuid: Iso[UUID, UserId] = Iso[UUID, UserId](UserId(_))(_.value)
  }
}

class DoobieSyntaxTest {

  // each test's transaction is rolled back
  private val xa = Transactor.after.set(
    Transactor.fromDriverManager[IO](
      "org.postgresql.Driver",
      sys.env.getOrElse("DB_URL", "jdbc:postgresql://localhost:5432/postgres"),
      "postgres",
      "",
      None
    ),
    HC.rollback
  )

  /**
   * Failures from the database or from decoding are thrown here, which the assertThrows checks
   * rely on.
   */
  private def run[A](program: ConnectionIO[A]): A = program.transact(xa).unsafeRunSync()

  /**
   * unique fails unless exactly one row comes back.
   */
  private def roundTrip[A: Put: Get](value: A): A = run(sql"SELECT $value".query[A].unique)

  /**
   * Kept as a fragment so pagination can be appended; ORDER BY n makes each page deterministic.
   */
  private val numbers = fr"SELECT n FROM generate_series(1, 100) n ORDER BY n"

  @Test def uuidIds(): Unit = {
    // Compared as sets because the SELECT has no ORDER BY.
    val ids = Set(UserId(UUID.randomUUID()), UserId(UUID.randomUUID()))
    val program = for {
      _ <- sql"CREATE TABLE users (id uuid)".update.run
      _ <- Update[UserId]("INSERT INTO users VALUES (?)").updateMany(ids.toList)
      read <- sql"SELECT id FROM users".query[UserId].to[Set]
    } yield read
    assertEquals(ids, run(program))
  }

  @Test def enumArrays(): Unit = {
    val statuses = Array[PaymentStatus](PaymentStatus.Failed, PaymentStatus.Paid)
    // Arrays compare by reference, so both sides are turned into lists, which also checks element
    // order.
    assertEquals(statuses.toList, roundTrip(statuses).toList)
    // 'Lost' names no PaymentStatus entry, so reading that array must throw.
    assertThrows(
      classOf[NoSuchElementException],
      () => run(sql"SELECT ARRAY['Paid', 'Lost']::varchar[]".query[Array[PaymentStatus]].unique)
    )
  }

  @Test def enumType(): Unit = {
    val statuses = List[PaymentStatus](PaymentStatus.Paid, PaymentStatus.Failed)
    val program = for {
      _ <- sql"CREATE TYPE payment_status AS ENUM ('Paid', 'Failed')".update.run
      _ <- sql"CREATE TABLE payments (status payment_status)".update.run
      _ <- Update[PaymentStatus]("INSERT INTO payments VALUES (?)").updateMany(statuses)
      // Casting to text reads the enum labels back as plain strings to compare with entryName.
      read <- sql"SELECT status::text FROM payments".query[String].to[Set]
    } yield read
    assertEquals(statuses.map(_.entryName).toSet, run(program))
  }

  @Test def stringLists(): Unit = {
    // The empty element checks that plain strings are not refined.
    val strings = List("a", "", "b")
    assertEquals(strings, roundTrip(strings))
    val nonEmpty = List(NonEmptyString("a"), NonEmptyString("b"))
    assertEquals(nonEmpty, roundTrip(nonEmpty))
    // The empty element fails NonEmptyString refinement on read.
    assertThrows(
      classOf[IllegalArgumentException],
      () => run(sql"SELECT ARRAY['a', '']::varchar[]".query[List[NonEmptyString]].unique)
    )
  }

  @Test def passwordHash(): Unit = {
    val hash = SCrypt.hashpwUnsafe("secret")
    assertEquals(hash, roundTrip[PasswordHash[SCrypt]](hash))
  }

  @Test def money(): Unit = {
    // ORDER BY currency puts USD before UZS, so the read list matches this order.
    val amounts = List(Money(BigDecimal("12.50"), USD), Money(BigDecimal("1000"), UZS))
    val program = for {
      _ <- sql"CREATE TABLE prices (amount numeric, currency varchar)".update.run
      _ <- Update[Money]("INSERT INTO prices VALUES (?, ?)").updateMany(amounts)
      read <- sql"SELECT amount, currency FROM prices ORDER BY currency".query[Money].to[List]
    } yield read
    assertEquals(amounts, run(program))
  }

  @Test def moneyCurrencyCodes(): Unit = {
    def read(code: String) = run(sql"SELECT 1.5, $code".query[Money].unique)
    // A leading space and lower case still read as USD, and a blank code reads as UZS.
    assertEquals(Money(1.5, USD), read(" usd"))
    assertEquals(Money(1.5, UZS), read(" "))
  }

  @Test def zonedDateTime(): Unit = {
    val time = ZonedDateTime.of(2026, 12, 15, 10, 30, 0, 0, ZoneId.of("Asia/Tashkent"))
    // Only the instant must survive the round trip, not the zone id.
    assertEquals(time.toInstant, roundTrip(time).toInstant)
  }

  @Test def paginate(): Unit = {
    // With 20 per page, page 3 skips 40 rows and starts at 41, while page 0 still yields 1 to 20.
    assertEquals((41 to 60).toList, run(numbers.paginate(20, 3).query[Int].to[List]))
    assertEquals((1 to 20).toList, run(numbers.paginate(20, 0).query[Int].to[List]))
  }

  @Test def paginateOpt(): Unit = {
    val (twenty, three) = (NonNegInt.unsafeFrom(20), NonNegInt.unsafeFrom(3))
    assertEquals((41 to 60).toList, run(numbers.paginateOpt(Some(twenty), Some(three)).query[Int].to[List]))
    // Without a page the SQL text must equal the unpaginated query.
    assertEquals(numbers.query[Int].sql, numbers.paginateOpt(Some(twenty), None).query[Int].sql)
    // NonNegInt.MinValue is page 0, which yields the first 20 rows.
    assertEquals((1 to 20).toList, run(numbers.paginateOpt(Some(twenty), Some(NonNegInt.MinValue)).query[Int].to[List]))
  }
}
