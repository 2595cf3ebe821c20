package ru.garmebex.core.dao2.module;

import java.security.SecureClassLoader;
import java.util.Objects;

/**
 * Загрузчик модулей: классы из указанного пакета и пакетов java./javax. загружаются исходным загрузчиком,
 * остальные - этим загрузчиком
 */
public class ModuleClassLoader extends SecureClassLoader {
    private final ClassLoader originClassLoader;

    private final String ourClassPath;

    public ModuleClassLoader(ClassLoader originClassLoader, String ourClassPath) {
        // A null parent leaves only the bootstrap loader above this one, so application classes
        // are not reached through parent delegation.
        super(null);
        Objects.requireNonNull(ourClassPath);
        Objects.requireNonNull(originClassLoader);
        this.ourClassPath = ourClassPath;
        this.originClassLoader = originClassLoader;
    }

    /**
     * Class loaders created over this one as their parent delegate through this two-argument form.
     */
    @Override
    protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        Class<?> aClass = null;

        // если загружаемый класс или его пакет находятся в указанном пакете или пакетах ядра то пробуем сначала загрузить с помощью исходного загрузчика
        if (name.startsWith(ourClassPath) || name.startsWith("javax.") || name.startsWith("java.")) {
            aClass = originClassLoader.loadClass(name);
        }

        // если класс не загрузился, или это другой класс, пытаемся загрузить его своим загрузчиком
        return aClass == null ? super.loadClass(name, resolve) : aClass;
    }
}
