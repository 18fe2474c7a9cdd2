/*
 * Fits y = a·x² + b·x + c through three integer points (start, highest point, target) and
 * evaluates it at a given x, truncating the result to int. fitCurve must run before evaluate.
 */
package core;

// 算抛物线
public final class QuadraticCurve {
  private double quadA;
  private double quadB;
  private double quadC;
  private int pointAX; // 出发点的x
  private int pointAY; // 出发点的y
  private int pointCX; // 目的点的x
  private int pointCY; // 目的点的y
  private int pointBX; // 最高点的x
  private int pointBY; // 最高点的y
  
  public final void fitCurve(int ax, int ay, int bx, int by, int cx, int cy)
  {
    pointAX = ax; 
    pointAY = ay; 
    pointCX = cx; 
    pointCY = cy; 
    pointBX = bx; 
    pointBY = by;
    // Solves b from the differences of B and C against A. E.g. (0,0), (1,1), (2,0) give b = 4 / 2
    // = 2, then a = -1 and c = 0. When the denominator is zero, as when A and B share an x, b
    // becomes 0.
    if ((pointAX - pointBX) * (pointAX * pointAX - pointCX * pointCX) - 
        (pointAX - pointCX) * (pointAX * pointAX - pointBX * pointBX) != 0) {
      quadB = ((double) ((pointAY - pointBY) * (pointAX * pointAX - pointCX * pointCX) - 
                (pointAY - pointCY) * (pointAX * pointAX - pointBX * pointBX)) / 
                ((pointAX - pointBX) * (pointAX * pointAX - pointCX * pointCX) - 
                 (pointAX - pointCX) * (pointAX * pointAX - pointBX * pointBX)));
    }
    else {
      quadB = 0.0D; 
    }
    if (pointAX * pointAX - pointBX * pointBX != 0) {
      quadA = ((pointAY - pointBY - quadB * (pointAX - pointBX)) / (pointAX * pointAX - pointBX * pointBX));
    }
    else {
      quadA = 0.0D; 
    }
    // c comes from point A, so evaluating at ax returns ay, up to rounding.
    quadC = (pointAY - quadA * pointAX * pointAX - quadB * pointAX);
  }
  
  final int evaluate(int x) {
    return (int)(quadA * x * x + quadB * x + quadC); } 
}
