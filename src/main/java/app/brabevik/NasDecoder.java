/*
 * Turns a hex NAS message into an indented text description, and also produces a one-line name and
 * a one-line detail string. decodeNas parses the hex with hexToBytes, then isGsmProtocol chooses
 * between two paths. The 2G/3G path switches on the protocol discriminator. The EPS path handles
 * short service requests, ciphered messages and, through parseSecurityHeader, plain or
 * integrity-protected EMM and ESM messages. Field helpers read octets through unsignedByteAt,
 * which yields -1 past the array end, and the static maps turn numeric codes into names. summarize
 * repeats decodeNas's branching for a short name, and summarizeDetail filters decodeNas's own
 * output.
 */
package app.brabevik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every member shown is static, so callers use the class without creating an instance.
 */
public abstract class NasDecoder {

    // Decode a hex NAS message into an indented, readable description.
    public static String decodeNas(String hex) {
        // A null hex throws through the Kotlin intrinsic before any parsing starts.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hex, "hex");
        // Fewer than four hex digits is less than two octets, so there is no discriminator plus
        // message type to read. The fixed text is returned without calling hexToBytes.
        if (hex.length() < 4) return "NAS-EPS\n   (too short)\n";
        // hexToBytes drops an odd trailing digit. A pair that is not hex makes Integer.parseInt
        // throw NumberFormatException out of this method.
        byte[] pdu = hexToBytes(hex);
        // Only the five discriminators accepted by isGsmProtocol take this path. Messages whose
        // low nibble is 7 or 2 fall through to the EPS decoding further down.
        if (isGsmProtocol(pdu)) {
            StringBuilder sb = new StringBuilder();
            sb.append("NAS-2G/3G\n");
            // disc is the low nibble of octet 0. It picks both the layer label and which message
            // switch below runs.
            int disc = unsignedByteAt(pdu, 0) & 0xF;
            int disc2 = unsignedByteAt(pdu, 0) & 0xF;
            int mt = unsignedByteAt(pdu, 1);
            // With the top two bits cleared, an MM type octet of 0x48 becomes 0x08. The switch
            // cases and describeMessageType then see the same number.
            if (disc2 == 3 || disc2 == 5) mt = mt & 0x3F; // keep the low six bits
            String layer;
            switch (disc) {
                case 3: layer = "Call control (CC, voice call)"; break;
                case 5: layer = "Mobility management (MM, circuit-switched)"; break;
                case 8: layer = "GPRS mobility management (GMM, packet)"; break;
                case 10: layer = "Session management (SM, data session)"; break;
                case 9: layer = "SMS"; break;
                default: layer = "?"; break;
            }
            appendIndentedLine(sb, "protocol : " + layer);
            // Only CC and SM get a transaction id line, taken from the high nibble of octet 0. For
            // example, 0x83 is CC with transaction id 8.
            if (disc == 3 || disc == 10) {
                int trans = unsignedByteAt(pdu, 0) >> 4;
                appendIndentedLine(sb, "transaction id : " + trans);
            }
            // describeMessageType repeats the discriminator and masking steps above on the same
            // bytes, so its name matches the mt used by the switches.
            appendIndentedLine(sb, "message : " + describeMessageType(pdu));
            // mt is already masked here, so the cases follow the keys of mmMessages: 0x08 is
            // Location updating request, 0x02 its accept and 0x04 its reject.
            if (disc == 5) {
                switch (mt) {
                    case 0x04: case 0x22: {
                        // The cause is the single octet after the type and is named from
                        // gmmCauses. An unlisted cause prints its number with an empty name, and a
                        // missing octet prints #-1.
                        int cause = unsignedByteAt(pdu, 2);
                        String text = (String) gmmCauses.get(cause);
                        appendIndentedLine(sb, "cause : #" + cause + " " + (text == null ? "" : text));
                        break;
                    }
                    case 0x08: {
                        // Only the low two bits of octet 2 choose the update type. Value 3 maps to
                        // null and prints ?.
                        int t = unsignedByteAt(pdu, 2) & 0x03;
                        String name = (t == 0 ? "Normal" : (t == 1 ? "Periodic" : (t == 2 ? "IMSI attach" : null)));
                        appendIndentedLine(sb, "update type : " + (name != null ? name : "?"));
                        // The location area spans octets 3 to 7 (three PLMN octets, then two LAC
                        // octets). Octet 8 is passed over, the identity length is read from octet
                        // 9 and the value starts at octet 10.
                        appendIndentedLine(sb, "location area : " + decodeLocationArea(pdu, 3));
                        // decodeMobileIdentity returns ? when the length octet is zero, missing
                        // (-1) or runs past the array, so a truncated request still prints a line.
                        appendIndentedLine(sb, "identity : " + decodeMobileIdentity(pdu, 10, unsignedByteAt(pdu, 9)));
                        break;
                    }
                    case 0x02: {
                        // In the accept, the location area follows the type directly, at octets 2
                        // to 6.
                        appendIndentedLine(sb, "location area : " + decodeLocationArea(pdu, 2));
                        // Octet 7 equal to 0x17 is read as the tag of an optional identity
                        // element, with its length at octet 8 and its value from octet 9. Any
                        // other value, or a message that ends sooner, prints no identity.
                        if (unsignedByteAt(pdu, 7) == 0x17) {
                            appendIndentedLine(sb, "new identity : " + decodeMobileIdentity(pdu, 9, unsignedByteAt(pdu, 8)));
                        }
                        break;
                    }
                    case 0x18: {
                        // The requested identity type is the low nibble of octet 2. Codes 1 to 4
                        // are named and anything else prints other.
                        int v = unsignedByteAt(pdu, 2) & 0x0F;
                        appendIndentedLine(sb, "identity requested : " + (v == 1 ? "IMSI" : v == 2 ? "IMEI" : v == 3 ? "IMEISV" : v == 4 ? "TMSI" : "other"));
                        break;
                    }
                    case 0x19: {
                        // In the identity response, octet 2 is the identity length and the value
                        // starts at octet 3.
                        appendIndentedLine(sb, "identity : " + decodeMobileIdentity(pdu, 3, unsignedByteAt(pdu, 2)));
                        break;
                    }
                    case 0x12: {
                        // This prints octets 3 to 18, sixteen in all. bytesToHex clamps the end to
                        // the array, so a shorter message prints fewer octets instead of failing.
                        appendIndentedLine(sb, "RAND : " + bytesToHex(pdu, 3, 19));
                        break;
                    }
                    case 0x32: {
                        // decodeNetworkInfo walks the elements from octet 2 and passes each text
                        // line to this callback, which indents it into sb. The lambda returns null
                        // because decodeNetworkInfo never uses the result.
                        decodeNetworkInfo(pdu, line -> { appendIndentedLine(sb, (String) line); return null; });
                        appendIndentedLine(sb, "Meaning: the network tells the phone its name and the time.");
                        break;
                    }
                    case 0x24: {
                        int s = unsignedByteAt(pdu, 2) & 0x0F;
                        // The service type is the low nibble of octet 2. Codes 1, 2, 4, 8 and 9
                        // are named and any other value prints other.
                        String name = (s == 1 ? "Mobile originating call" : s == 2 ? "Emergency call" : s == 4 ? "SMS" : (s == 8 ? "Supplementary service" : (s == 9 ? "Location service" : null)));
                        appendIndentedLine(sb, "service type : " + (name != null ? name : "other"));
                        break;
                    }
                    default:
                        break;
                }
            } else if (disc == 8) {
                // GMM types are not masked, so the whole of octet 1 must match. The cases follow
                // gmmMessages: 0x04 is attach reject, 0x0E service reject and 0x0B routing area
                // update reject, and all three share the cause layout.
                switch (mt) {
                    case 0x04: case 0x0E: case 0x0B: {
                        int cause = unsignedByteAt(pdu, 2);
                        String text = (String) gmmCauses.get(cause);
                        appendIndentedLine(sb, "cause : #" + cause + " " + (text == null ? "" : text));
                        break;
                    }
                    case 0x08: {
                        String name = null;
                        // The routing area update type uses the low three bits of octet 2. Values
                        // 4 to 7 print ?.
                        int t = unsignedByteAt(pdu, 2) & 0x07;
                        if (t == 0) name = "Routing area updating";
                        else if (t == 1) name = "Combined RA/LA updating";
                        else if (t == 2) name = "Combined with IMSI attach";
                        else if (t == 3) name = "Periodic updating";
                        appendIndentedLine(sb, "update type : " + (name != null ? name : "?"));
                        break;
                    }
                    case 0x09: {
                        String name = null;
                        // Only update results 0 and 1 are named. The timer is octet 3, and the
                        // routing area starts at octet 4: five location-area octets, then the RAC
                        // at octet 9.
                        int r = unsignedByteAt(pdu, 2) & 0x07;
                        if (r == 0) name = "RA updated";
                        else if (r == 1) name = "Combined RA/LA updated";
                        appendIndentedLine(sb, "update result : " + (name != null ? name : "other"));
                        // formatTimer splits the octet into unit and value. For example, 0x49 is
                        // unit 2 with value 9 and prints 54 min.
                        appendIndentedLine(sb, "periodic RA update timer : " + formatTimer(unsignedByteAt(pdu, 3)));
                        appendIndentedLine(sb, "routing area : " + decodeLocationArea(pdu, 4) + "  RAC " + unsignedByteAt(pdu, 9));
                        break;
                    }
                    case 0x02: {
                        String name = null;
                        // The attach result sits in the low three bits of octet 2 and the timer in
                        // octet 3. Octet 4 is passed over, so the routing area starts at octet 5
                        // and its RAC is octet 10.
                        int a = unsignedByteAt(pdu, 2) & 0x07;
                        if (a == 1) name = "GPRS only";
                        else if (a == 3) name = "Combined GPRS/IMSI";
                        appendIndentedLine(sb, "attach result : " + (name != null ? name : "other"));
                        appendIndentedLine(sb, "periodic RA update timer : " + formatTimer(unsignedByteAt(pdu, 3)));
                        appendIndentedLine(sb, "routing area : " + decodeLocationArea(pdu, 5) + "  RAC " + unsignedByteAt(pdu, 10));
                        break;
                    }
                    case 0x05: {
                        // The detach type is the low three bits of octet 2, and bit 3 of the same
                        // octet adds the switch-off marker. For example, 0x09 prints GPRS detach
                        // (switch off).
                        int d = unsignedByteAt(pdu, 2) & 0x07;
                        String name = (d == 1 ? "GPRS detach" : d == 2 ? "IMSI detach" : d == 3 ? "Combined" : "?");
                        String extra = (unsignedByteAt(pdu, 2) & 0x08) != 0 ? " (switch off)" : "";
                        appendIndentedLine(sb, "detach type : " + name + extra);
                        break;
                    }
                    case 0x15: {
                        // The identity request uses the same low-nibble coding as the MM identity
                        // request above.
                        int i = unsignedByteAt(pdu, 2) & 0x0F;
                        appendIndentedLine(sb, "identity requested : " + (i == 1 ? "IMSI" : i == 2 ? "IMEI" : i == 3 ? "IMEISV" : i == 4 ? "TMSI" : "other"));
                        break;
                    }
                    case 0x16: {
                        // Same layout as the MM identity response: the length is at octet 2 and
                        // the value starts at octet 3.
                        appendIndentedLine(sb, "identity : " + decodeMobileIdentity(pdu, 3, unsignedByteAt(pdu, 2)));
                        break;
                    }
                    case 0x21: {
                        // GMM information shares decodeNetworkInfo with MM information, so both
                        // print the same element lines.
                        decodeNetworkInfo(pdu, line -> { appendIndentedLine(sb, (String) line); return null; });
                        appendIndentedLine(sb, "Meaning: the network tells the phone its name and the time.");
                        break;
                    }
                    case 0x0A: {
                        appendIndentedLine(sb, "Meaning: the phone confirms the routing area update.");
                        break;
                    }
                    default:
                        break;
                }
            } else if (disc == 10) {
                switch (mt) {
                    // Activate PDP context request (0x41 in smMessages). The fixed octets come
                    // first, then the QoS element, then the PDP address element, then optional
                    // tagged elements.
                    case 0x41: {
                        // Octet 2 holds the NSAPI in the low nibble with the high nibble spare.
                        // The LLC SAPI octet is laid out the same way.
                        int arr = unsignedByteAt(pdu, 2);
                        appendIndentedLine(sb, "NSAPI : " + (arr & 0xF) + "  (spare " + ((arr >> 4) & 0xF) + ")");
                        int llc = unsignedByteAt(pdu, 3);
                        appendIndentedLine(sb, "LLC SAPI : " + (llc & 0xF) + "  (spare " + ((llc >> 4) & 0xF) + ")");
                        // Math.max turns a missing length octet (-1) into 0, so decodeQos returns
                        // no lines. For example, qosLen 3 puts the QoS value in octets 5 to 7, the
                        // PDP address length in octet 8 and the address from octet 9.
                        int qosLen = Math.max(unsignedByteAt(pdu, 4), 0);
                        appendIndentedLine(sb, "Quality of service :");
                        for (Object q : decodeQos(pdu, 5, qosLen)) appendIndentedLine(sb, "  " + (String) q);
                        int paLen = Math.max(unsignedByteAt(pdu, 5 + qosLen), 0);
                        int paStart = 6 + qosLen;
                        appendIndentedLine(sb, "PDP address :");
                        for (Object p : decodePdpAddress(pdu, paStart, paLen)) appendIndentedLine(sb, "  " + (String) p);
                        // Optional elements follow the PDP address. Each branch below moves apnPos
                        // forward or breaks, which is what makes the loop end.
                        int apnPos = paStart + paLen;
                        while (apnPos >= 0 && apnPos < pdu.length) {
                            int id = unsignedByteAt(pdu, apnPos);
                            if (id == 0x28) {
                                // decodeApn returns the APN text together with the position after
                                // the element. That position comes from the element's length
                                // octet, not from how far the labels were read.
                                kotlin.Pair apn = decodeApn(pdu, apnPos);
                                if (apn == null) break;
                                String apnName = (String) apn.getFirst();
                                apnPos = ((Number) apn.getSecond()).intValue();
                                appendIndentedLine(sb, "APN : " + apnName);
                            } else if (id == 0x27) {
                                // A 0x27 element is skipped as tag, length and value. A missing
                                // length octet counts as 0, so apnPos moves two past the tag and
                                // leaves the array, ending the loop.
                                apnPos += Math.max(unsignedByteAt(pdu, apnPos + 1), 0) + 2;
                            } else if (id == 0xA0 || (id & 0xF0) == 0xA0) {
                                int ctype = unsignedByteAt(pdu, apnPos) & 0xF;
                                String name = (ctype == 1 ? "initial request" : ctype == 2 ? "handover" : ctype == 3 ? "emergency" : "?");
                                appendIndentedLine(sb, "PDP context type : " + name);
                                apnPos++;
                            } else if ((id & 0xF0) == 0xC0) {
                                apnPos++;
                            } else {
                                break;
                            }
                        }
                        break;
                    }
                    case 0x42: {
                        // Activate PDP context accept: the LLC SAPI is the low nibble of octet 2,
                        // the QoS length is octet 3 and the QoS value starts at octet 4.
                        appendIndentedLine(sb, "LLC SAPI : " + (unsignedByteAt(pdu, 2) & 0xF));
                        int qosLen = Math.max(unsignedByteAt(pdu, 3), 0);
                        appendIndentedLine(sb, "Quality of service (negotiated) :");
                        for (Object q : decodeQos(pdu, 4, qosLen)) appendIndentedLine(sb, "  " + (String) q);
                        // The walk starts at 5 + qosLen, one octet past the end of the QoS value,
                        // so the octet at 4 + qosLen is not decoded.
                        int apnPos = 5 + qosLen;
                        while (apnPos >= 0 && apnPos < pdu.length) {
                            int id = unsignedByteAt(pdu, apnPos);
                            if (id == 0x2B) {
                                // A 0x2B element carries a PDP address as tag, length and value.
                                // decodePdpAddress reads from two past the tag, then apnPos jumps
                                // over the whole element.
                                int len = unsignedByteAt(pdu, apnPos + 1);
                                appendIndentedLine(sb, "PDP address :");
                                for (Object p : decodePdpAddress(pdu, apnPos + 2, len)) appendIndentedLine(sb, "  " + (String) p);
                                apnPos += len + 2;
                            } else if (id == 0x27) {
                                apnPos += Math.max(unsignedByteAt(pdu, apnPos + 1), 0) + 2;
                            } else {
                                break;
                            }
                        }
                        break;
                    }
                    case 0x43: case 0x46: {
                        // The reject and deactivate messages (0x43 and 0x46 in smMessages) both
                        // carry a one-octet cause at octet 2, named from smCauses.
                        int cause = unsignedByteAt(pdu, 2);
                        String text = (String) smCauses.get(cause);
                        appendIndentedLine(sb, "cause : #" + cause + " " + (text == null ? "" : text));
                        break;
                    }
                    default:
                        break;
                }
            } else if (disc == 3) {
                // Release complete (0x2A) and Release (0x2D): a cause is printed only when octet 2
                // equals 0x08, and octet 5 is then taken as the cause value.
                if (mt == 0x2A || mt == 0x2D) {
                    if (unsignedByteAt(pdu, 2) == 0x08) {
                        int cause = unsignedByteAt(pdu, 5);
                        // unsignedByteAt gives -1 when the octet is missing, so this test skips
                        // the cause line for a truncated message.
                        if (cause >= 0) {
                            // Masking to seven bits drops the top bit before the lookup. For
                            // example, 0x90 becomes 16, Normal call clearing.
                            cause = cause & 127;
                            String text = (String) ccCauses.get(cause);
                            appendIndentedLine(sb, "cause : #" + cause + " " + (text == null ? "" : text));
                        }
                    }
                } else if (mt == 0x25) {
                    // Disconnect (0x25) carries the cause value at octet 4, with the same -1 test
                    // and seven-bit mask.
                    int cause = unsignedByteAt(pdu, 4);
                    if (cause >= 0) {
                        cause = cause & 127;
                        String text = (String) ccCauses.get(cause);
                        appendIndentedLine(sb, "cause : #" + cause + " " + (text == null ? "" : text));
                    }
                }
            }
            // The intrinsic only asserts that the built string is non-null; it leaves the text
            // unchanged.
            String result = sb.toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
            return result;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("NAS-EPS\n");
        // On the EPS path, octet 0 holds the security header type in its high nibble and the
        // protocol discriminator in its low nibble.
        int type = unsignedByteAt(pdu, 0) >> 4;
        int proto = unsignedByteAt(pdu, 0) & 0xF;
        // Header type 0xC with discriminator 7 has no inner message. Octet 1 holds a three-bit KSI
        // and a five-bit sequence (0x45 gives KSI 2, sequence 5), and octets 2 and 3 are the short
        // MAC.
        if (proto == 7 && type == 0xC) {
            appendLine(sb, "message : Service request (short format)");
            int ksi = (unsignedByteAt(pdu, 1) >> 5) & 7;
            int seq = unsignedByteAt(pdu, 1) & 0x1F;
            String mac = bytesToHex(pdu, 2, 4);
            appendLine(sb, "KSI : " + ksi + "   sequence : " + seq + "   short MAC : " + mac);
            appendLine(sb, "Meaning: the phone leaves idle and asks the network for radio and data resources.");
            String result = sb.toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
            return result;
        }
        // Types 2 and 4 mark ciphered content, so only the MAC octets 1 to 4 and the sequence
        // octet 5 are shown. The payload is not decoded.
        if (proto == 7 && (type == 2 || type == 4)) {
            String layer = (String) securityHeaderTypes.get(type);
            appendLine(sb, "security header : " + layer);
            String mac = bytesToHex(pdu, 1, 5);
            int seq = unsignedByteAt(pdu, 5);
            appendLine(sb, "MAC : " + mac + "   sequence : " + seq);
            appendLine(sb, "The content is encrypted by the network, so it cannot be read (only the header is visible).");
            String result2 = sb.toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result2, "toString(...)");
            return result2;
        }
        // Everything else goes through parseSecurityHeader. It returns the message after a
        // six-octet header for types 1 and 3, or the whole array with type 0, and it returns null
        // only for an empty array.
        CellId sec = parseSecurityHeader(pdu);
        if (sec == null) {
            String result3 = sb.append("   ?\n").toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result3, "toString(...)");
            return result3;
        }
        // A nonzero cellType means a header was stripped. Its name comes from securityHeaderTypes,
        // and the MAC text and sequence number are printed from the mcc and rat fields.
        if (sec.cellType != 0) {
            String layer2 = (String) securityHeaderTypes.get(sec.cellType);
            appendLine(sb, "security header : " + layer2);
            appendLine(sb, "MAC : " + sec.mcc + "   sequence : " + sec.rat);
        }
        // mnc carries the message bytes after any header, so every offset below is relative to
        // inner, not to pdu.
        byte[] inner = (byte[]) sec.mnc;
        // Discriminator 7 is read as EMM, with the type at octet 1. Discriminator 2 is read as
        // ESM, with the type at octet 2 after the bearer id and transaction id octets. Any other
        // value adds nothing after the header lines.
        int proto2 = unsignedByteAt(inner, 0) & 0xF;
        int mt2 = -1;
        if (proto2 == 7) {
            mt2 = unsignedByteAt(inner, 1);
            appendLine(sb, "protocol : EPS mobility management (EMM)");
            String name = (String) MessageListView.messageTypes.get(mt2);
            // A type that MessageListView.messageTypes does not name is printed as two hex digits.
            // For example, 0x4F prints type 0x4F.
            appendLine(sb, "message : " + (name == null ? String.format("type 0x%02X", Arrays.copyOf(new Object[]{Integer.valueOf(mt2)}, 1)) : name));
            // These four types carry a one-octet EMM cause at octet 2, named from emmCauses. An
            // unlisted cause prints with an empty name.
            if (mt2 == 0x44 || mt2 == 0x4B || mt2 == 0x4E || mt2 == 0x60) {
                int cause = unsignedByteAt(inner, 2);
                String text = (String) emmCauses.get(cause);
                appendLine(sb, "EMM cause : #" + cause + " " + (text == null ? "" : text));
            } else if (mt2 == 0x48) {
                // Octet 2: the low three bits are the update type, bit 4 the active flag and the
                // high nibble the KSI. A type outside 0 to 3 prints "other".
                int t = unsignedByteAt(inner, 2) & 0x07;
                String tname = t == 0 ? "TA updating" : t == 1 ? "Combined TA/LA updating" : t == 2 ? "Combined with IMSI attach" : t == 3 ? "Periodic updating" : "other";
                appendLine(sb, "update type : " + tname);
                // The KSI is the whole high nibble of octet 2. For example, 0x31 prints Combined
                // TA/LA updating and KSI 3.
                int ksi = unsignedByteAt(inner, 2) >> 4;
                appendLine(sb, "KSI : " + ksi);
            } else if (mt2 == 0x4C) {
                // The service type is the low nibble of octet 2. Only 0, 1, 2 and 8 are named.
                int st = unsignedByteAt(inner, 2) & 0x0F;
                String sname = st == 0 ? "Mobile originating CS fallback (outgoing call)"
                        : st == 1 ? "Mobile terminating CS fallback (incoming call)"
                        : st == 2 ? "MO CS fallback emergency"
                        : st == 8 ? "Packet services via S1" : "other";
                appendLine(sb, "service type : " + sname);
            } else if (mt2 == 0x56) {
                // The identity length is octet 2 and the value starts at octet 3, the same layout
                // as the 2G/3G identity responses.
                appendLine(sb, "identity : " + decodeMobileIdentity(inner, 3, unsignedByteAt(inner, 2)));
            } else if (mt2 == 0x64) {
                appendLine(sb, "Meaning: the network tells the phone a circuit-switched call is waiting (CSFB).");
            } else if (mt2 == 0x52) {
                // The KSI is the low nibble of octet 2, and the RAND is the sixteen octets 3 to
                // 18.
                appendLine(sb, "KSI : " + (unsignedByteAt(inner, 2) & 0xF));
                appendLine(sb, "RAND : " + bytesToHex(inner, 3, 19));
            } else if (mt2 == 0x5D) {
                // Both chosen algorithms share octet 2: ciphering in the high nibble, integrity in
                // the low three bits. Each list holds four entries, so 4 and above print ?. For
                // example, 0x21 prints 128-EEA2 (AES) and 128-EIA1 (SNOW 3G).
                int tsc = unsignedByteAt(inner, 2) >> 4;
                String kset = tsc >= 0 && tsc < cipheringAlgorithms.size() ? (String) cipheringAlgorithms.get(tsc) : "?";
                appendLine(sb, "ciphering : " + kset);
                int eia = unsignedByteAt(inner, 2) & 7;
                String eialg = eia >= 0 && eia < integrityAlgorithms.size() ? (String) integrityAlgorithms.get(eia) : "?";
                appendLine(sb, "integrity : " + eialg);
            } else if (mt2 == 0x55) {
                // This is the same low-nibble identity coding as the 2G/3G identity requests.
                int v = unsignedByteAt(inner, 2) & 0x0F;
                String vname = v == 1 ? "IMSI" : v == 2 ? "IMEI" : v == 3 ? "IMEISV" : v == 4 ? "TMSI" : "other";
                appendLine(sb, "identity requested : " + vname);
            } else if (mt2 == 0x45) {
                // The detach type is the low three bits and bit 3 is the switch-off marker, as in
                // the GMM detach above.
                int d = unsignedByteAt(inner, 2) & 7;
                String dname = d == 1 ? "EPS detach" : d == 2 ? "IMSI detach" : d == 3 ? "Combined" : "other";
                String extra = (unsignedByteAt(inner, 2) & 0x08) != 0 ? " (switch off)" : "";
                appendLine(sb, "detach type : " + dname + extra);
            } else if (mt2 == 0x41) {
                // Octet 2 holds the attach type in its low nibble (1, 2 and 6 are named) and the
                // KSI in its high nibble. The identity length is octet 3 and its value starts at
                // octet 4.
                int att = unsignedByteAt(inner, 2) & 0x0F;
                String aname = att == 1 ? "EPS attach" : att == 2 ? "Combined EPS/IMSI attach" : att == 6 ? "Emergency attach" : "other";
                appendLine(sb, "attach type : " + aname);
                int ksi = unsignedByteAt(inner, 2) >> 4;
                appendLine(sb, "KSI : " + ksi);
                appendLine(sb, "identity : " + decodeMobileIdentity(inner, 4, unsignedByteAt(inner, 3)));
            }
        } else if (proto2 == 2) {
            mt2 = unsignedByteAt(inner, 2);
            appendLine(sb, "protocol : EPS session management (ESM)");
            // The bearer id is the high nibble of octet 0. For example, 0x52 is bearer 5 with
            // discriminator 2, and octet 1 is printed whole as the transaction id.
            int bearer = unsignedByteAt(inner, 0) >> 4;
            int ptid = unsignedByteAt(inner, 1);
            appendLine(sb, "EPS bearer id : " + bearer + "   procedure transaction id : " + ptid);
            String name = (String) MessageListView.messageTypes.get(mt2);
            appendLine(sb, "message : " + (name == null ? String.format("type 0x%02X", Arrays.copyOf(new Object[]{Integer.valueOf(mt2)}, 1)) : name));
            if (mt2 == 0xC1 || mt2 == 0xC5) {
                // For 0xC1 and 0xC5, octet 3 is read as a length and that many octets are stepped
                // over. The octet after them is the APN length, and only 0xC1 decodes an APN, only
                // when that length is nonzero and fits in inner.
                int tflen = Math.max(unsignedByteAt(inner, 3), 0);
                int after = 4 + tflen;
                int apnLen = unsignedByteAt(inner, after);
                if (mt2 == 0xC1 && apnLen > 0 && after + apnLen < inner.length + 1) {
                    // pos equals after + 1, the first label-length octet. For example, tflen 1
                    // puts the APN length at octet 5 and the labels from octet 6.
                    int pos = 3 + tflen + 2;
                    StringBuilder apnSb = new StringBuilder();
                    int end = pos + apnLen;
                    int idx = pos;
                    // Labels are length-prefixed, and every label after the first is preceded by a
                    // dot. A zero or missing length stops the walk, and each octet is appended as
                    // one char.
                    while (idx < end && idx < inner.length) {
                        int l = unsignedByteAt(inner, idx++);
                        if (l <= 0) break;
                        if (apnSb.length() > 0) apnSb.append('.');
                        for (int i = 0; i < l && idx < inner.length; i++) {
                            apnSb.append((char) unsignedByteAt(inner, idx++));
                        }
                    }
                    appendLine(sb, "APN : " + apnSb);
                }
            }
            if (mt2 == 0xD0) {
                appendLine(sb, "Meaning: the phone asks for a data session (PDN connection).");
            }
        }
        String result4 = sb.toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result4, "toString(...)");
        return result4;
    }

    /**
     * Keyed by the header type nibble of octet 0. decodeNas and summarize look up the stripped
     * types 1 and 3 here, and the ciphered types 2 and 4.
     */
    public static final Map securityHeaderTypes = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(1, "Integrity protected"), new kotlin.Pair(2, "Integrity protected + ciphered"), new kotlin.Pair(3, "Integrity protected (new security context)"), new kotlin.Pair(4, "Integrity protected + ciphered (new context)"), new kotlin.Pair(12, "Service request (short format)"));

    /**
     * EMM cause names keyed by the cause octet. Values missing here print the number with an empty
     * name.
     */
    public static final Map emmCauses = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(2, "IMSI unknown in HSS"), new kotlin.Pair(3, "Illegal UE"), new kotlin.Pair(6, "Illegal ME"), new kotlin.Pair(7, "EPS services not allowed"), new kotlin.Pair(8, "EPS and non-EPS services not allowed"), new kotlin.Pair(9, "UE identity cannot be derived"), new kotlin.Pair(10, "Implicitly detached"), new kotlin.Pair(11, "PLMN not allowed"), new kotlin.Pair(12, "Tracking area not allowed"), new kotlin.Pair(13, "Roaming not allowed in this TA"), new kotlin.Pair(14, "EPS services not allowed in this PLMN"), new kotlin.Pair(15, "No suitable cells in this TA"), new kotlin.Pair(17, "Network failure"), new kotlin.Pair(18, "CS domain not available"), new kotlin.Pair(19, "ESM failure"), new kotlin.Pair(20, "MAC failure"), new kotlin.Pair(21, "Synch failure"), new kotlin.Pair(22, "Congestion"), new kotlin.Pair(25, "Not authorized for this CSG"), new kotlin.Pair(35, "Requested service option not authorized"), new kotlin.Pair(39, "CS service temporarily not available"), new kotlin.Pair(40, "No EPS bearer context activated"));

    /**
     * Looked up by position, with the high nibble of the security mode octet, so the list order is
     * the algorithm number.
     */
    public static final List cipheringAlgorithms = kotlin.collections.CollectionsKt.listOf(new String[]{"EEA0 (no ciphering)", "128-EEA1 (SNOW 3G)", "128-EEA2 (AES)", "128-EEA3 (ZUC)"});
    /**
     * Looked up by position, with the low three bits of the same octet, so the list order is the
     * algorithm number.
     */
    public static final List integrityAlgorithms = kotlin.collections.CollectionsKt.listOf(new String[]{"EIA0 (none)", "128-EIA1 (SNOW 3G)", "128-EIA2 (AES)", "128-EIA3 (ZUC)"});

    // Hex text of the bytes from start (inclusive) to end (exclusive).
    public static String bytesToHex(byte[] bytes, int start, int end) {
        // The end is clamped to bytes.length, so a short array prints only the octets it has, and
        // a start at or past the end gives empty text. DispatchFunction renders each index and the
        // parts are joined with no separator.
        return kotlin.collections.CollectionsKt.joinToString(kotlin.ranges.RangesKt.until(start, Math.min(end, bytes.length)), "", "", "", -1, "...", new DispatchFunction(2, bytes));
    }

    /**
     * The PLMN is three octets of swapped nibbles. The MCC is the low then high nibble of the
     * first octet plus the low nibble of the second. The MNC is the low then high nibble of the
     * third, plus the second octet's high nibble unless it is 0xF. For example, 32 F4 10 gives MCC
     * 234 and MNC 01.
     */
    public static String decodePlmn(byte[] bytes, int offset) {
        int octetA = unsignedByteAt(bytes, offset);
        int octetB = unsignedByteAt(bytes, offset + 1);
        int octetC = unsignedByteAt(bytes, offset + 2);
        // A missing third octet returns ? instead of digits built from -1.
        if (octetC < 0) return "?";
        String mcc = "" + (octetA & 0xF) + (octetA >> 4) + (octetB & 0xF);
        int mncThirdDigit = octetB >> 4;
        String mnc = "" + (octetC & 0xF) + (octetC >> 4) + (mncThirdDigit != 0xF ? String.valueOf(mncThirdDigit) : "");
        return ViewUtilsKt.joinThree(mcc, "-", mnc);
    }

    // "PLMN <mcc-mnc>  LAC <n>" from a location area identification.
    public static String decodeLocationArea(byte[] bytes, int offset) {
        String plmn = decodePlmn(bytes, offset);
        // The LAC is the two octets after the PLMN, read big-endian. For example, 0x12 0x34 gives
        // 4660.
        int lac = (unsignedByteAt(bytes, offset + 3) * 256) + unsignedByteAt(bytes, offset + 4);
        return "PLMN " + plmn + "  LAC " + lac;
    }

    /**
     * offset points at the first value octet and length is the element length. The identity type
     * is the low three bits of that first octet.
     */
    public static String decodeMobileIdentity(byte[] bytes, int offset, int length) {
        // A zero or negative length (a missing length octet gives -1), or one that runs past the
        // array, returns ? before any digit is read.
        if (length <= 0 || offset + length > bytes.length) return "?";
        int identityType = unsignedByteAt(bytes, offset) & 0x07;
        String identity;
        switch (identityType) {
            case 0:
                identity = "No identity";
                break;
            case 1: case 2: case 3: {
                String prefix = identityType == 1 ? "IMSI" : identityType == 2 ? "IMEI" : "IMEISV";
                StringBuilder digits = new StringBuilder();
                // The digits are the high nibble of the first octet, then the low and high nibble
                // of each following octet, skipping a 0xF high nibble as filler. For example, 29
                // 43 F5 with length 3 gives IMSI 2345. Nibbles are written in base 16, so values
                // 10 to 14 appear as letters.
                int first = unsignedByteAt(bytes, offset) >> 4;
                kotlin.text.CharsKt.checkRadix(16);
                String hex = Integer.toString(first, 16);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(hex, "toString(...)");
                digits.append(hex);
                int k = offset + 1;
                while (k < offset + length) {
                    int low = unsignedByteAt(bytes, k) & 0x0F;
                    kotlin.text.CharsKt.checkRadix(16);
                    String hexLow = Integer.toString(low, 16);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(hexLow, "toString(...)");
                    digits.append(hexLow);
                    int high = unsignedByteAt(bytes, k) >> 4;
                    if (high != 0xF) {
                        kotlin.text.CharsKt.checkRadix(16);
                        String hexHigh = Integer.toString(high, 16);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(hexHigh, "toString(...)");
                        digits.append(hexHigh);
                    }
                    k++;
                }
                identity = prefix + " " + digits;
                break;
            }
            case 4:
                // The TMSI is the octets after the type octet, up to the element length, printed
                // as hex.
                identity = "TMSI " + bytesToHex(bytes, offset + 1, (offset + length));
                break;
            case 6:
                // A GUTI is split into fields only when the element has at least eleven octets.
                // The PLMN is at offset+1, the MMEGI is octets 4 and 5 big-endian, the MMEC is
                // octet 6 and the M-TMSI is octets 7 to 10. Shorter elements print just GUTI.
                if (length >= 11) {
                    String guti = decodePlmn(bytes, offset + 1) + "  MMEGI " + ((unsignedByteAt(bytes, offset + 4) * 256) + unsignedByteAt(bytes, offset + 5)) + "  MMEC " + unsignedByteAt(bytes, offset + 6) + "  M-TMSI " + bytesToHex(bytes, offset + 7, offset + 11);
                    identity = "GUTI  PLMN " + guti;
                    break;
                }
                identity = "GUTI";
                break;
            default:
                // Types 5 and 7 are the values of the three-bit field that no case handles, so
                // only their number is printed.
                identity = ViewUtilsKt.concatStringInt("type ", identityType);
                break;
        }
        return identity;
    }

    public static boolean isGsmProtocol(byte[] pdu) {
        // At least two octets are needed. The low nibble of octet 0 must be one of the five
        // discriminators that the 2G/3G path decodes.
        if (pdu.length < 2) return false;
        int disc = unsignedByteAt(pdu, 0) & 0xF;
        return kotlin.collections.ArraysKt.indexOf(new int[]{3, 5, 8, 9, 10}, disc) >= 0;
    }

    /**
     * MM message names keyed by the type after its top two bits are masked off.
     */
    public static final Map mmMessages = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(1, "IMSI detach indication"), new kotlin.Pair(2, "Location updating accept"), new kotlin.Pair(4, "Location updating reject"), new kotlin.Pair(8, "Location updating request"), new kotlin.Pair(17, "Authentication reject"), new kotlin.Pair(18, "Authentication request"), new kotlin.Pair(20, "Authentication response"), new kotlin.Pair(24, "Identity request"), new kotlin.Pair(25, "Identity response"), new kotlin.Pair(26, "TMSI reallocation command"), new kotlin.Pair(27, "TMSI reallocation complete"), new kotlin.Pair(28, "Authentication failure"), new kotlin.Pair(33, "CM service accept"), new kotlin.Pair(34, "CM service reject"), new kotlin.Pair(35, "CM service abort"), new kotlin.Pair(36, "CM service request"), new kotlin.Pair(37, "CM re-establishment request"), new kotlin.Pair(41, "MM abort"), new kotlin.Pair(49, "MM status"), new kotlin.Pair(50, "MM information"));

    /**
     * GMM names keyed by the whole type octet, because GMM types are not masked.
     */
    public static final Map gmmMessages = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(1, "GPRS attach request"), new kotlin.Pair(2, "GPRS attach accept"), new kotlin.Pair(3, "GPRS attach complete"), new kotlin.Pair(4, "GPRS attach reject"), new kotlin.Pair(5, "GPRS detach request"), new kotlin.Pair(6, "GPRS detach accept"), new kotlin.Pair(8, "Routing area update request"), new kotlin.Pair(9, "Routing area update accept"), new kotlin.Pair(10, "Routing area update complete"), new kotlin.Pair(11, "Routing area update reject"), new kotlin.Pair(12, "GMM service request"), new kotlin.Pair(13, "GMM service accept"), new kotlin.Pair(14, "GMM service reject"), new kotlin.Pair(16, "P-TMSI reallocation command"), new kotlin.Pair(17, "P-TMSI reallocation complete"), new kotlin.Pair(18, "Authentication and ciphering request"), new kotlin.Pair(19, "Authentication and ciphering response"), new kotlin.Pair(20, "Authentication and ciphering reject"), new kotlin.Pair(21, "Identity request"), new kotlin.Pair(22, "Identity response"), new kotlin.Pair(28, "Authentication and ciphering failure"), new kotlin.Pair(32, "GMM status"), new kotlin.Pair(33, "GMM information"));

    /**
     * CC names keyed by the six-bit masked type, like mmMessages.
     */
    public static final Map ccMessages = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(1, "Alerting"), new kotlin.Pair(2, "Call proceeding"), new kotlin.Pair(3, "Progress"), new kotlin.Pair(5, "Setup"), new kotlin.Pair(7, "Connect"), new kotlin.Pair(8, "Call confirmed"), new kotlin.Pair(15, "Connect acknowledge"), new kotlin.Pair(14, "Emergency setup"), new kotlin.Pair(37, "Disconnect"), new kotlin.Pair(42, "Release complete"), new kotlin.Pair(45, "Release"), new kotlin.Pair(61, "CC status"), new kotlin.Pair(52, "Start DTMF"), new kotlin.Pair(49, "Stop DTMF"), new kotlin.Pair(58, "Facility"), new kotlin.Pair(19, "Modify"), new kotlin.Pair(23, "Modify complete"));

    /**
     * SM names keyed by the whole type octet, used by describeMessageType for discriminator 10.
     */
    public static final Map smMessages = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(65, "Activate PDP context request"), new kotlin.Pair(66, "Activate PDP context accept"), new kotlin.Pair(67, "Activate PDP context reject"), new kotlin.Pair(68, "Request PDP context activation"), new kotlin.Pair(69, "Request PDP context activation reject"), new kotlin.Pair(70, "Deactivate PDP context request"), new kotlin.Pair(71, "Deactivate PDP context accept"), new kotlin.Pair(72, "Modify PDP context request (network)"), new kotlin.Pair(73, "Modify PDP context accept (MS)"), new kotlin.Pair(74, "Modify PDP context request (MS)"), new kotlin.Pair(75, "Modify PDP context accept (network)"), new kotlin.Pair(76, "Modify PDP context reject"), new kotlin.Pair(77, "Activate secondary PDP context request"), new kotlin.Pair(78, "Activate secondary PDP context accept"), new kotlin.Pair(79, "Activate secondary PDP context reject"), new kotlin.Pair(85, "SM status"));

    /**
     * describeMessageType falls back to this table for any discriminator other than 3, 5, 8 and
     * 10. decodeNas and summarize check isGsmProtocol first, so from them only discriminator 9
     * reaches it.
     */
    public static final Map smsCauses = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(1, "CP-DATA (SMS)"), new kotlin.Pair(4, "CP-ACK (SMS)"), new kotlin.Pair(16, "CP-ERROR (SMS)"));

    /**
     * decodeNas uses this table for both MM and GMM reject causes.
     */
    public static final Map gmmCauses = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(2, "IMSI unknown in HLR"), new kotlin.Pair(3, "Illegal MS"), new kotlin.Pair(4, "IMSI unknown in VLR"), new kotlin.Pair(6, "Illegal ME"), new kotlin.Pair(7, "GPRS services not allowed"), new kotlin.Pair(8, "GPRS and non-GPRS services not allowed"), new kotlin.Pair(9, "MS identity cannot be derived"), new kotlin.Pair(10, "Implicitly detached"), new kotlin.Pair(11, "PLMN not allowed"), new kotlin.Pair(12, "Location area not allowed"), new kotlin.Pair(13, "Roaming not allowed in this LA"), new kotlin.Pair(14, "GPRS services not allowed in this PLMN"), new kotlin.Pair(15, "No suitable cells in LA"), new kotlin.Pair(17, "Network failure"), new kotlin.Pair(22, "Congestion"), new kotlin.Pair(32, "Service option not supported"), new kotlin.Pair(33, "Requested service option not subscribed"), new kotlin.Pair(34, "Service option temporarily out of order"), new kotlin.Pair(40, "No PDP context activated"));

    /**
     * SM cause names for the one-octet cause of the SM reject and deactivate messages.
     */
    public static final Map smCauses = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(8, "Operator determined barring"), new kotlin.Pair(26, "Insufficient resources"), new kotlin.Pair(27, "Missing or unknown APN"), new kotlin.Pair(28, "Unknown PDP address"), new kotlin.Pair(29, "User authentication failed"), new kotlin.Pair(30, "Activation rejected by GGSN"), new kotlin.Pair(31, "Activation rejected, unspecified"), new kotlin.Pair(32, "Service option not supported"), new kotlin.Pair(33, "Requested service option not subscribed"), new kotlin.Pair(34, "Service option temporarily out of order"), new kotlin.Pair(36, "Regular deactivation"), new kotlin.Pair(37, "QoS not accepted"), new kotlin.Pair(38, "Network failure"), new kotlin.Pair(39, "Reactivation required"), new kotlin.Pair(40, "Feature not supported"));

    /**
     * CC cause names, keyed by the seven-bit value left after the top bit is masked off.
     */
    public static final Map ccCauses = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(1, "Unallocated number"), new kotlin.Pair(16, "Normal call clearing"), new kotlin.Pair(17, "User busy"), new kotlin.Pair(18, "No user responding"), new kotlin.Pair(19, "No answer (alerting timeout)"), new kotlin.Pair(21, "Call rejected"), new kotlin.Pair(22, "Number changed"), new kotlin.Pair(27, "Destination out of order"), new kotlin.Pair(28, "Invalid number format"), new kotlin.Pair(31, "Normal, unspecified"), new kotlin.Pair(34, "No circuit/channel available"), new kotlin.Pair(38, "Network out of order"), new kotlin.Pair(41, "Temporary failure"), new kotlin.Pair(42, "Switching equipment congestion"), new kotlin.Pair(44, "Requested channel not available"), new kotlin.Pair(47, "Resource unavailable"), new kotlin.Pair(63, "Service not available"), new kotlin.Pair(88, "Incompatible destination"), new kotlin.Pair(111, "Protocol error"), new kotlin.Pair(127, "Interworking"));

    /**
     * Reliability class for the low three bits of QoS octet 1. Code 6 is absent and prints ?.
     */
    public static final Map reliabilityClasses = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(0, "Subscribed reliability class"), new kotlin.Pair(1, "Ack GTP/LLC/RLC, protected data"), new kotlin.Pair(2, "Unack GTP, ack LLC/RLC, protected data"), new kotlin.Pair(3, "Unack GTP/LLC, ack RLC, protected data"), new kotlin.Pair(4, "Unack GTP/LLC/RLC, protected data"), new kotlin.Pair(5, "Unack GTP/LLC/RLC, unprotected data"), new kotlin.Pair(7, "Reserved"));

    /**
     * Delay class for bits 5 to 3 of QoS octet 1. Codes 5 and 6 print ?.
     */
    public static final Map delayClasses = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(0, "Subscribed delay class"), new kotlin.Pair(1, "Delay class 1"), new kotlin.Pair(2, "Delay class 2"), new kotlin.Pair(3, "Delay class 3"), new kotlin.Pair(4, "Delay class 4 (best effort)"), new kotlin.Pair(7, "Reserved"));

    /**
     * Precedence for the low three bits of QoS octet 2. Codes 4 to 7 print ?.
     */
    public static final Map precedenceClasses = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(0, "Subscribed precedence class"), new kotlin.Pair(1, "High priority"), new kotlin.Pair(2, "Normal priority"), new kotlin.Pair(3, "Low priority"), new kotlin.Pair(15, "Reserved"));

    /**
     * Peak throughput for the high nibble of QoS octet 2. Codes 10 to 15 print reserved.
     */
    public static final Map peakThroughputs = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(0, "Subscribed"), new kotlin.Pair(1, "1000 octet/s"), new kotlin.Pair(2, "2000 octet/s"), new kotlin.Pair(3, "4000 octet/s"), new kotlin.Pair(4, "8000 octet/s"), new kotlin.Pair(5, "16000 octet/s"), new kotlin.Pair(6, "32000 octet/s"), new kotlin.Pair(7, "64000 octet/s"), new kotlin.Pair(8, "128000 octet/s"), new kotlin.Pair(9, "256000 octet/s"));

    /**
     * Mean throughput for the low five bits of QoS octet 3. Codes 19 to 30 print reserved.
     */
    public static final Map meanThroughputs = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(0, "Subscribed"), new kotlin.Pair(1, "100 octet/h"), new kotlin.Pair(2, "200 octet/h"), new kotlin.Pair(3, "500 octet/h"), new kotlin.Pair(4, "1000 octet/h"), new kotlin.Pair(5, "2000 octet/h"), new kotlin.Pair(6, "5000 octet/h"), new kotlin.Pair(7, "10000 octet/h"), new kotlin.Pair(8, "20000 octet/h"), new kotlin.Pair(9, "50000 octet/h"), new kotlin.Pair(10, "100000 octet/h"), new kotlin.Pair(11, "200000 octet/h"), new kotlin.Pair(12, "500000 octet/h"), new kotlin.Pair(13, "1000000 octet/h"), new kotlin.Pair(14, "2000000 octet/h"), new kotlin.Pair(15, "5000000 octet/h"), new kotlin.Pair(16, "10000000 octet/h"), new kotlin.Pair(17, "20000000 octet/h"), new kotlin.Pair(18, "50000000 octet/h"), new kotlin.Pair(31, "Best effort"));

    /**
     * Traffic class for bits 7 to 5 of QoS octet 4. Codes 5 and 6 print ?.
     */
    public static final Map trafficClasses = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(0, "Subscribed/reserved"), new kotlin.Pair(1, "Conversational"), new kotlin.Pair(2, "Streaming"), new kotlin.Pair(3, "Interactive"), new kotlin.Pair(4, "Background"), new kotlin.Pair(7, "Reserved"));

    /**
     * Delivery order for bits 4 and 3 of QoS octet 4. All four two-bit values have names.
     */
    public static final Map deliveryOrders = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(0, "Subscribed/reserved"), new kotlin.Pair(1, "With delivery order"), new kotlin.Pair(2, "Without delivery order"), new kotlin.Pair(3, "Reserved"));

    /**
     * Erroneous SDU delivery for the low three bits of QoS octet 4. Codes 4 to 6 print ?.
     */
    public static final Map erroneousSduDelivery = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(0, "Subscribed/reserved"), new kotlin.Pair(1, "No detect"), new kotlin.Pair(2, "Erroneous SDUs delivered"), new kotlin.Pair(3, "Erroneous SDUs not delivered"), new kotlin.Pair(7, "Reserved"));

    /**
     * Residual bit error rate for the high nibble of QoS octet 8. Codes 11 to 15 print ?.
     */
    public static final Map residualBitErrorRates = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(0, "Subscribed"), new kotlin.Pair(1, "5×10⁻²"), new kotlin.Pair(2, "1×10⁻²"), new kotlin.Pair(3, "5×10⁻³"), new kotlin.Pair(4, "4×10⁻³"), new kotlin.Pair(5, "1×10⁻³"), new kotlin.Pair(6, "1×10⁻⁴"), new kotlin.Pair(7, "1×10⁻⁵"), new kotlin.Pair(8, "1×10⁻⁶"), new kotlin.Pair(9, "6×10⁻⁸"), new kotlin.Pair(10, "Reserved"));

    /**
     * SDU error ratio for the low nibble of QoS octet 8. Codes 8 to 14 print ?.
     */
    public static final Map sduErrorRatios = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(0, "Subscribed"), new kotlin.Pair(1, "1×10⁻²"), new kotlin.Pair(2, "7×10⁻³"), new kotlin.Pair(3, "1×10⁻³"), new kotlin.Pair(4, "1×10⁻⁴"), new kotlin.Pair(5, "1×10⁻⁵"), new kotlin.Pair(6, "1×10⁻⁶"), new kotlin.Pair(7, "1×10⁻¹"), new kotlin.Pair(15, "Reserved"));

    /**
     * Traffic handling priority for the low two bits of QoS octet 9. Every value has a name.
     */
    public static final Map trafficHandlingPriorities = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(0, "Subscribed"), new kotlin.Pair(1, "Priority level 1"), new kotlin.Pair(2, "Priority level 2"), new kotlin.Pair(3, "Priority level 3"));

    /**
     * Returns 0 to 255 for an index inside the array and -1 otherwise. Callers treat -1 as
     * missing, as in the Math.max guards, the cause >= 0 tests and the octetC < 0 test.
     */
    public static int unsignedByteAt(byte[] bytes, int offset) {
        return (offset >= 0 && offset < bytes.length) ? (bytes[offset] & 0xFF) : -1;
    }

    /**
     * Each pair of hex digits becomes one byte and an odd trailing digit is ignored. For example,
     * 0A1 gives the single byte 10.
     */
    public static byte[] hexToBytes(String hex) {
        int length = hex.length() / 2;
        byte[] result = new byte[length];
        for (int index = 0; index < length; index++) {
            String sub = hex.substring(index * 2, index * 2 + 2);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(sub, "substring(...)");
            kotlin.text.CharsKt.checkRadix(16);
            result[index] = (byte) Integer.parseInt(sub, 16);
        }
        return result;
    }

    /**
     * The low nibble is the tens digit and the high nibble the ones digit. For example, 0x31 gives
     * 13.
     */
    public static int decodeBcd(int octet) {
        return (octet & 0x0F) * 10 + (octet >> 4);
    }

    // Convert a bit rate octet to kbps.
    public static String formatBitRate(int code) {
        String result;
        if (code == 0) { result = "subscribed"; }
        else if (code == 0xFF) { result = "0 kbps"; }
        else {
            // Codes 1 to 63 are kbps directly. Codes 64 to 127 step by 8 from 64 (72 gives 128).
            // Codes 128 to 254 step by 64 from 576 (200 gives 5184).
            int value = code > 63 ? (code <= 127 ? (code - 64) * 8 + 64 : (code - 128) * 64 + 576) : code;
            result = ViewUtilsKt.concatIntAndString(value, " kbps");
        }
        return result;
    }

    // Convert an extended bit rate octet to kbps or Mbps; 0 means the base field applies.
    public static String formatBitRateExtended(int code) {
        if (code == 0) {
            return "not used (see base field)";
        }
        // Codes 1 to 74 step by 100 from 8600 kbps, 75 to 186 by 1000 from 16000, and above 186 by
        // 2000 from 128000. For example, 100 gives 42000 kbps.
        int kbps = code > 186 ? ((code - 186) * 2000) + 128000 : (code <= 74 ? (code * 100) + 8600 : ((code - 74) * 1000) + 16000);
        String unit = " kbps";
        // Whole thousands switch to Mbps, so 42000 prints 42 Mbps while code 1 (8700) stays 8700
        // kbps.
        if (kbps % 1000 == 0) { kbps /= 1000; unit = " Mbps"; }
        return ViewUtilsKt.concatIntAndString(kbps, unit);
    }

    // Convert a second-extension bit rate octet to Mbps; 0 means the base field applies.
    public static String formatBitRateMbps(int code) {
        if (code == 0) {
            return "not used (see base field)";
        }
        // Codes 1 to 61 step by 4 from 256, 62 to 161 by 10 from 500, and 162 to 246 by 100 from
        // 1500. Anything above 246 is capped at 10000. For example, 62 gives 510 Mbps.
        int mbps = code > 161 ? (code > 246 ? 10000 : (code - 161) * 100 + 1500) : (code > 61 ? (code - 61) * 10 + 500 : code * 4 + 256);
        return ViewUtilsKt.concatIntAndString(mbps, " Mbps");
    }

    // Decode a GPRS timer octet: bits 8-6 = unit, bits 5-1 = value.
    public static String formatTimer(int octet) {
        // The low five bits are the value and the top three bits the unit. For example, 0x05
        // prints 10 s and 0xE0 prints deactivated, while units 3 to 6 count minutes like unit 1.
        int value = octet & 0x1F;
        int unit = octet >> 5;
        String result;
        switch (unit) {
            case 0:
                result = ViewUtilsKt.concatIntAndString(value * 2, " s");
                break;
            case 1:
                result = ViewUtilsKt.concatIntAndString(value, " min");
                break;
            case 2:
                result = ViewUtilsKt.concatIntAndString(value * 6, " min");
                break;
            case 7:
                result = "deactivated";
                break;
            default:
                result = ViewUtilsKt.concatIntAndString(value, " min");
                break;
        }
        return result;
    }

    /**
     * Discriminator 7 with header type 1 or 3 and more than seven octets loses a six-octet header:
     * octet 0, MAC octets 1 to 4 and sequence octet 5. The inner array is copied from octet 6.
     * Anything else is wrapped whole with type 0, empty MAC text and sequence -1.
     */
    public static CellId parseSecurityHeader(byte[] pdu) {
        if (pdu.length == 0) return null;
        int type = unsignedByteAt(pdu, 0) >> 4;
        int proto = unsignedByteAt(pdu, 0) & 0xF;
        if (proto == 7 && (type == 1 || type == 3) && pdu.length > 7) {
            return new CellId(kotlin.collections.ArraysKt.copyOfRange(pdu, 6, pdu.length), type, bytesToHex(pdu, 1, 5), unsignedByteAt(pdu, 5));
        }
        return new CellId(pdu, 0, "", -1);
    }

    public static final void appendIndentedLine(StringBuilder sb, String line) {
        // This does the same as appendLine; the 2G/3G path calls this one and the EPS path calls
        // appendLine, so both indent by three spaces.
        sb.append("   ").append(line).append('\n');
    }

    // One line per field of the QoS information element.
    public static ArrayList decodeQos(byte[] pdu, int start, int length) {
        ArrayList lines = new ArrayList();
        // Each further octet is decoded only when both the element length and the array reach it.
        // A short element or a truncated message just yields fewer lines.
        if (length < 1 || start + 1 > pdu.length) return lines;
        int o1 = unsignedByteAt(pdu, start);
        // Octet 1 holds the delay class in bits 5 to 3 and the reliability class in bits 2 to 0.
        // For example, 0x23 gives delay 4 and reliability 3.
        int delay = (o1 >> 3) & 7;
        int reliab = o1 & 7;
        String reliability = (String) reliabilityClasses.get(reliab);
        lines.add("Reliability class : " + reliab + " (" + (reliability == null ? "?" : reliability) + ")");
        String delayClass = (String) delayClasses.get(delay);
        lines.add("Delay class : " + delay + " (" + (delayClass == null ? "?" : delayClass) + ")");
        if (length < 2 || start + 2 > pdu.length) return lines;
        int o2 = unsignedByteAt(pdu, start + 1);
        // Octet 2 holds peak throughput in the high nibble and precedence in the low three bits.
        int peak = (o2 >> 4) & 0x0F;
        int precedence = o2 & 7;
        String peakStr = (String) peakThroughputs.get(peak);
        lines.add("Peak throughput : " + peak + " (" + (peakStr == null ? "reserved" : peakStr) + ")");
        String precStr = (String) precedenceClasses.get(precedence);
        lines.add("Precedence class : " + precedence + " (" + (precStr == null ? "?" : precStr) + ")");
        if (length < 3 || start + 3 > pdu.length) return lines;
        // Mean throughput uses only the low five bits of octet 3.
        int meanIdx = unsignedByteAt(pdu, start + 2) & 0x1F;
        String meanStr = (String) meanThroughputs.get(meanIdx);
        lines.add("Mean throughput : " + meanIdx + " (" + (meanStr == null ? "reserved" : meanStr) + ")");
        if (length < 4 || start + 4 > pdu.length) return lines;
        int o4 = unsignedByteAt(pdu, start + 3);
        // Octet 4 holds the traffic class in bits 7 to 5, delivery order in bits 4 and 3, and
        // erroneous SDU delivery in bits 2 to 0.
        int traffic = (o4 >> 5) & 7;
        int delivery = (o4 >> 3) & 3;
        int erroneous = o4 & 7;
        String trafficStr = (String) trafficClasses.get(traffic);
        lines.add("Traffic class : " + traffic + " (" + (trafficStr == null ? "?" : trafficStr) + ")");
        String deliveryStr = (String) deliveryOrders.get(delivery);
        lines.add("Delivery order : " + delivery + " (" + (deliveryStr == null ? "?" : deliveryStr) + ")");
        String erroneousStr = (String) erroneousSduDelivery.get(erroneous);
        lines.add("Delivery of erroneous SDU : " + erroneous + " (" + (erroneousStr == null ? "?" : erroneousStr) + ")");
        if (length < 5 || start + 5 > pdu.length) return lines;
        int sduOctet = unsignedByteAt(pdu, start + 4);
        String sdu;
        // Codes 1 to 150 count tens of octets (150 gives 1500). Codes 151 to 153 name three fixed
        // sizes, and anything higher is shown in hex.
        if (sduOctet == 0) { sdu = "subscribed"; }
        else if (sduOctet >= 1 && sduOctet < 151) { sdu = ViewUtilsKt.concatIntAndString(sduOctet * 10, " octets"); }
        else if (sduOctet == 151) { sdu = "1502 octets"; }
        else if (sduOctet == 152) { sdu = "1510 octets"; }
        else if (sduOctet == 153) { sdu = "1520 octets"; }
        else { sdu = String.format("unspecified (0x%02X)", Arrays.copyOf(new Object[]{Integer.valueOf(sduOctet)}, 1)); }
        lines.add("Maximum SDU size : " + sdu);
        if (length < 6 || start + 6 > pdu.length) return lines;
        lines.add("Maximum bit rate for uplink : " + formatBitRate(unsignedByteAt(pdu, start + 5)));
        if (length < 7 || start + 7 > pdu.length) return lines;
        lines.add("Maximum bit rate for downlink : " + formatBitRate(unsignedByteAt(pdu, start + 6)));
        if (length < 8 || start + 8 > pdu.length) return lines;
        int eOctet = unsignedByteAt(pdu, start + 7);
        // Octet 8 holds the residual bit error rate in the high nibble and the SDU error ratio in
        // the low nibble.
        int residual = (eOctet >> 4) & 0x0F;
        int sduError = eOctet & 0x0F;
        String residualStr = (String) residualBitErrorRates.get(residual);
        lines.add("Residual BER : " + residual + " (" + (residualStr == null ? "?" : residualStr) + ")");
        String sduErrorStr = (String) sduErrorRatios.get(sduError);
        lines.add("SDU error ratio : " + sduError + " (" + (sduErrorStr == null ? "?" : sduErrorStr) + ")");
        if (length < 9 || start + 9 > pdu.length) return lines;
        int fOctet = unsignedByteAt(pdu, start + 8);
        // The transfer delay is the top six bits of octet 9 and the priority the low two bits.
        int trafficDelay = (fOctet >> 2) & 0x3F;
        int priority = fOctet & 3;
        String delayStr;
        if (trafficDelay == 0) { delayStr = "subscribed"; }
        else if (trafficDelay == 63) { delayStr = "reserved"; }
        else {
            // Codes 1 to 15 step by 10 ms, 16 to 31 by 50 ms from 200, and 32 to 62 by 100 ms from
            // 1000. For example, 20 gives 400 ms and 40 gives 1800 ms.
            int ms = trafficDelay <= 15 ? trafficDelay * 10 : (trafficDelay <= 31 ? (trafficDelay - 16) * 50 + 200 : (trafficDelay - 32) * 100 + 1000);
            delayStr = ViewUtilsKt.concatIntAndString(ms, " ms");
        }
        lines.add("Transfer delay : " + delayStr);
        String priorityStr = (String) trafficHandlingPriorities.get(priority);
        lines.add("Traffic handling priority : " + priority + " (" + (priorityStr == null ? "?" : priorityStr) + ")");
        if (length < 10 || start + 10 > pdu.length) return lines;
        lines.add("Guaranteed bit rate for uplink : " + formatBitRate(unsignedByteAt(pdu, start + 9)));
        if (length < 11 || start + 11 > pdu.length) return lines;
        lines.add("Guaranteed bit rate for downlink : " + formatBitRate(unsignedByteAt(pdu, start + 10)));
        if (length < 12 || start + 12 > pdu.length) return lines;
        int gOctet = unsignedByteAt(pdu, start + 11);
        // Only bit 4 of octet 12 is read as the signalling indication, and the low three bits as
        // source statistics, where 1 is named speech.
        int signallingInd = (gOctet >> 4) & 1;
        int sourceStat = gOctet & 7;
        lines.add("Signalling indication : " + signallingInd + " (" + (signallingInd == 1 ? "optimised for signalling traffic" : "not optimised for signalling traffic") + ")");
        lines.add("Source statistics descriptor : " + sourceStat + " (" + ((sourceStat == 1 ? "speech" : "unknown")) + ")");
        if (length < 13 || start + 13 > pdu.length) return lines;
        // Octets 13 to 16 use the extended rate coding in the order max downlink, guaranteed
        // downlink, max uplink, guaranteed uplink. Octets 17 to 20 repeat that order with the Mbps
        // coding.
        lines.add("Maximum bit rate for downlink (extended) : " + formatBitRateExtended(unsignedByteAt(pdu, start + 12)));
        if (length < 14 || start + 14 > pdu.length) return lines;
        lines.add("Guaranteed bit rate for downlink (extended) : " + formatBitRateExtended(unsignedByteAt(pdu, start + 13)));
        if (length < 15 || start + 15 > pdu.length) return lines;
        lines.add("Maximum bit rate for uplink (extended) : " + formatBitRateExtended(unsignedByteAt(pdu, start + 14)));
        if (length < 16 || start + 16 > pdu.length) return lines;
        lines.add("Guaranteed bit rate for uplink (extended) : " + formatBitRateExtended(unsignedByteAt(pdu, start + 15)));
        if (length < 17 || start + 17 > pdu.length) return lines;
        lines.add("Maximum bit rate for downlink (extended2) : " + formatBitRateMbps(unsignedByteAt(pdu, start + 16)));
        if (length < 18 || start + 18 > pdu.length) return lines;
        lines.add("Guaranteed bit rate for downlink (extended2) : " + formatBitRateMbps(unsignedByteAt(pdu, start + 17)));
        if (length < 19 || start + 19 > pdu.length) return lines;
        lines.add("Maximum bit rate for uplink (extended2) : " + formatBitRateMbps(unsignedByteAt(pdu, start + 18)));
        if (length < 20 || start + 20 > pdu.length) return lines;
        lines.add("Guaranteed bit rate for uplink (extended2) : " + formatBitRateMbps(unsignedByteAt(pdu, start + 19)));
        return lines;
    }

    // One line per field of the PDP address information: type organisation/number + address.
    public static ArrayList decodePdpAddress(byte[] pdu, int start, int length) {
        ArrayList lines = new ArrayList();
        // At least the two type octets must be present, or no lines are returned.
        if (length < 2 || start + 2 > pdu.length) return lines;
        // The organisation is only the low nibble of octet 0. Names exist for 0 and 1, and other
        // values print ?.
        int organization = unsignedByteAt(pdu, start) & 0x0F;
        String organizationName = organization == 0 ? "ETSI allocated address" : (organization == 1 ? "IETF allocated address" : "?");
        lines.add("PDP type organisation : " + organization + " (" + organizationName + ")");
        int number = unsignedByteAt(pdu, start + 1);
        // A type number is named only together with its organisation. For example, 0x21 is IPv4
        // only under organisation 1, and every other pair prints as type 0xNN.
        String pdpName = organization == 1 && number == 0x21 ? "IPv4 address"
                : (organization == 1 && number == 0x57 ? "IPv6 address"
                : (organization == 1 && number == 0x8D ? "IPv4v6 address"
                : (organization == 0 && number == 0x01 ? "PPP"
                : String.format("type 0x%02X", Arrays.copyOf(new Object[]{Integer.valueOf(number)}, 1)))));
        lines.add("PDP type number : " + pdpName);
        // The address is whatever follows the two type octets. A length of exactly 2 means no
        // address and prints the to-be-assigned line.
        int addressLength = length - 2;
        if (addressLength <= 0) {
            lines.add("Address information : (not included, to be assigned by the network)");
            return lines;
        }
        kotlin.ranges.IntProgression range = kotlin.ranges.RangesKt.until(0, addressLength);
        ArrayList groups = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(range, 10));
        kotlin.collections.IntIterator it = range.iterator();
        while (it.hasNext()) {
            // Each address octet is boxed as an Integer, and an octet past the array end becomes
            // -1.
            groups.add(Integer.valueOf(unsignedByteAt(pdu, it.nextInt() + start + 2)));
        }
        String addressText;
        // The address length picks the format: 4 is dotted decimal, 16 is eight colon-separated
        // groups from PairFormatter, and 20 is the first four dotted, a slash, then eight groups.
        // For example, 01 21 0A 00 00 01 with length 6 gives 10.0.0.1.
        switch (addressLength) {
            case 4:
                addressText = kotlin.collections.CollectionsKt.joinToString(groups, ".", "", "", -1, "...", null);
                break;
            case 16:
                addressText = kotlin.collections.CollectionsKt.joinToString(kotlin.ranges.RangesKt.until(0, 8), ":", "", "", -1, "...", new PairFormatter(groups, 0));
                break;
            case 20:
                addressText = ViewUtilsKt.joinThree(kotlin.collections.CollectionsKt.joinToString(kotlin.collections.CollectionsKt.take(groups, 4), ".", "", "", -1, "...", null), " / ",
                        kotlin.collections.CollectionsKt.joinToString(kotlin.ranges.RangesKt.until(0, 8), ":", "", "", -1, "...", new PairFormatter(groups, 1)));
                break;
            default:
                // Any other length prints its octets through ValueFormatter.HEX_INT with no
                // separator.
                addressText = kotlin.collections.CollectionsKt.joinToString(groups, "", "", "", -1, "...", ValueFormatter.HEX_INT);
                break;
        }
        lines.add("Address information : " + addressText);
        return lines;
    }

    // One-line name of the message in a hex NAS payload.
    public static String summarize(String hex) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hex, "hex");
        // Fewer than four hex digits returns ? without parsing, mirroring decodeNas.
        if (hex.length() < 4) return "?";
        byte[] pdu = hexToBytes(hex);
        // 2G/3G messages go straight to describeMessageType, so no fields are decoded for the
        // summary.
        if (isGsmProtocol(pdu)) return describeMessageType(pdu);
        int type = unsignedByteAt(pdu, 0) >> 4;
        int proto = unsignedByteAt(pdu, 0) & 0xF;
        // Short service requests and ciphered messages get fixed names, because there is no inner
        // message type to look up.
        if (proto == 7 && type == 0xC) return "Service request";
        if (proto == 7 && (type == 2 || type == 4)) return "Ciphered NAS (encrypted)";
        CellId sec = parseSecurityHeader(pdu);
        if (sec == null) return "?";
        byte[] inner = (byte[]) sec.mnc;
        int proto2 = unsignedByteAt(inner, 0) & 0xF;
        // EMM reads the type at inner octet 1 and ESM at octet 2. For other discriminators mt is
        // -1, which prints ? when messageTypes has no name for it.
        int mt = proto2 == 7 ? unsignedByteAt(inner, 1) : proto2 == 2 ? unsignedByteAt(inner, 2) : -1;
        String name = (String) MessageListView.messageTypes.get(mt);
        String base = name != null ? name : (mt >= 0 ? String.format("type 0x%02X", Arrays.copyOf(new Object[]{Integer.valueOf(mt)}, 1)) : "?");
        // A stripped header (nonzero cellType) appends (protected) to the name.
        return sec.cellType != 0 ? base + " (protected)" : base;
    }

    // Name of a 2G/3G message; unknown discriminators use the SMS table.
    public static String describeMessageType(byte[] pdu) {
        // Uses the same discriminator and six-bit masking for CC and MM as decodeNas, so both name
        // a message identically.
        int disc = unsignedByteAt(pdu, 0) & 0xF;
        int disc2 = unsignedByteAt(pdu, 0) & 0xF;
        int mt = unsignedByteAt(pdu, 1);
        if (disc2 == 3 || disc2 == 5) mt = mt & 0x3F; // keep the low six bits
        // Discriminators 3, 5, 8 and 10 pick their own table, and every other value falls back to
        // smsCauses.
        Map table = disc == 3 ? ccMessages : (disc == 5 ? mmMessages : (disc == 8 ? gmmMessages : (disc == 10 ? smMessages : smsCauses)));
        String name = (String) table.get(mt);
        return name == null ? String.format("type 0x%02X", Arrays.copyOf(new Object[]{Integer.valueOf(mt)}, 1)) : name;
    }

    // The most telling decoded field of a hex NAS payload, for a short detail line.
    public static String summarizeDetail(String hex) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hex, "hex");
        // Runs the full decodeNas and splits its text into lines, so anything decodeNas throws for
        // bad hex propagates from here.
        Iterable lines = kotlin.text.StringsKt.lines(decodeNas(hex));
        ArrayList trimmed = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(lines, 10));
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            trimmed.add(kotlin.text.StringsKt.trim((String) it.next()).toString());
        }
        ArrayList fields = new ArrayList();
        Iterator it2 = trimmed.iterator();
        while (it2.hasNext()) {
            String f = (String) it2.next();
            // Blank lines, the two header lines and the message, protocol, security and MAC lines
            // are dropped, leaving only decoded fields and Meaning lines.
            if (f.length() > 0 && !f.equals("NAS-EPS") && !f.equals("NAS-2G/3G") && !f.startsWith("message") && !f.startsWith("protocol") && !f.startsWith("security") && !f.startsWith("MAC")) {
                fields.add(f);
            }
        }
        Iterator it3 = fields.iterator();
        String str = null;
        while (true) {
            if (!it3.hasNext()) { str = null; break; }
            Object obj = it3.next();
            String f2 = (String) obj;
            // The first field, in output order, that starts with any of these prefixes wins; the
            // prefix list itself has no priority order.
            if (kotlin.text.StringsKt.startsWith(f2, "identity", false)
                || f2.startsWith("network name")
                || f2.startsWith("update result")
                || f2.startsWith("attach result")
                || f2.startsWith("cause")
                || f2.startsWith("location area")
                || f2.startsWith("EMM cause")
                || f2.startsWith("service type")
                || f2.startsWith("APN")
                || f2.startsWith("attach type")
                || f2.startsWith("update type")
                || f2.startsWith("detach type")
                || f2.startsWith("ciphering")) { str = (String) obj; break; }
        }
        // Without a preferred field, the first remaining field is used. For example, a hex shorter
        // than four digits yields (too short).
        String detail = str != null ? str : (String) kotlin.collections.CollectionsKt.firstOrNull(fields);
        if (detail == null) {
            if (hex.length() >= 2) {
                // The second hex digit is the low nibble of octet 0. A 2G/3G discriminator there
                // means the message decoded but had no fields, while any other message, such as an
                // EMM type with nothing extra, returns the hex itself.
                String digit = hex.substring(1, 2);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(digit, "substring(...)");
                kotlin.text.CharsKt.checkRadix(16);
                if (kotlin.collections.ArraysKt.indexOf(new int[]{3, 5, 8, 9, 10}, Integer.parseInt(digit, 16)) >= 0) return "no extra fields";
            }
            return hex;
        }
        // A ciphering detail also takes the integrity line from the same security mode message,
        // joined by a middle dot, or an empty tail if none exists.
        if (detail.startsWith("ciphering")) {
            String integrity = null;
            Iterator it4 = fields.iterator();
            while (true) {
                if (!it4.hasNext()) break;
                Object obj2 = it4.next();
                String f3 = (String) obj2;
                if (kotlin.text.StringsKt.startsWith(f3, "integrity", false)) { integrity = (String) obj2; break; }
            }
            return ViewUtilsKt.joinThree(detail, " · ", integrity == null ? "" : integrity);
        }
        return detail;
    }

    // Local time zone to signed hours:minutes: swapped BCD digits in quarter hours, bit 4 = negative.
    public static String formatTimeZone(int octet) {
        // The low three bits are the tens digit and the high nibble the ones digit, counting
        // quarter hours. For example, 0x80 gives 8 quarters, +2:00, and 0x4A gives 24 quarters
        // with bit 3 set, -6:00.
        int quarters = ((octet & 7) * 10) + (octet >> 4);
        int minutes = quarters * 15;
        String sign = (octet & 8) != 0 ? "-" : "+";
        Object[] obj = new Object[] {Integer.valueOf(minutes / 60), Integer.valueOf(minutes % 60)};
        CharSequence timeString = String.format("%d:%02d", Arrays.copyOf(obj, obj.length));
        return sign + timeString;
    }

    // Walk the information elements of an MM/GMM information message and report one line each.
    public static void decodeNetworkInfo(byte[] pdu, kotlin.jvm.functions.Function1 out) {
        // Elements start at octet 2, after the discriminator and type octets. Each branch advances
        // pos or returns, and an unknown tag stops the walk.
        int pos = 2;
        while (pos < pdu.length) {
            int id = unsignedByteAt(pdu, pos);
            // Tags 0x43 and 0x45 are tag, length, value elements holding a packed name. If the
            // length is under 2 or overruns the array, ? is printed and pos still moves past the
            // declared length.
            if (id == 0x43 || id == 0x45) {
                int len = unsignedByteAt(pdu, pos + 1);
                String prefix = id == 0x43 ? "network name : " : "short name : ";
                String name = "?";
                int dataPos = pos + 2;
                if (len >= 2 && dataPos + len <= pdu.length) {
                    // 7-bit packed characters; the low three bits of the first octet count the spare bits
                    int spare = unsignedByteAt(pdu, dataPos) & 7;
                    // The value octets after the first hold the characters. For example, length 5
                    // with spare 4 gives (4*8 - 4)/7, four characters.
                    int chars = ((len - 1) * 8 - spare) / 7;
                    StringBuilder sb = new StringBuilder();
                    int bitPos = 0;
                    for (int c = 0; c < chars; c++) {
                        int value = 0;
                        for (int i = 0; i < 7; i++) {
                            int bi = bitPos + i;
                            // Bits are taken least significant first, running across octet
                            // boundaries, to build each seven-bit value.
                            value |= ((unsignedByteAt(pdu, dataPos + 1 + (bi / 8)) >> (bi % 8)) & 1) << i;
                        }
                        bitPos += 7;
                        // The seven-bit value is used directly as the char code. Anything outside
                        // printable ASCII 32 to 126 becomes ?.
                        sb.append(32 <= value && value < 127 ? (char) value : '?');
                    }
                    name = sb.toString();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(name, "toString(...)");
                }
                out.invoke(prefix + name);
                // A missing length octet (-1) makes pos advance by only one, which is enough to
                // reach the array end, since tag 0x43 or 0x45 was then the last octet.
                pos = dataPos + len;
            } else if (id == 0x46) {
                // The time zone element is the tag plus one value octet, so pos moves by two.
                out.invoke("local time zone : " + formatTimeZone(unsignedByteAt(pdu, pos + 1)));
                pos += 2;
            } else if (id == 0x47) {
                // The time element is the tag plus seven BCD octets. It is printed only when
                // complete, but pos always moves eight, so a truncated element ends the loop.
                if (pos + 8 <= pdu.length) {
                    out.invoke(String.format("network time (UTC) : 20%02d-%02d-%02d %02d:%02d:%02d   zone %s", Arrays.copyOf(new Object[]{
                            Integer.valueOf(decodeBcd(unsignedByteAt(pdu, pos + 1))), Integer.valueOf(decodeBcd(unsignedByteAt(pdu, pos + 2))),
                            Integer.valueOf(decodeBcd(unsignedByteAt(pdu, pos + 3))), Integer.valueOf(decodeBcd(unsignedByteAt(pdu, pos + 4))),
                            Integer.valueOf(decodeBcd(unsignedByteAt(pdu, pos + 5))), Integer.valueOf(decodeBcd(unsignedByteAt(pdu, pos + 6))),
                            formatTimeZone(unsignedByteAt(pdu, pos + 7))}, 7)));
                }
                pos += 8;
            } else if (id == 0x49) {
                // skip one length-prefixed element
                pos += Math.max(unsignedByteAt(pdu, pos + 1), 0) + 2;
            } else {
                // Any other tag returns at once, so elements after an unknown one are never
                // reported.
                return;
            }
        }
    }

    public static final void appendLine(StringBuilder sb, String line) {
        // Three spaces of indent and a trailing newline, matching appendIndentedLine, so
        // summarizeDetail's trim sees the same layout on both paths.
        sb.append("   ").append(line).append('\n');
    }

    // the APN information element (0x28): return the APN text and the position after the IE
    private static kotlin.Pair decodeApn(byte[] pdu, int pos) {
        // Returns null only when pos is outside the array; the tag at pos is not rechecked here.
        if (pos < 0 || pos >= pdu.length) return null;

        int length = unsignedByteAt(pdu, pos + 1);        // length of the APN value in bytes
        StringBuilder sb = new StringBuilder();
        int apnIndex = pos + 2;
        // end is pos + 2 + length, whatever the labels contain. A missing length octet (-1) makes
        // end pos + 1, so the caller still moves forward.
        int end = apnIndex + length;
        while (apnIndex < end && apnIndex < pdu.length) {
            int labelLength = unsignedByteAt(pdu, apnIndex++);
            // A zero or missing label length stops reading early, but the returned end still
            // reflects the declared element length.
            if (labelLength <= 0) break;
            if (sb.length() > 0) sb.append('.');
            for (int i = 0; i < labelLength && apnIndex < pdu.length; i++) sb.append((char) unsignedByteAt(pdu, apnIndex++));
        }
        String apnName = sb.toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(apnName, "toString(...)");
        return new kotlin.Pair(apnName, end);
    }
}
