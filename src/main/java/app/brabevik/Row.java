/*
 * Value type for one KPI table row: the KPI name, its value text, its target text and a nullable
 * ok flag. Equality, hashing and the text form all use all four fields.
 */
package app.brabevik;

public final class Row {
   public final String kpi;
   public final String value;
   public final String target;
   public final Boolean ok;

   public Row(String kpi, String value, String target, Boolean ok) {
      super();
      this.kpi = kpi;
      this.value = value;
      this.target = target;
      this.ok = ok;
   }

   public final Boolean getOk() {
      return this.ok;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Row)) {
         return false;
      } else {
         Row that = (Row)other;
         // Intrinsics.areEqual handles nulls, so two null ok flags count as equal.
         if (!kotlin.jvm.internal.Intrinsics.areEqual(this.kpi, that.kpi)) {
            return false;
         } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.value, that.value)) {
            return false;
         } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.target, that.target)) {
            return false;
         } else {
            return kotlin.jvm.internal.Intrinsics.areEqual(this.ok, that.ok);
         }
      }
   }

   @Override
   public final int hashCode() {
      // The hash folds the four fields with multiplier 31. kpi, value and target are dereferenced
      // directly, so none of them may be null, while a null ok hashes as 0.
      int kpiHash = this.kpi.hashCode();
      int valueHash = this.value.hashCode();
      int targetHash = this.target.hashCode();
      Boolean ok = this.ok;
      int okHash;
      if (ok == null) {
         okHash = 0;
      } else {
         okHash = ok.hashCode();
      }

      return ((kpiHash * 31 + valueHash) * 31 + targetHash) * 31 + okHash;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("Row(kpi=");
      builder.append(this.kpi);
      builder.append(", value=");
      builder.append(this.value);
      builder.append(", target=");
      builder.append(this.target);
      builder.append(", ok=");
      builder.append(this.ok);
      builder.append(')');
      return builder.toString();
   }
}
