package unnamed;

/**
 * A feature that FeatureFlagChecker looks up by its id on the published flag page.
 */
public class FeatureFlag {
	private final String id;
	private final int version;
	/**
	 * All fields are final, so a flag's id, version and local switch are fixed once it is built.
	 */
	private final boolean disabled;
	
	/**
	 * @param id the flag's id on the flag page
	 * @param version the caller's version, compared with the page's minimum version
	 * @param disabled true to switch the feature off whatever the page says
	 */
	public FeatureFlag(String id, int version, boolean disabled) {
		this.id = id;
		this.version = version;
		this.disabled = disabled;
	}
	
	public String getId() {
		return id;
	}
	
	public int getVersion() {
		return version;
	}
	
	public boolean isDisabled() {
		return disabled;
	}
}
