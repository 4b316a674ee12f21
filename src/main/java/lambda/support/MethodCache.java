package lambda.support;

import app.brabevik.Y3;

import java.lang.reflect.Method;

public abstract class MethodCache {

    public static Y3 cachedEntry;
    /**
     * Entry with all three methods null, shared as the empty value.
     */
    public static final Y3 emptyEntry = new Y3((Method) null, (Method) null, (Method) null);
}
