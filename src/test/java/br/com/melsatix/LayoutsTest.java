/*
 * Checks that every XML file under src/main/res/layout inflates. nomes lists the file names, and
 * inflarTodos resolves each name to its R.layout field by reflection and inflates it into a
 * throwaway FrameLayout. Failures are collected, not fatal, and the same sweep runs on the default
 * configuration and on tablet-landscape qualifiers.
 */
package br.com.melsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every layout of src/main/res/layout has its R.layout field and inflates with the app's context,
 * on a phone and on a landscape tablet (where the hub screens take their side-menu variants).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	private static List<String> nomes() {
		String[] arquivos = new File("src/main/res/layout").list();
		assertNotNull(arquivos);
		List<String> nomes = new ArrayList<>();
		for (String arquivo : arquivos)
			if (arquivo.endsWith(".xml"))
				nomes.add(arquivo.substring(0, arquivo.length() - 4));
		// Fails when fewer than 93 names are found, so a listing of the wrong or thinned folder
		// cannot pass.
		assertTrue(nomes.size() >= 93);
		return nomes;
	}

	private static void inflarTodos() throws Exception {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
				android.R.style.Theme_DeviceDefault_Light);
		LayoutInflater inflater = LayoutInflater.from(context);
		List<String> falhas = new ArrayList<>();
		for (String nome : nomes()) {
			try {
				int id = R.layout.class.getField(nome).getInt(null);
				assertNotNull(inflater.inflate(id, new FrameLayout(context), false));
			} catch (Exception | Error e) {
				// Catching Error as well records any failure of one layout and keeps the loop
				// going over the rest.
				falhas.add(nome + ": " + e);
			}
		}
		// Comparing with an empty list makes the failure message show each failing name with its
		// exception.
		assertEquals(new ArrayList<String>(), falhas);
	}

	@Test
	public void inflaNoTelefone() throws Exception {
		inflarTodos();
	}

	@Test
	@Config(qualifiers = "sw768dp-w1024dp-h768dp-land")
	public void inflaNoTabletDeitado() throws Exception {
		// Confirms that the qualifiers selected the tablet-landscape resources, so the sweep
		// really covers those variants.
		assertTrue(RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.isTabletLand));
		inflarTodos();
	}
}
