package unnamed;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Determine if a feature should be active or inactive<br>
 * 
 * Uses a FeatureFlag object and the published flag page to determine if a feature should be active or inactive.<br><br>
 *
 * Example usage:<br>
 * if(FeatureFlagChecker.isEnabled(flag))<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;//do something<br>
 * else<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;//do something else
 */
public class FeatureFlagChecker {
	
	/**
	 * Enable a feature for specific testers
	 * 
	 * @param flag
	 * @return true if tester can access the feature
	 */
	public static boolean isEnabled(FeatureFlag flag) {
		// A flag disabled locally is off without fetching the page.
		if(flag.isDisabled()) {
			return false;
		}
		
		FlagState flagState = resolveState(flag);
		
		// TEST grants access only to users marked as testers by the last license check, so
		// authenticate must have run first or this is false.
		if(flagState == FlagState.TEST) {
			return LicenseValidator.getTestUser();
		}
		
		return (flagState == FlagState.ON);
		
	}
	
	/**
	 * Any failure fetching or parsing the page resolves to OFF, so the feature stays inactive when
	 * the page is unreachable.
	 */
	private static FlagState resolveState(FeatureFlag flag) {
		try{
			// The page location can be overridden with the featureflags.url system property.
			Document flagPage = Jsoup.connect(System.getProperty("featureflags.url", "https://flags.example/view/featureflags")).get();
			
			FlagState state;
	        String flagState = null;
	        String minVersion = null;
			
			Element body = flagPage.body();
	        Elements codeElements = body.getElementsByAttribute("data-code");
	        for (Element code : codeElements) {
	        	// each flag entry is embedded as HTML inside a data-code attribute
	        	if(!(code.attr("data-code").contains("id=\"" + flag.getId() + "\""))) {
	        		continue;
	        	} else {
	        		String flagHtml = code.attr("data-code");
	        		Document flagDoc = Jsoup.parse(flagHtml);

	        		Elements dataElements = flagDoc.getElementsByAttribute("data");
	        		// Only the first element with a data attribute counts; an entry without one
	        		// leaves the state null, which resolves to OFF.
	        		if(dataElements.size() >= 1) {
	        			flagState = dataElements.get(0).attr("data");
		        		minVersion = dataElements.get(0).attr("version");
	        		}

	        		// Only the first entry containing the id is used; later duplicates are
	        		// ignored.
	        		break;
	        	}
	        }
	        
	        if(FlagState.TEST.getValue().equals(flagState)) {
	        	int requiredVersion;
	        	try {
	        		// A missing or non-numeric version means no minimum, since MIN_VALUE passes
	        		// every flag version. With version "5", flag version 4 resolves to OFF.
	        		requiredVersion = Integer.parseInt(minVersion);
	        	} catch(Exception e) {
	        		requiredVersion = Integer.MIN_VALUE;
	        	}

	        	if(flag.getVersion() >= requiredVersion) {
	        		state = FlagState.TEST;
	        	} else {
	        		state = FlagState.OFF;
	        	}
	        } else if(FlagState.ON.getValue().equals(flagState)) {
	        	int requiredVersion;
	        	try {
	        		requiredVersion = Integer.parseInt(minVersion);
	        	} catch(Exception e) {
	        		requiredVersion = Integer.MIN_VALUE;
	        	}

	        	if(flag.getVersion() >= requiredVersion) {
	        		state = FlagState.ON;
	        	} else {
	        		state = FlagState.OFF;
	        	}
	        } else {
	        	state = FlagState.OFF;
	        }

	        return state;
			
		} catch(Exception e) {
			return FlagState.OFF;
		}
	}
}
