/*
 * Tests BuildVersion against manifests created on disk. Each given string becomes its own
 * directory whose META-INF/MANIFEST.MF holds one named section, and a URLClassLoader over those
 * directories is passed to the constructor. The tests cover picking the section whose
 * Specification-Title matches the requested name, splitting its Implementation-Version into the
 * main version and the build time, and the errors for duplicate or malformed sections.
 */
package at.arz.hbp.dbms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildVersionTest {

	@TempDir
	Path dir;

	/** A class loader that sees one manifest per given section body. */
	private ClassLoader manifests(final String... sections) throws Exception {
		final URL[] urls = new URL[sections.length];
		for (int i = 0; i < sections.length; i++) {
			// The parent of META-INF is the root that goes on the loader's path, one root per
			// section.
			final Path root = Files.createDirectories(dir.resolve("jar" + i + "/META-INF")).getParent();
			Files.write(root.resolve("META-INF/MANIFEST.MF"),
					("Manifest-Version: 1.0\n\nName: app\n" + sections[i] + "\n").getBytes("UTF-8"));
			urls[i] = root.toUri().toURL();
		}
		// A null parent keeps the manifests on the test's own class path out of view, so only the
		// created sections are seen.
		return new URLClassLoader(urls, null);
	}

	@Test
	void readsTheSectionAsGmtBuildTime() throws Exception {
		final BuildVersion version = new BuildVersion(
				manifests("Specification-Title: app\nImplementation-Version: 7.7, 20160308_0900"), "app");
		assertEquals("7.7", version.getVersionAttributes("app").getMainVersion());
		// The part after the comma is read as a GMT time stamp, so the expected milliseconds hold
		// whatever the machine's time zone is.
		assertEquals(1457427600000L, version.getVersionAttributes("app").getBuildDate().getTime());

		// When the only section has a different title, the lookup for app yields null.
		assertNull(new BuildVersion(manifests("Specification-Title: other\nImplementation-Version: 7.7, 20160308_0900"),
				"app").getVersionAttributes("app"));
	}

	@Test
	void duplicateAndBadFormatSectionsFail() throws Exception {
		final String section = "Specification-Title: app\nImplementation-Version: 7.7, 20160308_0900";
		final IllegalStateException duplicate = assertThrows(IllegalStateException.class,
				() -> new BuildVersion(manifests(section, section), "app"));
		assertTrue(duplicate.getMessage().contains("Duplicate version definition"), duplicate.getMessage());

		final IllegalStateException format = assertThrows(IllegalStateException.class,
				() -> new BuildVersion(manifests("Specification-Title: app\nImplementation-Version: 7.7"), "app"));
		assertTrue(format.getCause() instanceof ParseException);
		// The constructor without a module name rejects the test's own class loader with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new BuildVersion(getClass().getClassLoader()));
	}
}
