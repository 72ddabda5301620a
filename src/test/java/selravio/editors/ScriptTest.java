/*
 * Fires the simulator and code-generation menu entries against .cmd files written into the project
 * folder. It then reads the lines record.sh collected to see which commands ran, in which folder
 * and with which arguments.
 */
package selravio.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The scripts run through stubs/cmd, which workbench.sh puts on the PATH. Each line that runs
 * record.sh or sim.exe appends its folder and arguments to out.txt.
 */
public class ScriptTest {
	@After
	public void closeEditors() {
		Fixture.closeAll();
	}

	private static File folder() throws Exception {
		File folder = Fixture.project().getLocation().toFile();
		Files.deleteIfExists(new File(folder, "out.txt").toPath());
		// out.txt is removed so that earlier runs add nothing. record.sh appends its working
		// folder and its arguments as one line.
		Files.writeString(new File(folder, "record.sh").toPath(), "echo \"$PWD $*\" >> " + folder + "/out.txt\n");
		return folder;
	}

	private static void write(File folder, String name, String... lines) throws Exception {
		Files.writeString(new File(folder, name).toPath(), String.join("\n", lines) + "\n");
	}

	/** Waits for the lines that the started processes write, then a little for any stray one. */
	private static List<String> out(File folder, int count) throws Exception {
		Path out = new File(folder, "out.txt").toPath();
		// Polls up to 100 times at 100 ms, about 10 seconds, until out.txt has count lines.
		for (int i = 0; i < 100 && (!Files.exists(out) || Files.readAllLines(out).size() < count); i++)
			Thread.sleep(100);
		// The extra half second gives any unwanted line time to show up, so the size assertions
		// can catch it.
		Thread.sleep(500);
		return Files.readAllLines(out);
	}

	@Test
	public void runSimulatorRunsStartCmdLinesInTheFolderOfItsCd() throws Exception {
		File folder = folder();
		File exe = new File(folder, "sim.exe");
		// sim.exe is a shell script that calls record.sh by a relative name, with "exe" before its
		// own arguments, so it only records when run in this folder.
		Files.writeString(exe.toPath(), "#!/bin/sh\nsh record.sh exe \"$@\"\n");
		exe.setExecutable(true);
		// The expected list below has no "never" line, so nothing after the "x" line may record.
		write(folder, "start.cmd", "cd " + folder, "sh record.sh first", "sim.exe second", "x", "sh record.sh never");
		NodeEditor editor = Fixture.openExample();
		Fixture.menu(editor, null, "Run Simulator");
		List<String> lines = out(folder, 2);
		// The two commands can finish in either order, so the lines are sorted first; folder + "
		// exe second" sorts before folder + " first".
		lines.sort(null);
		assertEquals(Arrays.asList(folder + " exe second", folder + " first"), lines);
	}

	@Test
	public void stopSimulatorRunsStopCmdLines() throws Exception {
		File folder = folder();
		// These lines call record.sh by its full path, so they record whatever the working folder
		// is. That is why only the endings are checked.
		write(folder, "stop.cmd", "sh " + folder + "/record.sh stop one", "sh " + folder + "/record.sh stop two");
		Fixture.menu(Fixture.openExample(), null, "Stop Simulator");
		List<String> lines = out(folder, 2);
		assertEquals(2, lines.size());
		// Here the order in out.txt must follow the order of the lines in stop.cmd.
		assertTrue(lines.get(0).endsWith(" stop one") && lines.get(1).endsWith(" stop two"));
	}

	@Test
	public void ecuCodeGenerationPassesTheSelectedEcuId() throws Exception {
		File folder = folder();
		write(folder, "ecu_code.cmd", "sh " + folder + "/record.sh gen");
		NodeEditor editor = Fixture.openExample();
		Fixture.menu(editor, editor.findNode("brake_ecu"), "ECU Code Generation");
		List<String> lines = out(folder, 1);
		assertEquals(1, lines.size());
		// The selected ECU's id is passed after the script line's own arguments, giving "gen
		// brake_ecu".
		assertTrue(lines.get(0).endsWith(" gen brake_ecu"));
	}
}
