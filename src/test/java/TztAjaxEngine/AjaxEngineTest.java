/*
 * Robolectric tests of AjaxEngine on the app's files directory. Saved key/value pairs must survive
 * into a new engine instance, and checkUpdate must delete the copied web pages when the version
 * file counts as changed.
 */
package TztAjaxEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AjaxEngineTest {
	private final Context m_pContext = RuntimeEnvironment.getApplication();
	private final File m_pRoot = m_pContext.getFilesDir();

	private NanoHTTPD.Parms parms(String... ay) {
		NanoHTTPD.Parms p = new NanoHTTPD.Parms();
		// Takes name/value pairs in order; an odd count throws at the last name.
		for (int i = 0; i < ay.length; i += 2)
			p.put(ay[i], ay[i + 1]);
		return p;
	}

	@Test
	public void mapValuesAreKeptAcrossStartsAndReadAsAsked() {
		new AjaxEngine(m_pContext, null, 0, m_pRoot, false).saveMapValue(parms("SURFMETHOD", "1", "khnote", "张三"));
		AjaxEngine next = new AjaxEngine(m_pContext, null, 0, m_pRoot, false);
		// SURFMETHOD is read back under SurfMethod, so lookup ignores case and the JSON key keeps
		// the asked spelling; "other" was never saved and is left out.
		assertEquals("{\"SurfMethod\":\"1\"}", next.readMapJson(parms("SurfMethod", "", "other", "")));
		next.saveMapValue(parms("KhNote", "李四"));
		// A later save under a differently cased name replaces the earlier khnote value.
		assertEquals("{\"khnote\":\"李四\"}", new AjaxEngine(m_pContext, null, 0, m_pRoot, false).readMapJson(parms("khnote", "")));
	}

	@Test
	public void checkUpdateDropsOnlyTheCopiedPagesWhenTheVersionChanged() throws Exception {
		File page = new File(m_pRoot, "sjkh/index.htm"), crc = new File(m_pRoot, "CrcMap.dat"), own = new File(m_pRoot, "own.dat");
		page.getParentFile().mkdirs();
		// Every file gets the same content, the version file included, and the test expects that
		// version to count as changed.
		for (File f : new File[] { page, crc, own, new File(m_pRoot, "tztversion.dat") })
			Files.write(f.toPath(), "0.9".getBytes());
		AjaxEngine engine = new AjaxEngine(m_pContext, null, 0, m_pRoot, false);
		engine.checkUpdate();
		assertFalse(page.getParentFile().exists());
		assertFalse(crc.exists());
		assertTrue(own.exists());
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), "new".getBytes());
		// A second check right after keeps freshly written pages, so the deletion happens only
		// once per change.
		engine.checkUpdate();
		assertTrue(page.exists());
	}
}
