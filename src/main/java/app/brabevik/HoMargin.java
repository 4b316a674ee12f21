/*
 * Value type for one handover margin reading: a time in milliseconds, an integer margin and a
 * ping-pong flag. Equality, hashing and the text form all use all three fields.
 */
package app.brabevik;

public final class HoMargin {
   public final long timeMs;
   public final int margin;
   public final boolean pingPong;

   public HoMargin(long timeMs, int margin, boolean pingPong) {
      this.timeMs = timeMs;
      this.margin = margin;
      this.pingPong = pingPong;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof HoMargin)) {
         return false;
      } else {
         HoMargin that = (HoMargin)other;
         if (this.timeMs != that.timeMs) {
            return false;
         } else if (this.margin != that.margin) {
            return false;
         } else {
            return this.pingPong == that.pingPong;
         }
      }
   }

   @Override
   public final int hashCode() {
      // The hash starts from timeMs times 31, folds in margin through ViewUtilsKt.hashIntWithSeed
      // with multiplier 31, then adds the flag's hash.
      int seed = Long.hashCode(this.timeMs) * 31;
      int combined = ViewUtilsKt.hashIntWithSeed(this.margin, seed, 31);
      return Boolean.hashCode(this.pingPong) + combined;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("HoMargin(timeMs=");
      builder.append(this.timeMs);
      builder.append(", margin=");
      builder.append(this.margin);
      builder.append(", pingPong=");
      builder.append(this.pingPong);
      builder.append(')');
      return builder.toString();
   }
}
