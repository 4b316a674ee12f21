/*
 * Three ordered levels, declared from HIGH down to LOW.
 */
package app.brabevik;

public enum Level {
    HIGH, MEDIUM, LOW;
}
