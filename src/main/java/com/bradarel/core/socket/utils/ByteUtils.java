package com.bradarel.core.socket.utils;

import com.bradarel.core.socket.dispatch.comm.Bytes;

import java.lang.annotation.Annotation;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 推送报文的字节编解码: 按 {@link Bytes#position()} 顺序排列字段, 数值为大端序定长
 * ({@link Bytes#size()} 字节), 字符串为 UTF-8, 其字节数取自 {@link Bytes#length()} 指向的字段.
 * 校验位为各字段字节 (无符号) 之和.
 * The three Bytes annotations of the tree (core.socket.dispatch.comm, service.core.comm,
 * model.comm) are all read, so service.core.ByteUtils and utils.ByteUtils point here.
 */
public final class ByteUtils {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private ByteUtils() {
    }

    /**
     * 从流中按类的字节布局读出一个对象.
     */
    public static <T> T fromBytes(InputStream in, Class<T> clazz) throws Exception {
        T t = clazz.getDeclaredConstructor().newInstance();
        Object previous = null;
        for (Field field : fields(clazz)) {
            Layout bytes = layout(field);
            Class<?> type = field.getType();
            if (type == String.class) {
                int length = length(t, clazz, bytes, previous);
                field.set(t, new String(read(in, length), UTF_8));
            } else {
                long value = toLong(read(in, bytes.size()), bytes.size(), type);
                if (type == long.class || type == Long.class) {
                    field.set(t, value);
                } else if (type == int.class || type == Integer.class) {
                    field.set(t, (int) value);
                } else if (type == short.class) {
                    field.set(t, (short) value);
                } else if (type == byte.class) {
                    field.set(t, (byte) value);
                } else if (type == boolean.class) {
                    field.set(t, value != 0);
                } else {
                    throw new IllegalArgumentException(clazz.getName() + "." + field.getName() + ": " + type);
                }
            }
            previous = field.get(t);
        }
        return t;
    }

    /**
     * 按类的字节布局写出一个对象.
     */
    public static byte[] toBytes(Object object) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Class<?> clazz = object.getClass();
        Object previous = null;
        for (Field field : fields(clazz)) {
            Layout bytes = layout(field);
            Object value = field.get(object);
            if (field.getType() == String.class) {
                byte[] data = value == null ? new byte[0] : ((String) value).getBytes(UTF_8);
                int length = length(object, clazz, bytes, previous);
                if (data.length != length) {
                    throw new IllegalStateException(clazz.getSimpleName() + "." + field.getName()
                            + " has " + data.length + " bytes, its length says " + length);
                }
                out.write(data);
            } else {
                long number = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue();
                out.write(toBytes(number, bytes.size()));
            }
            previous = value;
        }
        return out.toByteArray();
    }

    /**
     * 整数按 size 字节 (大端序) 的各字节之和.
     */
    public static int checkIntDigit(int value, int size) {
        return sum(toBytes(value, size));
    }

    /**
     * 长整数 8 字节 (大端序) 的各字节之和.
     */
    public static int checkLongDigit(long value) {
        return sum(toBytes(value, 8));
    }

    /**
     * value 的低 size 字节, 大端序.
     */
    public static byte[] toBytes(long value, int size) {
        byte[] bytes = new byte[size];
        for (int i = size - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    private static int sum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) sum += b & 0xFF;
        return sum;
    }

    private static long toLong(byte[] bytes, int size, Class<?> type) {
        long value = 0;
        for (byte b : bytes) value = (value << 8) | (b & 0xFF);
        // 4 字节的 int 与 8 字节的 long 带符号, 更短的字段无符号.
        if (size == 4 && (type == int.class || type == Integer.class)) return (int) value;
        return value;
    }

    private static byte[] read(InputStream in, int length) throws Exception {
        if (length < 0) throw new IllegalArgumentException("length " + length);
        byte[] bytes = new byte[length];
        int offset = 0;
        while (offset < length) {
            int count = in.read(bytes, offset, length - offset);
            if (count == -1) throw new EOFException("needs " + length + " bytes, got " + offset);
            offset += count;
        }
        return bytes;
    }

    /**
     * 字符串的字节数: 定长 size, 或 length 指向的字段; 两者都没有时取紧挨在它前面的数值字段.
     */
    private static int length(Object object, Class<?> clazz, Layout bytes, Object previous) throws Exception {
        if (bytes.size() > 0) return bytes.size();
        if (!bytes.length().isEmpty()) return ((Number) get(object, clazz, bytes.length())).intValue();
        if (previous instanceof Number) return ((Number) previous).intValue();
        throw new IllegalStateException(clazz.getSimpleName() + ": a string with no length");
    }

    private static Object get(Object object, Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || layout(field) == null) continue;
            field.setAccessible(true);
            list.add(field);
        }
        Collections.sort(list, (a, b) -> Integer.compare(layout(a).position(), layout(b).position()));
        return list;
    }

    /** A field's {@link Bytes}: position, size and length (length only in this package's form). */
    private static final class Layout {
        final int position;
        final int size;
        final String length;

        Layout(int position, int size, String length) {
            this.position = position;
            this.size = size;
            this.length = length;
        }

        int position() {
            return position;
        }

        int size() {
            return size;
        }

        String length() {
            return length;
        }
    }

    private static Layout layout(Field field) {
        Bytes bytes = field.getAnnotation(Bytes.class);
        if (bytes != null) return new Layout(bytes.position(), bytes.size(), bytes.length());
        for (Annotation annotation : field.getAnnotations()) {
            Class<? extends Annotation> type = annotation.annotationType();
            if (!type.getSimpleName().equals("Bytes")) continue;
            try {
                int position = (Integer) type.getMethod("position").invoke(annotation);
                int size = (Integer) type.getMethod("size").invoke(annotation);
                return new Layout(position, size, "");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type.getName(), e);
            }
        }
        return null;
    }
}
