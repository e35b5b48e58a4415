/*
 * Stand-in for Firebase Realtime Database (not served here): turns values into tree nodes and
 * back, after the real client's rules. Objects are written as maps of their public getters
 * (getX/isX, name with its leading capitals lowered: getDv_did -> "dv_did", getnBody -> "nBody")
 * and public fields, less those marked @Exclude. They are read back through a public no-argument
 * constructor, then for each stored key that such a getter or public field names, the matching
 * void setter or else the field of that name (either may be private). Other keys are ignored. Numbers
 * are stored as Long when whole, else Double; a value of the wrong type for a property throws.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class ValueMapper {

    /** The real key order: keys that are 32-bit integers first, by value; then the rest as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a);
        Integer y = asInt(b);
        if (x != null && y != null) {
            return x.equals(y) ? a.compareTo(b) : Integer.compare(x, y);
        }
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };

    private ValueMapper() {
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    /** A tree node for a value: null for null and for empty maps. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float) {
                if (d != Math.rint(d) || Math.abs(d) >= 9.2e18) {
                    return d;
                }
                return (long) d;
            }
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Collection) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Object item : (Collection<?>) value) {
                map.put(String.valueOf(map.size()), item);
            }
            value = map;
        } else if (!(value instanceof Map)) {
            value = beanToMap(value);
        }
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = toTree(entry.getValue());
            if (child != null) {
                node.put(String.valueOf(entry.getKey()), child);
            }
        }
        return node.isEmpty() ? null : node;
    }

    /** A tree node as the plain values getValue() gives: leaves as they are, maps as HashMaps. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            map.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return map;
    }

    /** A tree node as an instance of type. */
    static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        Class<?> c = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (c == Object.class) {
            return toPlain(node);
        }
        if (c == String.class && node instanceof String
                || (c == Boolean.class || c == boolean.class) && node instanceof Boolean) {
            return node;
        }
        if (node instanceof Number) {
            Number n = (Number) node;
            if (c == Long.class || c == long.class) {
                return n.longValue();
            }
            if ((c == Integer.class || c == int.class) && Math.abs(n.doubleValue()) <= Integer.MAX_VALUE) {
                return n.intValue();
            }
            if (c == Double.class || c == double.class) {
                return n.doubleValue();
            }
            if (c == Float.class || c == float.class) {
                return n.floatValue();
            }
        }
        if (node instanceof Map && Map.class.isAssignableFrom(c)) {
            Type valueType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                map.put((String) entry.getKey(), convert(entry.getValue(), valueType));
            }
            return map;
        }
        if (node instanceof Map && !c.isPrimitive() && !c.getName().startsWith("java.")) {
            return toBean((Map<?, ?>) node, c);
        }
        throw new IllegalArgumentException("Failed to convert value of type "
                + node.getClass().getName() + " to " + c.getName());
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (Method method : bean.getClass().getMethods()) {
                if (isGetter(method)) {
                    map.put(propertyName(method.getName()), method.invoke(bean));
                }
            }
            for (Field field : bean.getClass().getFields()) {
                if (isProperty(field)) {
                    map.put(field.getName(), field.get(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not serialize " + bean.getClass().getName(), e);
        }
        return map;
    }

    private static Object toBean(Map<?, ?> node, Class<?> c) {
        Set<String> properties = new HashSet<>();
        for (Method method : c.getMethods()) {
            if (isGetter(method)) {
                properties.add(propertyName(method.getName()));
            }
        }
        for (Field field : c.getFields()) {
            if (isProperty(field)) {
                properties.add(field.getName());
            }
        }
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> entry : node.entrySet()) {
                String key = (String) entry.getKey();
                // A stored key that names no property is skipped here without any message, whether
                // or not the class carries @IgnoreExtraProperties. The real Firebase mapper logs a
                // warning for such a key unless the class has that annotation.
                if (properties.contains(key)) {
                    set(bean, c, key, entry.getValue());
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize " + c.getName(), e);
        }
    }

    private static void set(Object bean, Class<?> c, String key, Object value) throws ReflectiveOperationException {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Method method : k.getDeclaredMethods()) {
                if (method.getName().startsWith("set") && method.getParameterCount() == 1
                        && method.getReturnType() == void.class && !Modifier.isStatic(method.getModifiers()) && !method.isAnnotationPresent(Exclude.class)
                        && propertyName(method.getName()).equals(key)) {
                    method.setAccessible(true);
                    method.invoke(bean, convert(value, method.getGenericParameterTypes()[0]));
                    return;
                }
            }
        }
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field field : k.getDeclaredFields()) {
                if (field.getName().equals(key) && isProperty(field)) {
                    field.setAccessible(true);
                    field.set(bean, convert(value, field.getGenericType()));
                    return;
                }
            }
        }
    }

    private static boolean isGetter(Method method) {
        String name = method.getName();
        return (name.startsWith("get") || name.startsWith("is")) && !name.equals("getClass")
                && method.getParameterCount() == 0 && method.getReturnType() != void.class
                && !Modifier.isStatic(method.getModifiers()) && !method.isBridge() && !method.isSynthetic()
                && !method.isAnnotationPresent(Exclude.class);
    }

    private static boolean isProperty(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isAnnotationPresent(Exclude.class);
    }

    /** getUserIsPaid -> userIsPaid, isuIsPaidSync1yr -> uIsPaidSync1yr, getURL -> url. */
    private static String propertyName(String methodName) {
        char[] chars = methodName.substring(methodName.startsWith("is") ? 2 : 3).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
