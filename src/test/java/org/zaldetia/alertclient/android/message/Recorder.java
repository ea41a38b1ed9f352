package org.zaldetia.alertclient.android.message;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test double for the app's listener interfaces: records every call with its arguments and
 * answers from a table of canned values, or with the type's default (0, false, null).
 */
class Recorder implements InvocationHandler
{
	final List<Object[]> calls = new ArrayList<Object[]>();
	final Map<String, Object> answers = new HashMap<String, Object>();

	@SuppressWarnings("unchecked")
	<T> T as(Class<T> type, Class<?>... more)
	{
		Class<?>[] types = new Class<?>[more.length + 1];
		types[0] = type;
		System.arraycopy(more, 0, types, 1, more.length);
		// Every interface passed must be visible from the first type's class loader, or
		// newProxyInstance throws IllegalArgumentException.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), types, this);
	}

	public synchronized Object invoke(Object proxy, Method method, Object[] args)
	{
		String name = method.getName();
		// hashCode, equals and toString are answered here and never recorded, so the proxy can sit
		// in a HashMap or HashSet without adding entries to calls.
		if (name.equals("hashCode"))
			return System.identityHashCode(proxy);
		if (name.equals("equals"))
			return proxy == args[0];
		if (name.equals("toString"))
			return "Recorder";

		// The proxy passes null args for a method with no parameters, so args(name) can hold null
		// entries.
		calls.add(new Object[] { name, args });
		// Answers are keyed by method name only, so every overload of a name gets the same answer.
		if (answers.containsKey(name))
			return answers.get(name);

		// A method with a primitive return type must not get null back, or the proxy call throws
		// NullPointerException; these cases give that type's zero instead.
		Class<?> r = method.getReturnType();
		if (r == boolean.class)
			return false;
		if (r == int.class)
			return 0;
		if (r == long.class)
			return 0L;
		if (r == float.class)
			return 0f;
		if (r == double.class)
			return 0d;
		return null;
	}

	/** The arguments of each call to the named method, in call order. */
	synchronized List<Object[]> args(String name)
	{
		List<Object[]> found = new ArrayList<Object[]>();
		for (Object[] call : calls)
			if (call[0].equals(name))
				found.add((Object[]) call[1]);
		return found;
	}
}
