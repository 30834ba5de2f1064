package unnamed;

/**
 * The states a flag can have, with the text the flag page writes for each.
 */
public enum FlagState {
	/**
	 * Each constant carries the page's text in value, separate from its own name.
	 */
	ON("on"),
	TEST("test"),
	OFF("off");
	
	private final String value;
	
	FlagState(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
}
