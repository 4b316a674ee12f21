package lambda.support;

import java.lang.reflect.Method;

public abstract class MethodCache {

    /**
     * The three reflected methods that name a class's module (Class.getModule,
     * Module.getDescriptor, ModuleDescriptor.name), as the Kotlin runtime's debug metadata caches
     * them; its own cache class is not visible outside its package.
     */
    public static final class Cache {
        public final Method getModuleMethod;
        public final Method getDescriptorMethod;
        public final Method nameMethod;

        public Cache(Method getModuleMethod, Method getDescriptorMethod, Method nameMethod) {
            this.getModuleMethod = getModuleMethod;
            this.getDescriptorMethod = getDescriptorMethod;
            this.nameMethod = nameMethod;
        }
    }

    public static Cache cachedEntry;
    /**
     * Entry with all three methods null, shared as the empty value.
     */
    public static final Cache emptyEntry = new Cache((Method) null, (Method) null, (Method) null);
}
