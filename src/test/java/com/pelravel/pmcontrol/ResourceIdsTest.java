/*
 * Checks the committed R class against the resources that Robolectric packages. For each field of
 * the four resource types, a name that exists at runtime must have the same id as the constant,
 * and those names make up the shipped set. Every R.type.name reference found by the regex in the
 * app's Java sources, with R.java left out, must then be in that set.
 */
package com.pelravel.pmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The committed R.java against the packaged resources: every constant naming a shipped resource
 * holds that resource's id, and every resource the code names is shipped.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void committedIdsMatchThePackagedResources() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		Class<?>[] types = { R.string.class, R.layout.class, R.id.class, R.drawable.class };
		TreeSet<String> shipped = new TreeSet<String>();
		for (Class<?> type : types) {
			for (Field field : type.getFields()) {
				// getIdentifier returns 0 for a name that is not packaged, so such a constant is
				// skipped here rather than failing; the source scan below catches any that the
				// code uses.
				int id = res.getIdentifier(field.getName(), type.getSimpleName(), pkg);
				if (id != 0) {
					assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null), id);
					shipped.add(type.getSimpleName() + "." + field.getName());
				}
			}
		}

		TreeSet<String> used = new TreeSet<String>();
		Pattern use = Pattern.compile("\\bR\\.(string|layout|id|drawable)\\.(\\w+)");
		List<Path> sources = new ArrayList<Path>();
		// The path is relative, so the test must run with the module directory as its working
		// directory.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java/com/pelravel/pmcontrol"))) {
			// Path.endsWith compares whole name elements, so only a file named exactly R.java is
			// left out.
			files.filter(p -> p.toString().endsWith(".java") && !p.endsWith("R.java")).forEach(sources::add);
		}
		for (Path source : sources) {
			Matcher m = use.matcher(new String(Files.readAllBytes(source), "UTF-8"));
			while (m.find()) {
				used.add(m.group(1) + "." + m.group(2));
			}
		}
		// Guards against a walk that finds no sources, for example from a wrong working directory,
		// which would let the final check pass on an empty set.
		assertTrue("no uses found", used.size() > 50);
		used.removeAll(shipped);
		assertEquals("used but not shipped", new TreeSet<String>(), used);
	}
}
