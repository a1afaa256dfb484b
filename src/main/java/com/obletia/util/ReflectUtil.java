package com.obletia.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads hidden members of platform objects. Every failure is swallowed, since the members differ
 * between platform versions.
 */
public final class ReflectUtil {

	private ReflectUtil() {
	}

	/**
	 * Calls the first method of that name and argument count found on the class or its
	 * superclasses. Returns null when there is none or the call fails.
	 */
	public static Object invoke(final Object target, final String method, final Object... args) {
		try {
			for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
				for (final Method m : cls.getDeclaredMethods()) {
					if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
						m.setAccessible(true);
						return m.invoke(target, args);
					}
				}
			}
		} catch (final Throwable e) {
		}
		return null;
	}

	/**
	 * Integer.MAX_VALUE when the field is missing or cannot be read.
	 */
	public static int getInt(final Object target, final String field) {
		try {
			for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
				try {
					final Field f = cls.getDeclaredField(field);
					f.setAccessible(true);
					return f.getInt(target);
				} catch (final NoSuchFieldException e) {
				}
			}
		} catch (final Throwable e) {
		}
		return Integer.MAX_VALUE;
	}
}
