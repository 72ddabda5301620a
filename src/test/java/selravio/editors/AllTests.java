package selravio.editors;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Runs every test in the UI thread once the workbench has started, prints the summary and ends
 * the workbench with 0 when all passed.
 */
@RunWith(Suite.class)
@SuiteClasses({ LoadTest.class, PropertiesTest.class, SaveTest.class, ScriptTest.class, HeaderTest.class, EditingTest.class })
public class AllTests implements IStartup {
	@Override
	public void earlyStartup() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			JUnitCore junit = new JUnitCore();
			junit.addListener(new TextListener(System.out));
			Result result = junit.run(AllTests.class);
			int failed = result.getFailureCount();
			System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
			System.out.flush();
			Runtime.getRuntime().halt(result.wasSuccessful() ? 0 : 1);
		});
	}
}
