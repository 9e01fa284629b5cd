// Stand-in helper for the 2D engine's calls by method name: finds and invokes methods reflectively,
// reaching anonymous and non-public classes.
package org.cocos2d.actions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CCSelector {
	// Finds name(paramType) (paramType null = no parameters) in the class or its superclasses.
	public static Method find(Object target, String name, Class<?> paramType) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(name))
					continue;
				Class<?>[] ps = m.getParameterTypes();
				if (paramType == null ? ps.length == 0 : ps.length == 1 && ps[0] == paramType) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		return null;
	}

	// Finds name(X) where X accepts arg (any reference type when arg is null).
	public static Method findForArg(Object target, String name, Object arg) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(name))
					continue;
				Class<?>[] ps = m.getParameterTypes();
				if (ps.length == 1 && !ps[0].isPrimitive() && (arg == null || ps[0].isInstance(arg))) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		return null;
	}

	public static Object invoke(Method m, Object target, Object... args) {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException)t;
			if (t instanceof Error)
				throw (Error)t;
			throw new RuntimeException(t);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	// Calls name(arg) if such a method exists, else name(); throws when neither exists.
	public static void perform(Object target, String name, Object arg) {
		Method m = findForArg(target, name, arg);
		if (m != null) {
			invoke(m, target, arg);
			return;
		}
		m = find(target, name, null);
		if (m == null)
			throw new RuntimeException("No method " + name + " on " + target.getClass().getName());
		invoke(m, target);
	}
}
