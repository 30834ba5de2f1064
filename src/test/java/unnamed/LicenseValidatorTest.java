/*
 * Runs Example in a separate JVM with the current class path and a temporary working directory.
 * Each test checks the exit code, the combined output and the properties file the run leaves
 * behind. A new process per test stops static state such as LicenseValidator.trial from carrying
 * over between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseValidatorTest {
	@Rule
	public TemporaryFolder workDir = new TemporaryFolder();
	
	private Process startExample(String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "unnamed.Example");
		builder.command().addAll(List.of(args));
		// Merging standard error into standard output lets one read of the input stream see both.
		return builder.directory(workDir.getRoot()).redirectErrorStream(true).start();
	}
	
	@Test
	public void unverifiedLicenceIsRefusedAndKeyIsStored() throws Exception {
		// The data folder is created in the working directory before the run; the second test
		// leaves it out to get error 1.
		File dataDir = workDir.newFolder("application - Test Generator");
		Process process = startExample("license", "KEY-ONE", "AA BB");
		// The output is read fully before waitFor so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		
		assertEquals(1, process.waitFor());
		assertTrue(output, output.contains("ERROR validating credentials"));
		Properties props = new Properties();
		try(FileInputStream in = new FileInputStream(new File(dataDir, ".BluefinSuiteData"))) {
			props.load(in);
		}
		// Stored values are encrypted, so each is decrypted with the built-in key; decrypt gives
		// null for a value that fails, and null never matches.
		assertTrue(props.values().stream().anyMatch(value -> "KEY-ONE".equals(StringCipher.decrypt((String) value, StringCipher.getKey()))));
	}
	
	@Test
	public void missingDataFolderIsError1() throws Exception {
		Process process = startExample("license", "KEY-ONE", "AA BB");
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		
		assertEquals(1, process.waitFor());
		assertTrue(output, output.contains("error 1"));
	}
}
