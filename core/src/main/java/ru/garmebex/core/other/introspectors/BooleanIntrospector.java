/*
 * Adds a property descriptor for every public instance method isX() whose return type is exactly
 * Boolean, as long as the context holds no descriptor with a read method for that name. Each one
 * is paired with a public setX(Boolean) when there is one. It works on the same
 * IntrospectionContext as the other introspectors, so it only fills gaps. A descriptor that has
 * only a write method gets the isX() getter and keeps its write method when no Boolean setter
 * exists.
 */
package ru.garmebex.core.other.introspectors;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.beanutils.BeanIntrospector;
import org.apache.commons.beanutils.IntrospectionContext;

/**
 * Makes BeanUtils see properties of type Boolean that are read through isX(). The JavaBeans rules
 * accept isX() only for primitive boolean, so a Boolean isX() with setX(Boolean) would otherwise
 * be skipped by copyProperties. A property already found through getX() is left alone.
 */
public class BooleanIntrospector implements BeanIntrospector {

    private static final String PREFIX_IS = "is";

    @Override
    public void introspect(IntrospectionContext icontext) throws IntrospectionException {
        for (Method getter : icontext.getTargetClass().getMethods()) {
            String methodName = getter.getName();
            // Skipped: names that are just "is", methods that take parameters, static methods, and
            // any other return type. Primitive boolean counts as another type and is left to the
            // standard JavaBeans rules.
            if (!methodName.startsWith(PREFIX_IS) || methodName.length() == PREFIX_IS.length()
                    || getter.getParameterCount() != 0 || getter.getReturnType() != Boolean.class
                    || Modifier.isStatic(getter.getModifiers())) {
                continue;
            }
            String suffix = methodName.substring(PREFIX_IS.length());
            // For example isActive gives "active", and isURL gives "URL", because decapitalize
            // keeps a name whose first two letters are capitals.
            String propertyName = Introspector.decapitalize(suffix);
            PropertyDescriptor existing = icontext.getPropertyDescriptor(propertyName);
            if (existing != null && existing.getReadMethod() != null) {
                continue;
            }
            Method setter = findSetter(icontext.getTargetClass(), "set" + suffix);
            icontext.addPropertyDescriptor(new PropertyDescriptor(propertyName, getter,
                    setter != null ? setter : (existing != null ? existing.getWriteMethod() : null)));
        }
    }

    private static Method findSetter(Class<?> cls, String name) {
        try {
            // getMethod finds only public methods whose parameter is exactly Boolean, so
            // setX(boolean) or setX(Object) gives null.
            return cls.getMethod(name, Boolean.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

}
