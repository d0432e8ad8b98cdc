package uz.scala.syntax

final class StringOps(string: String) {

  /**
   * Snake case of a camel-case name: "PaymentStatus" becomes "payment_status".
   */
  def toSnackCase: String =
    string.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase
}
