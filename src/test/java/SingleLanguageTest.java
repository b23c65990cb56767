import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SingleLanguageTest {
	@Test
	public void theJadsFixedLanguageIsTheOneInUse() throws Exception {
		File jad = new File(System.getProperty("suite.jad", "target/lex.jad"));
		File single = new File(jad.getParentFile(), "single-language.jad");
		Files.write(single.toPath(), (new String(Files.readAllBytes(jad.toPath()), "UTF-8")
				+ "SingleLanguage-Mode: 1\nSingleLanguage-Lang: F\n").getBytes("UTF-8"));
		System.setProperty("suite.jad", single.getPath());
		Suite.start();
		// no language menu on a first start: the sound prompt comes at once, with language 1
		Suite.waitForState("10/-1", 20000);
		assertEquals(1, Suite.num("TextResources", "language"));
	}
}
