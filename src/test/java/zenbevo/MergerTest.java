/*
 * Tests run Merger through Core.main on a temporary folder and check the module.json it writes.
 * Text and JSON files become entries keyed by base name, JPEG images become base64 data URIs, and
 * subfolders nest as objects. The packages folder, Markdown files and symbolic links are left out.
 * A second run must give identical output.
 */
package zenbevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two coloured pixels on black, so a round trip that drops or moves pixels changes the
	 * compared arrays.
	 */
	private static BufferedImage image() {
		BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xff0000);
		image.setRGB(1, 1, 0x00ff00);
		return image;
	}

	@Test
	public void mergeWritesModuleIntoEveryFolder() throws Exception {
		Path dir = tmp.getRoot().toPath();
		// Quote, slash, newline, tab and form feed test escaping; the assertion expects the tab to
		// vanish rather than be escaped.
		Files.writeString(dir.resolve("page.tpl"), "say \"hi\"/\n\tbye\f\n");
		Files.writeString(dir.resolve("data.json"), "{\"k\": 1}");
		ImageIO.write(image(), "jpg", dir.resolve("pic.jpg").toFile());
		Files.createDirectories(dir.resolve("sub"));
		Files.writeString(dir.resolve("sub/inner.txt"), "x\n");
		Files.createDirectories(dir.resolve("packages"));
		Files.writeString(dir.resolve("packages/lib.js"), "lib");
		Files.writeString(dir.resolve("notes.md"), "notes");
		// The link points at a file that is merged itself, so its absence shows links are skipped.
		Files.createSymbolicLink(dir.resolve("link.txt"), dir.resolve("sub/inner.txt"));

		Core.main(new String[] { dir.toString() });
		String module = Files.readString(dir.resolve("module.json"));

		assertTrue(module.contains("\"page\":\"say \\\"hi\\\"\\/\\nbye\\f\\n\""));
		assertTrue(module.contains("\"data\":{\"k\": 1}"));
		assertTrue(module.contains("\"pic\":\"data:image\\/jpg;base64,"
				+ Base64.getEncoder().encodeToString(Files.readAllBytes(dir.resolve("pic.jpg"))) + "\""));
		// A nested folder opens its own object, then the platform line separator, before its first
		// entry.
		assertTrue(module.contains("\"sub\":{" + System.lineSeparator() + "\"inner\":\"x\\n\""));
		assertFalse(module.contains("\"packages\"") || module.contains("\"notes\"") || module.contains("\"link\""));
		assertFalse(Files.exists(dir.resolve("packages/module.json")));

		// The folder now holds module.json, so equal output shows the file is not merged into
		// itself.
		Core.main(new String[] { dir.toString() });
		assertEquals(module, Files.readString(dir.resolve("module.json")));
	}

	@Test
	public void encodeToStringKeepsThePixels() throws Exception {
		String encoded = Merger.encodeToString(image(), "png");
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)));
		assertArrayEquals(image().getRGB(0, 0, 2, 2, null, 0, 2), decoded.getRGB(0, 0, 2, 2, null, 0, 2));
	}

	@Test
	public void isSymlinkTellsLinksFromFiles() throws Exception {
		File file = tmp.newFile("plain.txt");
		Path link = Files.createSymbolicLink(tmp.getRoot().toPath().resolve("link.txt"), file.toPath());
		assertTrue(Merger.isSymlink(link.toFile()));
		assertFalse(Merger.isSymlink(file));
		// Null input throws instead of returning false.
		assertThrows(NullPointerException.class, () -> Merger.isSymlink(null));
	}
}
