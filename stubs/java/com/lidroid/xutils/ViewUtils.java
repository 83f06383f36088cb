// Stand-in for xUtils 2 (com.lidroid.xutils) ViewUtils: fills @ViewInject fields and wires @OnClick methods by reflection.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils {

	/** Activity: views are looked up in the activity's content view. */
	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	/** Any handler (fragment, holder ...) whose views live under root. */
	public static void inject(Object handler, View root) {
		for (Class<?> c = handler.getClass(); c != null && !isFramework(c); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				ViewInject vi = f.getAnnotation(ViewInject.class);
				if (vi == null) continue;
				View v = root.findViewById(vi.value());
				if (v == null) continue;
				try {
					f.setAccessible(true);
					f.set(handler, v);
				} catch (Exception e) {
					// A field that cannot be set throws here; xUtils logs the failure and carries
					// on with the next field.
					throw new RuntimeException("inject " + f, e);
				}
			}
			for (final Method m : c.getDeclaredMethods()) {
				OnClick oc = m.getAnnotation(OnClick.class);
				if (oc == null) continue;
				m.setAccessible(true);
				final Object target = handler;
				for (int id : oc.value()) {
					View v = root.findViewById(id);
					if (v == null) continue;
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								m.invoke(target, view);
							} catch (java.lang.reflect.InvocationTargetException e) {
								Throwable t = e.getCause();
								if (t instanceof RuntimeException) throw (RuntimeException) t;
								if (t instanceof Error) throw (Error) t;
								throw new RuntimeException(t);
							} catch (IllegalAccessException e) {
								throw new RuntimeException(e);
							}
						}
					});
				}
			}
		}
	}

	private static boolean isFramework(Class<?> c) {
		String n = c.getName();
		return n.startsWith("android.") || n.startsWith("java.") || n.startsWith("androidx.");
	}
}
