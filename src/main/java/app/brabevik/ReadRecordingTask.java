/*
 * Reads one document picked by the user through the activity's content resolver and turns it into
 * a String for the caller, with the mode field choosing the path. Mode 0 hands the raw bytes to
 * CellAnalysis2.analyzeRrc. Mode 1 parses UTF-8 text as a recording and stores it on the activity.
 * Any other mode decodes a modem capture into a readable summary plus a CSV of every reading,
 * using one of two decoders: a record stream that starts with the ASCII tag NMRAW1, or a packet
 * stream split by CellAnalysis2.parsePackets. Both decoders fill the same CSV columns, the CSV is
 * saved to Downloads through the activity's CellMonitor, and the summary is returned with the
 * saved path appended.
 */
package app.brabevik;

import android.content.Context;
import android.net.Uri;

import com.example.brabevik.MainActivity;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * As a zero-argument Kotlin function object, it does all its work in invoke(), so whoever calls
 * invoke() decides which thread the reading and decoding run on; every intermediate value is a
 * local of that call.
 */
public final class ReadRecordingTask extends Lambda implements Function0 {
    /**
     * Chooses the branch in invoke(): 0, 1, or any other value for the modem-capture decoder.
     */
    public final int mode;
    /**
     * Supplies the content resolver for every mode, receives the parsed recording in mode 1, and
     * provides the CellMonitor used to save the CSV in the capture mode.
     */
    public final MainActivity activity;
    public final Uri uri;
    /**
     * Display name of the picked document; passed to analyzeRrc and parseLog, printed in the
     * packet-capture heading, and used to build the CSV file name.
     */
    public final String fileName;

    public ReadRecordingTask(MainActivity mainActivity, Uri uri, String fileName, int mode) {
        // Arity 0 matches Function0, so invoke() takes no arguments and reads everything from the
        // fields set here.
        super(0);
        this.mode = mode;
        this.activity = mainActivity;
        this.uri = uri;
        this.fileName = fileName;
    }

