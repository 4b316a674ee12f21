/*
 * Deferred job run through invoke; which constructor built it decides the path. The PDF path
 * renders a comparison report from both reports, empty project info and the monitor's sites, saves
 * it to Downloads and returns a status string. The other path reads the provider and language
 * preferences, shows a toast, picks a report and starts an AiAnswerTask on the activity's worker
 * with a MainCallback, returning Unit.
 */
package app.brabevik;

import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * mode 0 asks an AI provider with a prompt payload; mode 1 builds a PDF with a KpiThresholds payload.
 */
public final class ReportTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   public final int mode;
   public final DriveTestReport reportA;
   public final DriveTestReport reportB;
   public final Object payload;
   public final boolean compareAB;
   public final MainActivity activity;

   public ReportTask(MainActivity activity, String prompt, DriveTestReport reportA, DriveTestReport reportB, boolean compareAB) {
      super(0);
      this.mode = 0;
      this.activity = activity;
      this.payload = prompt;
      this.reportA = reportA;
      this.reportB = reportB;
      this.compareAB = compareAB;
   }

   public ReportTask(DriveTestReport reportA, DriveTestReport reportB, KpiThresholds targets, boolean compareAB, MainActivity activity) {
      super(0);
      this.mode = 1;
      this.reportA = reportA;
      this.reportB = reportB;
      this.payload = targets;
      this.compareAB = compareAB;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      Object payload = this.payload;
      MainActivity activity = this.activity;
      // Any mode other than 0 takes the PDF path. Every exception inside it is turned into a
      // returned error string.
      if (this.mode != 0) {
         String result;
         try {
            DriveTestReport first = this.reportA;
            DriveTestReport second = this.reportB;
            KpiThresholds targets = (KpiThresholds)payload;
            boolean compare = this.compareAB;
            // Project name fields are passed as empty strings.
            ProjectInfo project = new ProjectInfo("", "", "");
            CellMonitor mon = activity.mon;
            byte[] pdf = ReportBuilder.buildComparisonReport(first, second, targets, compare, project, mon.sites);
            StringBuilder builder = new StringBuilder();
            String prefix;
            if (this.compareAB) {
               prefix = "brabevik_compare_AvB_";
            } else {
               prefix = "brabevik_compare_";
            }

            builder.append(prefix);
            // The time stamp uses the pattern yyyyMMdd_HHmmss in the US locale, so the file name
            // has a fixed digit format.
            builder.append((new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date()));
            builder.append(".pdf");
            String fileName = builder.toString();
            Uri uri = MainActivity.savePdfToDownloads(activity, fileName, pdf);
            if (uri == null) {
               result = "Could not save the PDF.";
            } else {
               // A success result joins the @PDF@ marker, the file name, an @ and the URI text
               // into one string.
               result = "@PDF@" + fileName + "@" + uri;
            }
         } catch (Exception exception) {
            String message = exception.getMessage();
            String reason = message;
            // An exception without a message reports its simple class name, for example "PDF
            // error: NullPointerException".
            if (message == null) {
               reason = exception.getClass().getSimpleName();
            }

            result = "PDF error: ".concat(reason);
         }

         return result;
      }

      int requestCode = MainActivity.REQUEST_CODE;
      SharedPreferences prefs = activity.getSharedPreferences("brabevik", 0);
      String provider = "gemini";
      // Only openai and claude map to other names; any other stored value, or none at all, shows
      // as Gemini.
      String storedProvider = prefs.getString("ai_provider", "gemini");
      if (storedProvider != null) {
         provider = storedProvider;
      }

      String providerName;
      if (provider.equals("openai")) {
         providerName = "OpenAI";
      } else if (provider.equals("claude")) {
         providerName = "Claude";
      } else {
         providerName = "Gemini";
      }

      Toast.makeText(activity, "Asking " + providerName + "\u2026", 0).show();
      // The answer language defaults to ar when it is not set.
      String storedLang = activity.getSharedPreferences("brabevik", 0).getString("ai_lang", "ar");
      String lang = storedLang;
      if (storedLang == null) {
         lang = "ar";
      }

      DriveTestReport report = this.reportB;
      boolean compare = this.compareAB;
      if (!compare) {
         // without a comparison, the report with the newest reading is used
         DriveTestReport first = this.reportA;
         // Each report's first reading gives its timestamp, and an empty list counts as 0. Ties go
         // to reportB, so when both lists are empty reportB is used.
         CellSnapshot2 lastA = (CellSnapshot2)kotlin.collections.CollectionsKt.firstOrNull(first.readings);
         long timeA;
         if (lastA != null) {
            timeA = lastA.timestamp;
         } else {
            timeA = 0L;
         }

         CellSnapshot2 lastB = (CellSnapshot2)kotlin.collections.CollectionsKt.firstOrNull(report.readings);
         long timeB = 0L;
         if (lastB != null) {
            timeB = lastB.timestamp;
         }

         if (timeA > timeB) {
            report = first;
         }
      }

      // In comparison mode the report passed is always reportB.
      activity.startWorker(new AiAnswerTask(report, activity, (String)payload, lang, compare), new MainCallback(0, activity));
      return kotlin.Unit.INSTANCE;
   }
}
