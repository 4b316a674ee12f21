/*
 * Immutable record of one sample: an index and a count, three double readings and a timestamp, all
 * set once by the constructor and read directly as public final fields.
 */
package app.brabevik;

public final class CellSample3 {
   public final int index;
   public final int count;
   public final double valueA;
   public final double valueB;
   public final double valueC;
   public final long timestamp;

   public CellSample3(int index, int count, double valueA, double valueB, double valueC, long timestamp) {
      this.index = index;
      this.count = count;
      this.valueA = valueA;
      this.valueB = valueB;
      this.valueC = valueC;
      this.timestamp = timestamp;
   }

}
