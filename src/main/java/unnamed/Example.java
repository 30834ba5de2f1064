package unnamed;

/**
 * Starts the library from the command line.<br>
 * flag &lt;id&gt; &lt;version&gt;: prints whether the feature is on<br>
 * license &lt;key&gt; &lt;mac&gt;: validates the licence
 */
public class Example {
	public static void main(String[] args) {
		if(args.length == 3 && "flag".equals(args[0])) {
			// Integer.parseInt throws on a version that isn't a number; the flag here is never
			// locally disabled.
			FeatureFlag flag = new FeatureFlag(args[1], Integer.parseInt(args[2]), false);
			System.out.println(flag.getId() + " enabled: " + FeatureFlagChecker.isEnabled(flag));
		} else if(args.length == 3 && "license".equals(args[0])) {
			LicenseValidator.authenticate(args[1], args[2]);
			// Reached only if authenticate returns instead of ending the process.
			System.out.println("licence accepted, trial: " + LicenseValidator.trial);
		} else {
			System.out.println("usage: flag <id> <version> | license <key> <mac>");
		}
	}
}