    // mode 0: analyse the file, 1: load a BrabeVik recording, other: decode a 2G/3G modem capture
    @Override
    public final Object invoke() {
        // Every branch returns a String; a failure while opening, reading or decoding is not
        // turned into a message but escapes to the catch at the end of the method.
        try {
            // Fallback returned by mode 0 and by the capture branch when the content resolver
            // gives no stream.
            String res = "Could not read the file.";
            String name = fileName;
            Uri source = uri;
            MainActivity mainActivity = activity;
            switch (mode) {
                case 0: {
                    Context context = mainActivity;
                    // openInputStream may return null, which leaves bytes null and leads to the
                    // fallback message below.
                    InputStream stream = context.getContentResolver().openInputStream(source);
                    byte[] bytes;
                    if (stream != null) {
                        try {
                            // The whole document is read into memory, because the decoders index
                            // freely into one byte array.
                            bytes = ByteStreamsKt.readBytes(stream);
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } finally {
                                CloseableKt.closeFinally(stream, th);
                            }
                        }
                        // Normal path: the stream is closed after a complete read, with no pending
                        // exception.
                        CloseableKt.closeFinally(stream, null);
                    } else {
                        bytes = null;
                    }
                    // analyzeRrc receives the application context rather than the activity itself.
                    return bytes != null ? CellAnalysis2.analyzeRrc(context.getApplicationContext(), name, bytes) : res;
                }
                case 1: {
                    InputStream stream = mainActivity.getContentResolver().openInputStream(source);
                    String text;
                    if (stream != null) {
                        try {
                            // Text is decoded as UTF-8 through an 8 KB buffered reader and read to
                            // the end into one String.
                            InputStreamReader reader = new InputStreamReader(stream, Charsets.UTF_8);
                            text = TextStreamsKt.readText(new BufferedReader(reader, 8192));
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } finally {
                                CloseableKt.closeFinally(stream, th);
                            }
                        }
                        CloseableKt.closeFinally(stream, null);
                    } else {
                        text = null;
                    }
                    String status;
                    // This mode returns a status instead of a summary: exactly __OK__ on success,
                    // or __ERR__ followed by a message on failure.
                    if (text == null) {
                        status = "__ERR__Could not read the file.";
                    } else {
                        // parseLog returns null for text that is not a recording; in that case
                        // nothing on the activity is changed.
                        DriveTestReport log = CellAnalysis2.parseLog(name, text);
                        if (log == null) {
                            status = "__ERR__This file is not a BrabeVik recording.";
                        } else {
                            // Only a successfully parsed recording replaces the activity's
                            // loadedRecording.
                            mainActivity.loadedRecording = log;
                            status = "__OK__";
                        }
                    }
                    return status;
                }
                default: {
                    InputStream stream = mainActivity.getContentResolver().openInputStream(source);
                    byte[] data;
                    if (stream != null) {
                        try {
                            data = ByteStreamsKt.readBytes(stream);
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } finally {
                                CloseableKt.closeFinally(stream, th);
                            }
                        }
                        CloseableKt.closeFinally(stream, null);
                    } else {
                        data = null;
                    }
                    if (data != null) {
                        // Appended when saving the CSV yields no path, so the summary then ends
                        // without a save line.
                        String savedNote = "";
                        Pair result;
                        // The tag is read as US-ASCII from bytes 0..5; requiring more than 8 bytes
                        // means bytes 6 and 7 exist, and since the first record is read from
                        // offset 8 those two bytes are skipped.
                        if (data.length > 8 && new String(data, 0, 6, Charsets.US_ASCII).equals("NMRAW1")) {
                            // Shared boxed zero used as the default serving count for a PSC never
                            // flagged.
                            Integer zero = 0;
                            // Number of records per code, in ascending code order; listed at the
                            // very end of the summary.
                            TreeMap codeCounts = new TreeMap();
                            // ARFCN to RxLev statistics from code 20593 records.
                            TreeMap gsmCells = new TreeMap();
                            // PSC to Ec/No statistics from code 16785 records.
                            TreeMap umtsCells = new TreeMap();
                            // PSC to a Pair of RSCP and Ec/No statistics from measurement reports
                            // found inside code 16687 records.
                            TreeMap reportCells = new TreeMap();
                            // PSC to the number of code 16785 entries whose flag byte had its top
                            // bit set.
                            HashMap servingCounts = new HashMap();
                            // The column order is shared with the packet-capture branch; each row
                            // fills only the columns its source provides and leaves the rest
                            // empty.
                            StringBuilder csv = new StringBuilder("time,tech,id,rscp_dbm,ecno_db,pathloss_db,rxlev_dbm,bsic,note\n");
                            StringBuilder nasLog = new StringBuilder();
                            // Time of day only; with no time zone set, SimpleDateFormat uses the
                            // device's default zone.
                            DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                            int nasCount = 0;
                            // Offset of the current record header; advanced to the end of each
                            // payload.
                            int offset = 8;
                            // Each record: 2-byte code, 2-byte payload size, 8-byte timestamp, then the payload
                            while (true) {
                                // The payload begins 12 bytes after the header. A header that
                                // would run past the array stops the scan, so a trailing fragment
                                // shorter than 12 bytes is ignored.
                                int start = offset + 12;
                                if (start > data.length) {
                                    break;
                                }
                                int code = CellAnalysis2.readU16(data, offset);
                                int size = CellAnalysis2.readU16(data, offset + 2);
                                long time = 0L;
                                // The 8 timestamp bytes at offset+4..offset+11 are read
                                // little-endian, byte offset+11 ending up most significant: bytes
                                // 0x10, 0x27 followed by six zeros give 0x2710 = 10000. The value
                                // is later used as milliseconds for Date.
                                for (int k = 7; -1 < k; k--) {
                                    time = time << 8 | data[offset + 4 + k] & 0xffL;
                                }
                                int end = start + size;
                                // A payload running past the array also stops the scan; that
                                // record is neither counted nor decoded.
                                if (end > data.length) {
                                    break;
                                }
                                Integer codeKey = code;
                                Integer count = (Integer) codeCounts.get(code);
                                // Counted before any decoding, so a code is listed even when its
                                // payload cannot be decoded.
                                codeCounts.put(codeKey, (count != null ? count.intValue() : 0) + 1);
                                // Code 16687 payloads of at least 12 bytes are searched for a UMTS
                                // measurement report; samples stays null when nothing plausible is
                                // found.
                                if (code == 16687 && size >= 12) {
                                    byte[] payload = ArraysKt.copyOfRange(data, start, end);
                                    ArrayList samples;
                                    // Leaving by break decode keeps the filtered samples; every
                                    // other way out of this block reaches samples = null.
                                    decode:
                                    {
                                        if (payload.length >= 12 && (payload[0] & 0xff) == 129) {
                                            StringBuilder bits = new StringBuilder();
                                            int payloadLength = payload.length;
                                            // Bytes from index 8 onward become a string of '0' and
                                            // '1', most significant bit first; the first 8 payload
                                            // bytes are left out. A 12-byte payload gives 32 bits.
                                            for (int k = 8; k < payloadLength; k++) {
                                                int value = payload[k] & 0xff;
                                                for (int bit = 7; -1 < bit; bit--) {
                                                    bits.append((value >> bit & 1) == 1 ? '1' : '0');
                                                }
                                            }
                                            String bitString = bits.toString();
                                            int typeStart;
                                            // The first bit picks where the 5-bit message type
                                            // sits: bits 37..41 when it is 1, bits 1..5 when it is
                                            // 0. In the first case 42 bits are needed, so a
                                            // payload under 14 bytes falls through to null.
                                            if (bitString.charAt(0) == '1') {
                                                typeStart = 37;
                                            } else {
                                                typeStart = 1;
                                            }
                                            int typeEnd = typeStart + 5;
                                            if (bitString.length() >= typeEnd) {
                                                String type = bitString.substring(typeStart, typeEnd);
                                                CharsKt.checkRadix(2);
                                                // Only type value 8 is decoded; everything after the
                                                // type field becomes the body searched for cells.
                                                if (Integer.parseInt(type, 2) == 8) {
                                                    String body = bitString.substring(typeEnd);
                                                    // A first cell is searched for at body bit positions
                                                    // 7 up to 59 (or less for a shorter body), one bit
                                                    // at a time, until decodeUmtsCell returns non-null.
                                                    int limit = Math.min(60, body.length());
                                                    int pos = 7;
                                                    while (pos < limit) {
                                                        RawSample first = CellAnalysis2.decodeUmtsCell(pos, body);
                                                        if (first == null) {
                                                            pos++;
                                                            continue;
                                                        }
                                                        ArrayList found = CollectionsKt.arrayListOf(new RawSample[]{first});
                                                        while (true) {
                                                            // After the first cell, further cells are expected
                                                            // every 66 bits, and collection stops at the first
                                                            // position that does not decode: a first cell at 9
                                                            // means tries at 75, 141 and so on.
                                                            pos += 66;
                                                            RawSample next = CellAnalysis2.decodeUmtsCell(pos, body);
                                                            if (next == null) {
                                                                // Keep only plausible cells
                                                                samples = new ArrayList();
                                                                Iterator it = found.iterator();
                                                                while (it.hasNext()) {
                                                                    Object item = it.next();
                                                                    RawSample sample = (RawSample) item;
                                                                    // The mbps field carries Ec/No in dB here, rsrp the
                                                                    // RSCP in dBm and sinr the PSC, as the CSV columns
                                                                    // below show.
                                                                    double ecno = sample.mbps;
                                                                    if (ecno > -20.0) {
                                                                        // RSSI is derived as RSCP minus Ec/No. RSCP -85 with
                                                                        // Ec/No -10 gives -75 and is kept; RSCP -110 with
                                                                        // Ec/No -5 gives -105 and is dropped, as is any cell
                                                                        // with Ec/No at or below -20.
                                                                        double rssi = sample.rsrp - ecno;
                                                                        if (-100.0 <= rssi && rssi <= -40.0) {
                                                                            samples.add(item);
                                                                        }
                                                                    }
                                                                }
                                                                // With nothing passing the filter, this break and
                                                                // the one after the loop lead to samples = null;
                                                                // only the first run of cells is ever tried, no
                                                                // later start position is searched.
                                                                if (samples.isEmpty()) {
                                                                    break;
                                                                }
                                                                break decode;
                                                            }
                                                            found.add(next);
                                                        }
                                                        // Reached only after an empty filtered list; ends
                                                        // the start-position search.
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        samples = null;
                                    }
                                    if (samples != null) {
                                        for (Object item : samples) {
                                            RawSample sample = (RawSample) item;
                                            // RSCP and Ec/No of one PSC are kept in a single Pair
                                            // so the summary can print both per cell.
                                            Integer psc = sample.sinr;
                                            Object stats = reportCells.get(psc);
                                            if (stats == null) {
                                                stats = new Pair(new RunningStats(), new RunningStats());
                                                reportCells.put(psc, stats);
                                            }
                                            Pair pair = (Pair) stats;
                                            int rscp = sample.rsrp;
                                            ((RunningStats) pair.getFirst()).add(rscp);
                                            double ecno = sample.mbps;
                                            ((RunningStats) pair.getSecond()).add(ecno);
                                            // These rows fill rscp_dbm and ecno_db; pathloss,
                                            // rxlev and bsic stay empty and the note marks the
                                            // source.
                                            csv.append(timeFormat.format(new Date(time)));
                                            csv.append(",3G,PSC ");
                                            csv.append(sample.sinr);
                                            csv.append(',');
                                            csv.append(rscp);
                                            csv.append(',');
                                            // Locale.US keeps the decimal point as '.', so a
                                            // formatted value never adds a comma to a CSV row.
                                            csv.append(String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(ecno)}, 1)));
                                            csv.append(",,,,measurement report\n");
                                        }
                                    }
                                }
                                // Code 28986 (printed as 0x713A in the summary) has no size check
                                // here; short payloads are rejected by the length test below.
                                if (code == 28986) {
                                    byte[] payload = ArraysKt.copyOfRange(data, start, end);
                                    Pair message;
                                    int length;
                                    // Byte 0 is the direction (1 is uplink), byte 1 the message
                                    // length, and the message starts at byte 5. The length is
                                    // clamped to what exists: a 20-byte payload claiming 30 gives
                                    // min(30, 15) = 15, so bytes 5..19 are hex-encoded. A message
                                    // under 2 bytes is skipped.
                                    if (payload.length >= 7
                                            && (length = Math.min(NasDecoder.unsignedByteAt(payload, 1), payload.length - 5)) >= 2) {
                                        Boolean isUplink = NasDecoder.unsignedByteAt(payload, 0) == 1;
                                        String body = NasDecoder.bytesToHex(payload, 5, length + 5);
                                        message = new Pair(isUplink, body);
                                    } else {
                                        message = null;
                                    }
                                    if (message != null) {
                                        boolean uplink = (Boolean) message.getFirst();
                                        String text = (String) message.getSecond();
                                        String stamp = timeFormat.format(new Date(time));
                                        nasLog.append(stamp);
                                        // nasCount alone decides whether the NAS section is
                                        // printed.
                                        nasCount++;
                                        nasLog.append(uplink ? "  UL  " : "  DL  ");
                                        nasLog.append(NasDecoder.summarize(text));
                                        String detail = NasDecoder.summarizeDetail(text);
                                        // The detail is kept only when it adds something: it is
                                        // dropped if it equals the raw hex or contains the
                                        // lowercase word "message" (case-sensitive).
                                        if (Intrinsics.areEqual(detail, text) || StringsKt.contains(detail, "message", false)) {
                                            detail = null;
                                        }
                                        if (detail != null) {
                                            nasLog.append("  \u00b7  ");
                                            nasLog.append(detail);
                                        }
                                        nasLog.append('\n');
                                        csv.append(stamp);
                                        csv.append(",NAS,");
                                        csv.append(uplink ? "UL" : "DL");
                                        csv.append(",,,,,,");
                                        // Commas in the summary become spaces so the note stays in
                                        // a single CSV column.
                                        csv.append(StringsKt.replace(NasDecoder.summarize(text), ',', ' ', false));
                                        csv.append('\n');
                                    }
                                }
                                // Code 16785 entries start at offset+21, nine bytes into the
                                // payload, and are 8 bytes apart.
                                if (code == 16785 && size >= 17) {
                                    int pos = offset + 21;
                                    while (true) {
                                        // An entry is read only when all 8 of its bytes lie inside
                                        // this record's payload.
                                        int next = pos + 8;
                                        if (next > end) {
                                            break;
                                        }
                                        int psc = CellAnalysis2.readU16(data, pos);
                                        // A PSC of 0 ends the list for this record; later entries
                                        // are not read.
                                        if (psc == 0) {
                                            break;
                                        }
                                        // UMTS primary scrambling codes range 0..511, so a larger
                                        // value also ends the list for this record.
                                        if (psc > 511) {
                                            break;
                                        }
                                        // Byte pos+2 holds Ec/No in half-dB steps, negated: a
                                        // level of 20 gives -10.0 dB.
                                        int level = data[pos + 2] & 0xff;
                                        // This advance only serves to read the flag byte at pos+3;
                                        // the loop moves to the next entry through pos = next.
                                        pos += 3;
                                        int flags = data[pos] & 0xff;
                                        double ecno = -level / 2.0;
                                        Integer pscKey = psc;
                                        Object stats = umtsCells.get(pscKey);
                                        if (stats == null) {
                                            RunningStats created = new RunningStats();
                                            umtsCells.put(pscKey, created);
                                            stats = created;
                                        }
                                        ((RunningStats) stats).add(ecno);
                                        // A flag byte of 128 or more (top bit set) counts this
                                        // entry as serving; the summary marks a PSC serving only
                                        // when more than half of its entries were.
                                        if (flags >= 128) {
                                            Integer serving = (Integer) servingCounts.get(psc);
                                            if (serving == null) {
                                                serving = zero;
                                            }
                                            servingCounts.put(pscKey, serving.intValue() + 1);
                                        }
                                        csv.append(timeFormat.format(new Date(time)));
                                        csv.append(",3G,PSC ");
                                        csv.append(psc);
                                        // Ec/No goes into ecno_db; rscp_dbm stays empty because
                                        // this record provides no RSCP.
                                        csv.append(",,");
                                        csv.append(String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(ecno)}, 1)));
                                        csv.append(",,,,");
                                        csv.append(flags >= 128 ? "serving" : "neighbour");
                                        csv.append('\n');
                                        pos = next;
                                    }
                                }
                                if (code == 20593 && size >= 1) {
                                    // The first payload byte is the number of 12-byte cell
                                    // entries, which begin right after it at offset+13 (start+1).
                                    // Entries past the payload end are not read, even if the count
                                    // claims more.
                                    int cellCount = data[start] & 0xff;
                                    for (int n = 0; n < cellCount; n++) {
                                        int entry = n * 12 + (offset + 13);
                                        if (entry + 12 > end) {
                                            break;
                                        }
                                        // The first 16-bit word packs the ARFCN in its low 12 bits
                                        // and the band in its top 4; band 9 is labelled DCS1800
                                        // and any other value GSM900.
                                        int arfcn = CellAnalysis2.readU16(data, entry) & 0xfff;
                                        int band = CellAnalysis2.readU16(data, entry) >> 12;
                                        int raw = CellAnalysis2.readU16(data, entry + 2);
                                        // The second word is a signed 16-bit level in 1/16 dB
                                        // steps: 64000 becomes -1536, that is -96.0 dBm.
                                        if (raw >= 32768) {
                                            raw -= 65536;
                                        }
                                        double rxlev = raw / 16.0;
                                        int valid = data[entry + 4] & 0xff;
                                        int bsic = data[entry + 5] & 0xff;
                                        // Entries with a zero validity byte or ARFCN 0 are ignored
                                        // entirely, both for statistics and for the CSV.
                                        if (valid != 0 && arfcn != 0) {
                                            Integer arfcnKey = arfcn;
                                            Object stored = gsmCells.get(arfcnKey);
                                            if (stored == null) {
                                                RunningStats created = new RunningStats();
                                                gsmCells.put(arfcnKey, created);
                                                stored = created;
                                            }
                                            RunningStats stats = (RunningStats) stored;
                                            stats.add(rxlev);
                                            // A zero BSIC leaves the earlier value in place, so
                                            // index holds the latest non-zero BSIC seen for that
                                            // ARFCN.
                                            if (bsic != 0) {
                                                stats.index = bsic;
                                            }
                                            csv.append(timeFormat.format(new Date(time)));
                                            csv.append(",2G,ARFCN ");
                                            csv.append(arfcn);
                                            csv.append(",,,,");
                                            csv.append(String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(rxlev)}, 1)));
                                            csv.append(',');
                                            csv.append(bsic);
                                            csv.append(",band ");
                                            csv.append(band == 9 ? "DCS1800" : "GSM900");
                                            csv.append('\n');
                                        }
                                    }
                                }
                                // The next record begins right after this payload, with no padding
                                // between records.
                                offset = end;
                            }
                            StringBuilder summary = new StringBuilder("2G cells seen by the modem (continuous list)\n");
                            // Printed only when both continuous lists are empty; the
                            // measurement-report and NAS sections can still follow.
                            if (gsmCells.isEmpty() && umtsCells.isEmpty()) {
                                summary.append("No 2G cell list found in this file.\n");
                            }
                            // The TreeMap entries are re-sorted with SortComparator(6) before
                            // printing.
                            Iterator gsmIterator = CollectionsKt.sortedWith(gsmCells.entrySet(), new SortComparator(6)).iterator();
                            while (gsmIterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) gsmIterator.next();
                                Intrinsics.checkNotNull(entry);
                                Integer key = (Integer) entry.getKey();
                                RunningStats stats = (RunningStats) entry.getValue();
                                String format = "ARFCN " + key + "  n=" + stats.count
                                        + "  avg %.1f  min %.1f  max %.1f dBm";
                                // Each stored statistics object received a sample when it was
                                // created, so count is at least 1 and the average sum / count is
                                // defined.
                                summary.append(String.format(Locale.US, format, Arrays.copyOf(new Object[]{Double.valueOf(stats.sum / stats.count), Double.valueOf(stats.min), Double.valueOf(stats.max)}, 3)));
                                int bsic = stats.index;
                                // This loop only ever stores non-zero byte values into stats.index,
                                // so a negative value is one it never set, and that is printed as
                                // (serving).
                                summary.append(bsic >= 0 ? "  BSIC " + bsic + "\n" : "  (serving)\n");
                            }
                            if (!umtsCells.isEmpty()) {
                                // The heading states that Ec/No here is derived from the level
                                // byte and that no RSCP comes from this source.
                                summary.append("\n3G cells (code 0x4191) - Ec/No estimated, RSCP not decoded yet\n");
                                Iterator umtsIterator = CollectionsKt.sortedWith(umtsCells.entrySet(), new SortComparator(7)).iterator();
                                while (umtsIterator.hasNext()) {
                                    Map.Entry entry = (Map.Entry) umtsIterator.next();
                                    Intrinsics.checkNotNull(entry);
                                    Integer key = (Integer) entry.getKey();
                                    RunningStats stats = (RunningStats) entry.getValue();
                                    String format = "PSC " + key + "  n=" + stats.count
                                            + "  Ec/No avg %.1f  min %.1f  max %.1f dB";
                                    summary.append(String.format(Locale.US, format, Arrays.copyOf(new Object[]{Double.valueOf(stats.sum / stats.count), Double.valueOf(stats.min), Double.valueOf(stats.max)}, 3)));
                                    Integer serving = (Integer) servingCounts.get(key);
                                    if (serving == null) {
                                        serving = zero;
                                    }
                                    // Serving when flagged in more than half of the PSC's entries:
                                    // 3 of 5 gives 6 > 5 and is marked; 2 of 4 gives 4 > 4 and is
                                    // not.
                                    if (serving.intValue() * 2 > stats.count) {
                                        summary.append("  (serving)");
                                    }
                                    summary.append('\n');
                                }
                            }
                            if (!reportCells.isEmpty()) {
                                summary.append("\n3G measurement reports sent to the network (real RSCP / Ec/No, only when the network asks)\n");
                                // Printed in ascending PSC order straight from the TreeMap,
                                // without a comparator.
                                Iterator reportIterator = reportCells.entrySet().iterator();
                                while (reportIterator.hasNext()) {
                                    Map.Entry entry = (Map.Entry) reportIterator.next();
                                    Integer key = (Integer) entry.getKey();
                                    Pair pair = (Pair) entry.getValue();
                                    RunningStats rscpStats = (RunningStats) pair.getFirst();
                                    RunningStats ecnoStats = (RunningStats) pair.getSecond();
                                    String format = "PSC " + key + "  n=" + rscpStats.count
                                            + "  RSCP avg %.0f  min %.0f  max %.0f dBm   Ec/No avg %.1f dB\n";
                                    summary.append(String.format(Locale.US, format, Arrays.copyOf(new Object[]{Double.valueOf(rscpStats.sum / rscpStats.count), Double.valueOf(rscpStats.min), Double.valueOf(rscpStats.max), Double.valueOf(ecnoStats.sum / ecnoStats.count)}, 4)));
                                }
                            }
                            if (nasCount > 0) {
                                summary.append("\n2G/3G NAS messages (code 0x713A): " + nasCount + "\n");
                                summary.append((CharSequence) nasLog);
                            }
                            // Code counts are always appended, joined with ", " and with no limit
                            // (-1); each entry's text comes from
                            // WindowHelper2.PERCENT_PAIR_SUFFIX.
                            StringBuilder codes = summary.append("\nCodes in file: ");
                            String string = codes.append(CollectionsKt.joinToString(codeCounts.entrySet(), ", ", "", "", -1, "...", WindowHelper2.PERCENT_PAIR_SUFFIX)).toString();
                            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                            String string2 = csv.toString();
                            Intrinsics.checkNotNullExpressionValue(string2, "toString(...)");
                            result = new Pair(string, string2);
                        } else {
                            // The UMTS measurement reports are decoded with the UMTS RRC schema.
                            RrcSchemaDecoder.INSTANCE.loadUrrcSchema(mainActivity);
                            // parsePackets splits the capture into ModemStream packets; protocol,
                            // direction, time and payload are the fields read below.
                            ArrayList packets = CellAnalysis2.parsePackets(data);
                            DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                            StringBuilder csv = new StringBuilder("time,tech,id,rscp_dbm,ecno_db,pathloss_db,rxlev_dbm,bsic,note\n");
                            StringBuilder summary = new StringBuilder();
                            summary.append("2G / 3G FROM THE MODEM CAPTURE  " + name + "\n");
                            summary.append(packets.size() + " packets\n\n");
                            int ulMessages = 0;
                            for (Object item : packets) {
                                ModemStream packet = (ModemStream) item;
                                // Counts uplink packets of protocol 12; the negative test is
                                // Kotlin's count-overflow guard. The count appears only in the
                                // message shown when no report decodes.
                                if (packet.protocol == 12 && packet.direction == 1 && ++ulMessages < 0) {
                                    CollectionsKt.throwCountOverflow();
                                    throw null;
                                }
                            }
                            ArrayList readings = new ArrayList();
                            for (Object item : packets) {
                                ModemStream packet = (ModemStream) item;
                                if (packet.protocol == 12 && packet.direction == 1) {
                                    // Only uplink protocol 12 packets go to parseRrcReports; a
                                    // null return adds no readings.
                                    ArrayList decoded = CellAnalysis2.parseRrcReports(packet.time, packet.payload);
                                    if (decoded != null) {
                                        readings.addAll(decoded);
                                    }
                                }
                            }
                            // Ascending PSC map whose values pair an RSCP accumulator with an
                            // Ec/No accumulator.
                            TreeMap byPsc = new TreeMap();
                            HashMap firstCounts = new HashMap();
                            for (Object item : readings) {
                                MeasurementReport reading = (MeasurementReport) item;
                                Integer pscKey = reading.psc;
                                Object stored = byPsc.get(pscKey);
                                if (stored == null) {
                                    Pair created = new Pair(new StatsAccumulator(), new StatsAccumulator());
                                    byPsc.put(pscKey, created);
                                    stored = created;
                                }
                                Pair pair = (Pair) stored;
                                int rscp = reading.rscp;
                                ((StatsAccumulator) pair.getFirst()).add(rscp);
                                double ecno = reading.ecno;
                                ((StatsAccumulator) pair.getSecond()).add(ecno);
                                // The first flag marks the reading that came first in its report;
                                // these are counted per PSC for the last summary column.
                                boolean firstInReport = reading.first;
                                int psc = reading.psc;
                                if (firstInReport) {
                                    Integer counted = (Integer) firstCounts.get(psc);
                                    if (counted == null) {
                                        counted = 0;
                                    }
                                    firstCounts.put(psc, counted.intValue() + 1);
                                }
                                // Reading times are in seconds: 1.5 becomes 1500 ms before
                                // formatting.
                                long millis = (long) (reading.time * 1000.0);
                                String stamp = timeFormat.format(new Date(millis));
                                String ecnoText = String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(ecno)}, 1));
                                String note = firstInReport ? "first cell in report" : "";
                                // These rows fill rscp_dbm, ecno_db and pathloss_db; rxlev and
                                // bsic stay empty.
                                csv.append(stamp + ",3G,PSC " + psc + "," + rscp + "," + ecnoText + "," + reading.pathloss + ",,," + note
                                        + "\n");
                            }
                            summary.append("3G (UMTS RRC measurement reports)\n");
                            if (readings.isEmpty()) {
                                summary.append("  no decodable reports (UL messages: " + ulMessages
                                        + "). Record while the phone is in a 3G data / voice session, so the network asks it to report.\n");
                            } else {
                                summary.append("  " + readings.size() + " cell readings decoded from the reports\n");
                                summary.append("  PSC    n   RSCP avg (min..max) dBm     Ec/No avg (min..max) dB   first in report\n");
                                // Re-sorted with RecordComparator(25) instead of keeping the
                                // TreeMap's key order.
                                Iterator pscIterator = CollectionsKt.sortedWith(byPsc.entrySet(), new RecordComparator(25)).iterator();
                                while (pscIterator.hasNext()) {
                                    Map.Entry entry = (Map.Entry) pscIterator.next();
                                    Intrinsics.checkNotNull(entry);
                                    Integer key = (Integer) entry.getKey();
                                    Pair pair = (Pair) entry.getValue();
                                    StatsAccumulator rscpStats = (StatsAccumulator) pair.getFirst();
                                    StatsAccumulator ecnoStats = (StatsAccumulator) pair.getSecond();
                                    Integer firstCount = (Integer) firstCounts.get(key);
                                    if (firstCount == null) {
                                        firstCount = 0;
                                    }
                                    // RSCP min and max are cast to int, which truncates toward
                                    // zero; the Ec/No values keep one decimal.
                                    Object[] args = new Object[]{key, Integer.valueOf(rscpStats.count),
                                            Double.valueOf(rscpStats.sum / rscpStats.count), Integer.valueOf((int) rscpStats.min),
                                            Integer.valueOf((int) rscpStats.max), Double.valueOf(ecnoStats.sum / ecnoStats.count),
                                            Double.valueOf(ecnoStats.min), Double.valueOf(ecnoStats.max), firstCount};
                                    summary.append(String.format(Locale.US, "  %-5d %-3d %-6.1f (%d..%d)              %-5.1f (%.1f..%.1f)         %d\n", Arrays.copyOf(args, 9)));
                                }
                                summary.append("  Note: these are what the network asked the phone to report (usually the active set and the strongest neighbours), not a continuous scan.\n");
                            }
                            summary.append("\n");
                            // LinkedHashMap keeps serving cells in first-seen order, each with the
                            // number of times it was seen.
                            LinkedHashMap servingCells = new LinkedHashMap();
                            ArrayList reports = new ArrayList();
                            // Stays null unless some packet holds a decodable BA list; when
                            // several do, the last one decoded is used.
                            List baList = null;
                            for (Object item : packets) {
                                ModemStream packet = (ModemStream) item;
                                // Only protocol 1 packets are examined for 2G data.
                                if (packet.protocol == 1) {
                                    byte[] pl = packet.payload;
                                    Intrinsics.checkNotNullParameter(pl, "pl");
                                    List decoded;
                                    // Neighbour (BA) list as a 124-bit ARFCN bitmap
                                    decodeBa:
                                    {
                                        int start;
                                        // Two header layouts are recognised: bytes 3 and 4 equal
                                        // to 6 and 26 with the bitmap from byte 5, or bytes 2 and
                                        // 3 equal to 6 and 29 with the bitmap from byte 4. The
                                        // length checks ensure the 16 bitmap bytes exist in both
                                        // cases.
                                        if (pl.length >= 21 && (pl[3] & 0xff) == 6 && (pl[4] & 0xff) == 26) {
                                            start = 5;
                                        } else {
                                            if (pl.length < 20 || (pl[2] & 0xff) != 6 || (pl[3] & 0xff) != 29) {
                                                decoded = null;
                                                break decodeBa;
                                            }
                                            start = 4;
                                        }
                                        // 16 bytes give 128 bits.
                                        String bitString = CellAnalysis2.toBitString(ArraysKt.copyOfRange(pl, start, start + 16));
                                        ArrayList arfcns = new ArrayList();
                                        // Bits 4..127 stand for ARFCN 124 down to 1: bit 4 (k = 0)
                                        // is ARFCN 124 and bit 127 (k = 123) is ARFCN 1; the first
                                        // four bits are not read. Sorting ascending lets a
                                        // neighbour's BA index map straight into the list.
                                        for (int k = 0; k < 124; k++) {
                                            if (bitString.charAt(k + 4) == '1') {
                                                arfcns.add(Integer.valueOf(124 - k));
                                            }
                                        }
                                        decoded = CollectionsKt.sorted(arfcns);
                                    }
                                    if (decoded != null) {
                                        baList = decoded;
                                    }
                                    // parseCellHeader returns null for packets without
                                    // serving-cell data; each cell it returns is counted under a
                                    // key built from its mcc, mnc, cellType and rat fields.
                                    CellId cellId = CellAnalysis2.parseCellHeader(pl);
                                    if (cellId != null) {
                                        String cellKey = "MCC " + cellId.mcc + " MNC " + ((String) cellId.mnc) + " LAC " + cellId.cellType + " CID "
                                                + cellId.rat;
                                        Integer seen = (Integer) servingCells.get(cellKey);
                                        if (seen == null) {
                                            seen = 0;
                                        }
                                        servingCells.put(cellKey, seen.intValue() + 1);
                                    }
                                    // Each decodable measurement becomes a ScanResult: band is
                                    // used as serving RxLev, channel as RxQual, score as time in
                                    // seconds and cells as the neighbour list.
                                    ScanResult measurement = CellAnalysis2.parseMeasurement(packet.time, pl);
                                    if (measurement != null) {
                                        reports.add(measurement);
                                    }
                                }
                            }
                            int reportCount = 0;
                            summary.append("2G (GSM RR measurement reports)\n");
                            if (!servingCells.isEmpty()) {
                                summary.append("  Serving cells seen in system information (SI3):\n");
                                for (Object item : servingCells.entrySet()) {
                                    Map.Entry entry = (Map.Entry) item;
                                    summary.append("   " + ((String) entry.getKey()) + "  ("
                                            + ((Number) entry.getValue()).intValue() + ")\n");
                                }
                            }
                            if (reports.isEmpty()) {
                                summary.append("  no 2G measurement reports. Record while the phone is on a 2G call or data session.\n");
                            } else {
                                // Start values of 999 and -999 lie outside any RxLev, so the first
                                // report sets both min and max.
                                double sum = 0.0;
                                double min = 999.0;
                                double max = -999.0;
                                for (Object item : reports) {
                                    double rxlev = ((ScanResult) item).band;
                                    reportCount++;
                                    sum += rxlev;
                                    if (rxlev < min) {
                                        min = rxlev;
                                    }
                                    if (rxlev > max) {
                                        max = rxlev;
                                    }
                                }
                                // The average divides by reportCount, which equals reports.size()
                                // after the loop and is non-zero in this branch.
                                String format = "  " + reports.size() + " reports. Serving RxLev avg %.1f dBm (min %d, max %d)\n";
                                summary.append(String.format(Locale.US, format, Arrays.copyOf(new Object[]{Double.valueOf(sum / reportCount), Integer.valueOf((int) min), Integer.valueOf((int) max)}, 3)));
                                TreeMap neighbours = new TreeMap();
                                for (Object item : reports) {
                                    ScanResult scanResult = (ScanResult) item;
                                    // One serving row per report: the rxlev column gets the band
                                    // field and the note gets RxQual.
                                    csv.append(timeFormat.format(new Date((long) (scanResult.score * 1000.0))) + ",2G,serving,,,,"
                                            + scanResult.band + ",,RxQual " + scanResult.channel + "\n");
                                    for (Object neighbourItem : (List) scanResult.cells) {
                                        Triple triple = (Triple) neighbourItem;
                                        // Each neighbour Triple holds the BA index, the raw BSIC
                                        // and the RxLev, in that order.
                                        int index = ((Number) triple.getFirst()).intValue();
                                        int bsicRaw = ((Number) triple.getSecond()).intValue();
                                        int rxlev = ((Number) triple.getThird()).intValue();
                                        String label;
                                        // The index becomes an ARFCN only when a BA list was
                                        // decoded and the index is in range; otherwise it is shown
                                        // as "BA idx n".
                                        if (baList != null && index < baList.size()) {
                                            label = "ARFCN " + baList.get(index);
                                        } else {
                                            label = "BA idx " + index;
                                        }
                                        // The raw BSIC splits into NCC from the upper bits and BCC
                                        // from the low 3 bits, printed side by side: raw 45
                                        // (binary 101101) gives NCC 5, BCC 5 and the text "55".
                                        int ncc = bsicRaw >> 3;
                                        int bcc = bsicRaw & 7;
                                        String neighbourKey = label + " BSIC " + ncc + bcc;
                                        Object stats = neighbours.get(neighbourKey);
                                        if (stats == null) {
                                            stats = new StatsAccumulator();
                                            neighbours.put(neighbourKey, stats);
                                        }
                                        ((StatsAccumulator) stats).add(rxlev);
                                        long millis = (long) (scanResult.score * 1000.0);
                                        csv.append(timeFormat.format(new Date(millis)) + ",2G," + label + ",,,,"
                                                + rxlev + "," + ncc + bcc + ",neighbour\n");
                                    }
                                }
                                if (!neighbours.isEmpty()) {
                                    summary.append("  Neighbours reported (BSIC shown as NCC+BCC):\n");
                                    // Neighbour keys are re-sorted with RecordComparator(26)
                                    // before printing.
                                    Iterator neighbourIterator = CollectionsKt.sortedWith(neighbours.entrySet(), new RecordComparator(26)).iterator();
                                    while (neighbourIterator.hasNext()) {
                                        Map.Entry entry = (Map.Entry) neighbourIterator.next();
                                        Intrinsics.checkNotNull(entry);
                                        String key = (String) entry.getKey();
                                        StatsAccumulator stats = (StatsAccumulator) entry.getValue();
                                        summary.append(String.format(Locale.US, "   %-26s n=%-3d RxLev avg %.1f (min %d, max %d) dBm\n", Arrays.copyOf(new Object[]{key, Integer.valueOf(stats.count), Double.valueOf(stats.sum / stats.count), Integer.valueOf((int) stats.min), Integer.valueOf((int) stats.max)}, 5)));
                                    }
                                    // The note is added only when a neighbour list exists but no
                                    // BA list was decoded, so neighbours could only be shown by
                                    // index.
                                    if (baList == null) {
                                        summary.append("  (BA list not in this capture, or uses a frequency format not decoded: neighbours are shown as \"BA idx\".)\n");
                                    }
                                }
                            }
                            String string3 = summary.toString();
                            Intrinsics.checkNotNullExpressionValue(string3, "toString(...)");
                            String string4 = csv.toString();
                            Intrinsics.checkNotNullExpressionValue(string4, "toString(...)");
                            result = new Pair(string3, string4);
                        }
                        // If the activity's mon field is unset, Kotlin's uninitialized-property
                        // exception is thrown and rethrown by the outer catch, so no CSV is saved
                        // and no result is returned.
                        CellMonitor cellMonitor = mainActivity.mon;
                        if (cellMonitor == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mon");
                            throw null;
                        }
                        // The CSV name uses the part of fileName after the first '-', trimmed;
                        // with no '-' the whole name is kept, so "modem-log.bin" becomes
                        // "legacy_log.bin.csv".
                        String csvName = "legacy_" + StringsKt.trim(StringsKt.substringAfter(name, '-', name)).toString() + ".csv";
                        String csvText = (String) result.getSecond();
                        Intrinsics.checkNotNullParameter(csvName, "name");
                        Intrinsics.checkNotNullParameter(csvText, "text");
                        // Both capture decoders save their CSV the same way; saveToDownloads gives
                        // the saved path or null.
                        String savedPath = cellMonitor.saveToDownloads(csvName, "text/csv", csvText);
                        // A non-null path is reported under Downloads/BrabeVik/; a null path adds
                        // the empty note.
                        String suffix = savedPath != null ? "\nAll decoded readings saved: Downloads/BrabeVik/".concat(savedPath) : savedNote;
                        // Only the summary is returned; the CSV text reaches the user solely
                        // through the saved file.
                        res = result.getFirst() + suffix;
                    }
                    return res;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns. The throw keyword only lets invoke() end without a value.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. from openInputStream) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked at run time, so the original throwable is thrown
        // as it is, checked or not; the RuntimeException return type only lets callers write throw
        // in front of the call.
        throw (T) thrown;
    }
}
