package unnamed;

/**
 * Reports an error: writes to standard error where it was reported from.
 */
public class ErrorReporter {
	public static void report() {
		// Index 1 is the method that called report; index 0 is report itself.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		System.err.println("Error reported from " + caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
	}
}
