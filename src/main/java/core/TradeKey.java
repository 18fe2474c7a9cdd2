/*
 * Holds one byte field, code, readable within the core package.
 */
package core;

public final class TradeKey
{
  byte code;

  public TradeKey(byte code, byte flags)
  {
  }
}
