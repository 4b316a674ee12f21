/*
 * Holds one recommendation's title, finding, evidence lines and action with its source Level, all
 * assigned once by the constructor.
 */
package app.brabevik;

import java.util.ArrayList;
import java.util.List;

public final class Recommendation {
    public final String title, finding, action;
    public final Level source;
    public final List<String> evidence;
    public Recommendation(String title, String finding, List<String> evidence, String action, Level source) {
        this.title = title; this.finding = finding; this.evidence = evidence;
        this.action = action; this.source = source;
    }
}
