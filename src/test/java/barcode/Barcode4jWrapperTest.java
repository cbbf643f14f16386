/*
 * JUnit tests for Barcode4jWrapper. They cover the command-line main that writes a hex record
 * file, PDF417 image size taken from the column, row and module settings, and what happens to an
 * unencodable character with and without overflow. Other tests check how pixels pack into hex, how
 * character codes are parsed and how the debug listing of barcode data looks. Most tests build a
 * fresh wrapper, either plain or through mainSettings, so no wrapper state carries over between
 * tests.
 */
package barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.lang3.BooleanUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.krysalis.barcode4j.impl.pdf417.PDF417Bean;

public class Barcode4jWrapperTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	/**
	 * Shared settings are 300 DPI, 5 columns, 9 rows and a 0.01 module width; the size assertions
	 * below expect these to give a 462 by 81 pixel image.
	 */
	private static Barcode4jWrapper mainSettings() {
		Barcode4jWrapper wrapper = new Barcode4jWrapper();
		wrapper.setDPI(300);
		wrapper.setCols(5);
		wrapper.setRows(9);
		wrapper.setXDim(.01);
		return wrapper;
	}

	@Test
	public void mainWritesGtiRecordIntoClassPathFolder() throws Exception {
		// The arguments are text, 1.5, 2.25 and a form name; the record below lists 2.25 before
		// 1.5.
		Barcode4jWrapper.main(new String[] {"DAQ123456789 Hello World", "1.5", "2.25", "JunitForm"});

		// The output is found where the system class loader resolves ".", under the name "hexData"
		// plus the form name plus ".txt".
		File folder = new File(ClassLoader.getSystemClassLoader().getResource(".").toURI());
		File file = new File(folder, "hexDataJunitForm.txt");
		String record = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		file.delete();
		// Each 462-pixel row needs 58 bytes (462 / 8 = 57.75, rounded up), at two hex digits per
		// byte over 81 rows.
		assertTrue(record, record.matches("g\\|2\\.25\\|1\\.5\\|462\\|81\\|300\\|462,81:[0-9A-F]{" + (58 * 2 * 81) + "}\\|2D"));
	}

	@Test
	public void mainWritesBesideClassFolderOrJarInFolderWithSpace() throws Exception {
		// The space in the folder name makes sure the location of main's own code is resolved as a
		// file path.
		File folder = temporaryFolder.newFolder("class path");
		File classes = new File(folder, "classes");
		new File(classes, "barcode").mkdirs();
		File jar = new File(folder, "wrapper.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// Every compiled file of the barcode package goes both into a plain class folder and
			// into a jar, so main runs once from each.
			for (File classFile : new File(codeSource(Barcode4jWrapper.class), "barcode").listFiles()) {
				Files.copy(classFile.toPath(), new File(classes, "barcode/" + classFile.getName()).toPath());
				out.putNextEntry(new JarEntry("barcode/" + classFile.getName()));
				Files.copy(classFile.toPath(), out);
			}
		}
		// The child JVM also needs the Barcode4J and commons-lang locations on its class path.
		String libraries = File.pathSeparator + codeSource(PDF417Bean.class) + File.pathSeparator + codeSource(BooleanUtils.class);
		for (File classPath : new File[] {classes, jar}) {
			Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath + libraries,
					"barcode.Barcode4jWrapper", "DAQ123456789", "1", "2", "Spaced").inheritIO().start();
			assertEquals(0, run.waitFor());
			// Run from the class folder, the file lands inside that folder; run from the jar, it
			// lands beside the jar.
			assertTrue(classPath.toString(), new File(classPath == jar ? folder : classes, "hexDataSpaced.txt").isFile());
		}
	}

	@Test
	public void imageSizeFollowsSettingsAndTooLongTextIsCut() throws Exception {
		Barcode4jWrapper wrapper = mainSettings();
		assertSize(462, 81, wrapper.getBarcodeImage("DAQ123456789 Hello World"));

		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			longText.append("ABCDEFGHIJ");
		}
		// 300 characters still give 462x81, so the size is fixed and text that does not fit is
		// dropped.
		assertSize(462, 81, wrapper.getBarcodeImage(longText.toString()));

		wrapper.setRows(3);
		// Three rows give 27 pixels, the same 9 pixels per row as 81 / 9.
		assertSize(462, 27, wrapper.getBarcodeImage("DAQ123456789 Hello World"));
	}

	@Test
	public void unencodableCharacterFailsOrOverflows() throws Exception {
		Barcode4jWrapper wrapper = mainSettings();
		try {
			wrapper.getBarcodeImage("a\u20acb");
			fail("expected the ATE failure");
		} catch (RuntimeException e) {
			assertEquals("ATE failure generating barcode.", e.getMessage());
		}
		// A failure without overflow allowed leaves the overflow flag unset.
		assertEquals(false, wrapper.hadOverflow());

		// With overflow allowed, the row count grows until Barcode4J rejects it, ending at 90.
		wrapper.setAllowOverflow(true);
		try {
			wrapper.getBarcodeImage("a\u20acb");
			fail("expected Barcode4J's row limit");
		} catch (IllegalArgumentException e) {
			assertEquals(90, wrapper.getRows());
		}
		assertTrue(wrapper.hadOverflow());
	}

	@Test
	public void bmpToHexPacksWhitePixelsAsOnes() {
		Barcode4jWrapper wrapper = new Barcode4jWrapper();
		BufferedImage odd = whiteImage(10, 2);
		odd.setRGB(0, 0, 0xFF000000);
		odd.setRGB(9, 1, 0xFF000000);
		// Row 0 is 0111111111 padded with zeros to 16 bits, giving 7FC0; row 1 is 1111111110 plus
		// padding, giving FF80.
		assertEquals("10,2:7FC0FF80", wrapper.bmpToHex(odd));

		BufferedImage even = whiteImage(16, 1);
		even.setRGB(15, 0, 0xFF000000);
		// A width of 16 fills two bytes exactly, so no padding is added.
		assertEquals("16,1:FFFE", wrapper.bmpToHex(even));
	}

	@Test
	public void convertStringToCharReadsCharacterCodes() {
		Barcode4jWrapper wrapper = new Barcode4jWrapper();
		// Codes are split on '#', so 13 and 10 become CR LF; a non-numeric part such as "x" adds
		// nothing.
		assertEquals("\r\n", wrapper.convertStringToChar("13#10"));
		assertEquals("|", wrapper.convertStringToChar("|"));
		assertEquals("", wrapper.convertStringToChar("#0"));
		assertEquals("AB", wrapper.convertStringToChar("65#x#66"));
	}

	@Test
	public void debugBarcodeDataListsEveryIdInOrder() {
		Barcode4jWrapper wrapper = new Barcode4jWrapper();
		wrapper.setBarcodeData(3, "Smith");
		wrapper.setBarcodeData(1, "John");
		// Ids run from 1 up to the highest one set; id 2 was never set and is listed with an empty
		// value, and each line ends in CRLF.
		assertEquals("\"1\", \"John\"\r\n\"2\", \"\"\r\n\"3\", \"Smith\"\r\n", wrapper.getDebugBarcodeData());
	}

	private static File codeSource(Class<?> type) throws Exception {
		// Gives the folder or jar the class was loaded from.
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	private static void assertSize(int width, int height, BufferedImage image) {
		// Both sizes are compared as one "WxH" string so a failure shows width and height
		// together.
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}

	private static BufferedImage whiteImage(int width, int height) {
		// A new gray image starts black, so it is filled white first and the tests then set single
		// black pixels.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, 0xFFFFFFFF);
			}
		}
		return image;
	}
}
