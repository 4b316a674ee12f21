/*
 * Subclass of FloatValueBase that adds no members; only its type differs.
 */
package app.brabevik;

public final class DefaultConfig extends FloatValueBase {}
