/*
 * Checks which feature flags FeatureConfigurator reports for each help desk edition, chosen
 * through the helpdesk.edition system property. Each test asks statusOf for one edition, which
 * loads the class anew with that property set, calls getInstance and getFeaturesStatus by
 * reflection and parses the result as JSON for the assertions.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FeatureConfiguratorTest
{
	/** The flags are fixed when the class initialises, so each edition loads it afresh. */
	private static JSONObject statusOf(String edition) throws Exception
	{
		System.setProperty("helpdesk.edition", edition);
		List<URL> urls = new ArrayList<>();
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(path).toURI().toURL());
		}
		// The parent is the platform loader, not the application loader, so FeatureConfigurator is
		// defined again by this loader and its static initialisation reads the property just set;
		// try-with-resources closes the loader afterwards.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			Class<?> configurator = loader.loadClass(FeatureConfigurator.class.getName());
			Object instance = configurator.getMethod("getInstance").invoke(null);
			// The result is read through its toString, so whatever type getFeaturesStatus returns,
			// its text must parse as a JSON object.
			return new JSONObject(configurator.getMethod("getFeaturesStatus").invoke(instance).toString());
		} finally {
			// Cleared in finally so the edition does not leak into later tests, even when loading
			// or invoking throws.
			System.clearProperty("helpdesk.edition");
		}
	}

	@Test
	void helpDeskEditionHasItsOwnFlagsAndNoEditionKeys() throws Exception
	{
		// An empty edition is the plain help desk; here the edition-only keys must be absent, not
		// merely false.
		JSONObject status = statusOf("");
		assertTrue(status.getBoolean("is_dc_enabled"));
		assertTrue(status.getBoolean("checklists"));
		assertFalse(status.getBoolean("is_zoom_visible_in_ui"));
		assertFalse(status.has("is_requesters_advisory_enabled"));
		assertFalse(status.has("is_worklog_count_enabled"));
	}

	@Test
	void mspEditionTakesTheMspArm() throws Exception
	{
		JSONObject status = statusOf("msp");
		assertFalse(status.getBoolean("is_dc_enabled"));
		assertTrue(status.getBoolean("is_zoom_visible_in_ui"));
		assertTrue(status.getBoolean("is_saml_enabled"));
		assertFalse(status.getBoolean("is_global_fafr_enabled"));
		assertFalse(status.getBoolean("is_requesters_advisory_enabled"));
		assertTrue(status.getBoolean("is_worklog_count_enabled"));
	}

	@Test
	void scpEditionTakesTheOtherArm() throws Exception
	{
		JSONObject status = statusOf("scp");
		assertFalse(status.getBoolean("is_saml_enabled"));
		assertTrue(status.getBoolean("is_global_fafr_enabled"));
		assertFalse(status.getBoolean("is_helpcard_enabled"));
		// get with Boolean.FALSE demands a real boolean, where getBoolean would also accept the
		// string "false".
		assertEquals(Boolean.FALSE, status.get("is_requesters_advisory_enabled"));
		assertTrue(status.getBoolean("is_worklog_count_enabled"));
	}
}
