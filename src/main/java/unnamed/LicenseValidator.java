/*
 * Checks a license key against a local properties file and, when needed, an online service, and
 * exits the process when validation fails. authenticate records the key and builds a string of
 * this machine's hardware addresses. It writes a default data file if none exists, then calls
 * checkUsage. checkUsage either counts down a stored allowance of offline runs or calls
 * validateOnline, which rewrites entries from the server's JSON reply. The properties are then
 * written back. The static testUser flag it leaves behind is read through getTestUser, as the
 * feature flag check does, so authenticate must run before that value means anything.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LicenseValidator {
	/**
	 * Set in checkUsage to whether the stored trial entry equals enabledMarker; a trial file sends
	 * every run to the online check.
	 */
	public static boolean trial = false;
	
	/**
	 * Starts false, is set from the data file in checkUsage, and is overwritten from the server
	 * reply when online validation succeeds.
	 */
	private static boolean testUser = false;
		
	private static String licenseKey;
	/**
	 * Each interface that has a hardware address adds its hyphen-joined hex bytes plus an
	 * underscore, e.g. 00-1A-2B-3C-4D-5E_ for one adapter; the string stays empty if none is
	 * found.
	 */
	private static String macAddress = "";
	
	/**
	 * Encrypted once in initIdentity and reused for every write to the data file.
	 */
	private static String encryptedKey;
	private static String encryptedMac;
	
	/**
	 * Offline runs granted after a successful online check: a stored 9 is decremented on each
	 * matching run, so nine runs pass before the count hits zero and forces another online check.
	 */
	private static final int maxUses = 9;
	private static final int delayLimit = 15;
	
	/**
	 * These property names and values are compared only as opaque strings, so changing any of them
	 * makes existing data files stop matching.
	 */
	private static final String paddingValue = "Aj23cch17Ysc4Lc8x6ZeuA==";
	private static final String disabledMarker = "WYXqYcDn5KYk2++5+RJ8KQ==";
	private static final String fillerValue = "+sCRJe8pLSUXUwQ8ZWT3Hw==";
	private static final String trialKey = "ZAAkv7CDg7jwMQYUG/vH1g==";
	private static final String enabledMarker = "Do9d+lYwTSFiINo8PaOixA==";
	private static final String remainingUsesKey = "RDhLxpdL4NR6hI60NFfp0A==";
	private static final String licenseKeyProperty = "qdotRCBpaj9Sx/WfJwlQbI==";
	private static final String macProperty = "zYJjPrXigZtqQrlRKKNmXQ==";
	private static final String testUserKey = "hO8eHdbECDbAqO6elWFGUw==";

	/**
	 * Passed to validateOnline as its retry budget, so a failing request is tried up to eleven
	 * times in all, one second apart.
	 */
	private static final int maxUsesValue = 10;
	/**
	 * Sent as the last format argument of the validation request URL.
	 */
	private static final int retryAttempts = 1;
	
	/**
	 * Extra property names that saveDefaultData writes with disabledMarker as their value; the two
	 * arrays below are written the same way with their own fixed values.
	 */
	private static final String[] decoyKeys  = {"rEw+8PI/!R'r>OwKtw0fULn/Hz0Uv5ediSLNm3ZVyaZRLYoA9cl@R4w&r[6R562m4C8mes2hRt)fi4",												"}QiruTuc=[LL@e\"3vh?tQ@QlYieS5e'rVDgNH.7MwWabd15GWm~lkRe0MtIRZDp1",
																												"SW81F02[k_DE+wFWkKr6fWQtB/6gCVX63b28AOmY5lXdrV/>;UPQ}7FWo7*2LCid",
																												"ICFrdBC~iXWGQQy&bAk>Sd/r@3Jti*DmTLY6Q3q&6m}QiruTuc",
																												"6sjkvsmihk67Q4QCu0YS~p,pG5Vb.ppuK110ZYb-VUAe^=qEe6NN7qNoiRRzqToOkwfwMtqQ",
																												"P3qz?9`^PCMt}E2qUMixzKOw4v8RzPKbwggwC50RRyrAhfL98`>s~1NZWOeBKm",
																												"QuJNSWN0Jv3sYW0idCWOKjifDp}`LYD0t_WGSx%4.q^)ri=S~\"fWB^sY'\"N)P,,R!0Bmf\"+B\"E1nOu!<D:pz<otx1fhU",
																												"kGZz5Xr1376;%#)^}vI02|;CwvYZb6EKEXR6JCJyBxnt^W=-J67JjyXX2wWsbv"};
	private static final String[] paddingKeys  = 	{"97g4YQm8m7BPB3bIPEAU32r0sr1LsveniQ9FA+2X6lo5n91hFewWSu5SIvdZy8IR",
																												"fNyQABdqVGZnInJdhZ1pDQiKGolUIgeiw5hH040OlaKoGmCAlxPEVk4ijFWADOOz",
																												"1gbLXuttlFEEnLF6y8coMLvcUcu5vriMPCvAfKr7H1QaY96yOtc9oge1skWAf8xB",
																												"Oo9KidijJ6jzv5HYxRPLRINd96qgjO6i+OWavN19C16zL2fUk9v9jXemulrcvbFd",
																												"+HIvFKKbqAOIUN1f1dRHF4DncXoG/mb91Ra/6KcUHSNM/6zgKOtrYIXhIrU1QqI9ULFMZ/+2g8IQpRKpGQD8Gg==",
																												"UF0dPyPW4cxrbs1lkn7YGN4IMgZmfrQjCCM02+4RUNelQ/kiR5ecQ/1cxuPp8DqV",
																												"1gbLXuttlFEEnLF6y8coMOeNQCBvLDg8KfZE2t/Z/ozUdF3W96zuNv0tTPSWGW1R",
																												"JrREtzS+zfRNTeW8+a+JEVMmhScQl6z2hada+tcxZG8=",
																												"LkRDkTlQLOYFYMh+9QV0aS9heTgq0L1DJXdrzS6pT5ofoUOkl3u6uru946UqXU4h",
																												"2kD/84vTym/UfoP7s5gRAzYB6JM1yjRZ4nrOpp665kA=",
																												"Jz1BjNm3hjrBthOXAjVJNw/R89PJr8f2bnFPZbn4v0bgr4HxY5CEGxSWVPlnJlfe",
																												"ZM+HTcGeZl2HiC6sRR4JH+tbtKZrBpV1GAoK0Kr0fR2JKpoj+P4RxfJVc8ROhdwN",
																												"sKL6G+Cb+RppMmHcDUEdZqCf42SYR0k0kpsIlZ8wEog7CGymmFAQKBaeErXbqjCX",
																												"tk9uSq6QsyC7ldUNJgxkXI7wQilLR0k3TwC7JCV2pkY=",
																												"Jz1BjNm3hjrBthOXAjVJNzD/89jYt+FfKFtuApJ0pD/wKqu2sVWt1z5ibhtdYHQH",
																												"4VS7x0e2wE3Q5tgGi4E4JA4GrLMiPy3GoVsfjGNwkZ7HKWu7kPaiXtXiijdqEQ1K"};
	private static final String[] fillerKeys = 	{"SAvdBqiMND_3[eZ3XzfSUe6v_*wk7[ciVhR8P0Wxnt^W=-J67JjyXXGaqBI2zeJxPwnXksyh",
																												"gegJK~NBi}W74KPX6H#&FczSqVgw6dnViq&yK5:]FJdL'Hc7QQzSSOHmSg89WO",
																												"yyN1C9|b@a]Hr%]|_ayTf8mnpbUCzL2oe8Qw7d41xAGT~Q3OXZB7QhFR[&PCx;nT9APOt",
																												"5JzUA4fAgvLKzK9dtoV]xs&G%3cUhQ8hSqu%TSfD,TDka$IsMLoId5rotUsaBSzGbbKuqBgD",
																												"2GSeimhMXu4rU2KozeN5c8SN?yqf0b1s=TY10M3*@}AmHT8]w74MbcaJiu4rU2KozeNBuDgzTjm59FTpYN",
																												"fNiqJ^m?LkKX-Z\"szR$aNA6Rwx5TZoJKJAOfi2Absy%$^b,f&[r)@`s2RDUWZF",
																												"WMDWwWWaunRmo9lrUD2-G$am^@wpyQpmK3A1PlHcZjmbNL#_L2Y.]*N<GnG0tvAk5bVkHM1i",
																												"aFaLfeBRjh6~<dz^aJ82$^y?a93tDgvcd3dD5/$FLY8Y9BhXcr_Jlcg8UuJfMQUi"};
	
	/**
	 * Either step may end the JVM with exit status 1 instead of throwing, so callers only continue
	 * when the license was accepted.
	 */
	public static void authenticate(String auth, String mac) {
		System.out.println(StringCipher.decrypt("dPCKwTkPDFjA+1fR6b0Z1P5XWdh52fL0LCvsU5bwyC8=", StringCipher.getKey()));
		auth = auth;
		// Spaces are removed before the value goes to checkUsage and from there into the
		// validation request.
		mac = mac.replace(" ", "");
		
		initIdentity(auth);
		checkUsage(mac);
	}
	
	/**
	 * Must run before checkUsage: it sets licenseKey, macAddress and their encrypted forms, which
	 * checkUsage compares against and validateOnline writes.
	 */
	private static void initIdentity(String auth) {
		licenseKey = auth;
		
		final StringBuilder builder = new StringBuilder();
		
		// A failure while listing interfaces is swallowed, keeping whatever addresses were
		// collected up to that point.
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while(en.hasMoreElements()) {
				final byte[] macBytes = en.nextElement().getHardwareAddress();
				if(macBytes != null) { // interfaces without a hardware address are skipped
					final String[] macHexArray = new String[macBytes.length];
					for(int i = 0; i < macBytes.length; i++) {
						// %02X turns each signed byte into two upper-case hex digits, e.g. byte -1
						// becomes FF.
						macHexArray[i] = String.format("%02X", macBytes[i]);
					}
					
					builder.append(String.join("-", macHexArray)).append("_");
				}
			}
		}
		
		catch(Exception e) {}
		
		macAddress = builder.toString();
		
		encryptedKey = StringCipher.encrypt(licenseKey, StringCipher.getKey());
		encryptedMac = StringCipher.encrypt(macAddress, StringCipher.getKey());
		
		// Only writes defaults when the file is absent; an existing file keeps its stored counts
		// and flags.
		if(!new File("application - Test Generator", ".BluefinSuiteData").exists()) {
			saveDefaultData();
		}
	}
	
	/**
	 * Seeds a file that matches the current key and address, with zero remaining uses and the
	 * trial entry enabled, so the following checkUsage always goes online.
	 */
	private static void saveDefaultData() {
		Properties props = new Properties();
		
		props.setProperty(licenseKeyProperty, encryptedKey);
		props.setProperty(macProperty, encryptedMac);
		props.setProperty(testUserKey, disabledMarker);
		props.setProperty(remainingUsesKey, StringCipher.encrypt(Integer.toString(0), StringCipher.getKey()));
		props.setProperty(trialKey, enabledMarker);
		for(String key : decoyKeys) {
			props.setProperty(key, disabledMarker);
		}
		for(String key : paddingKeys) {
			props.setProperty(key, paddingValue);
		}
		for(String key : fillerKeys) {
			props.setProperty(key, fillerValue);
		}
		
		// A write failure prints an error, reports it and exits with status 1.
		try {
			File file = new File("application - Test Generator", ".BluefinSuiteData");
			FileOutputStream fos = new FileOutputStream(file);
			props.store(fos, "BluefinSuite Data");
			fos.close();
		} catch (Exception e2) {
			System.out.println(new String(Character.toChars(62))+new String(Character.toChars(62))+new String(Character.toChars(62))+" Bluefin Labs error 1. Contact Bluefin Labs for more info");
			ErrorReporter.report();
			System.exit(1);
		}
	}
	
	/**
	 * Loads the data file, decides whether an online check is needed, and stores the properties
	 * back unless a branch has already exited the process.
	 */
	private static void checkUsage(String auth) {
		try {
			Properties props = new Properties();
			
			File file = new File("application - Test Generator", ".BluefinSuiteData");
			FileInputStream fis = new FileInputStream(file);
			props.load(fis);
			fis.close();
			
			// A missing entry yields null, which compares false, so an incomplete file counts as
			// neither trial nor test user.
			trial = enabledMarker.equals(props.getProperty(trialKey));
			testUser = enabledMarker.equals(props.getProperty(testUserKey));
			if(trial) { // trial users always validate online
				validateOnline(props, auth, maxUsesValue);
			} else {
				String existingKey = StringCipher.decrypt(props.getProperty(licenseKeyProperty), StringCipher.getKey());
				String existingMac = StringCipher.decrypt(props.getProperty(macProperty), StringCipher.getKey());
				
				// The offline path needs both the key and the full address string to match; adding
				// or removing a network adapter changes macAddress and forces an online check.
				if(licenseKey.equals(existingKey) && macAddress.equals(existingMac)) {
					int remainingUses = Integer.parseInt(StringCipher.decrypt(props.getProperty(remainingUsesKey), StringCipher.getKey()));
					// A stored 3 is rewritten as 2 for this run; a stored 0 goes online, and
					// success there resets it to maxUses.
					if(remainingUses <= 0) {
						validateOnline(props, auth, maxUsesValue);
					} else {
						props.replace(remainingUsesKey, StringCipher.encrypt(Integer.toString(remainingUses - 1), StringCipher.getKey()));
					}
				} else {
					validateOnline(props, auth, maxUsesValue);
				}
			}
			
			// Saved on every surviving path so that counts and server-side changes persist to the
			// next run.
			FileOutputStream fos = new FileOutputStream(file);
			props.store(fos, "BluefinSuite Data");
			fos.close();
		} catch(Exception e) {
			System.out.println(new String(Character.toChars(62))+new String(Character.toChars(62))+new String(Character.toChars(62))+" INVALID KEY: Contact application owner for valid key");
			ErrorReporter.report();
			System.exit(1);
		}
	}
	
	/**
	 * Formats a decrypted URL template with the license key, the address argument, macAddress, a
	 * fixed tag and retryAttempts, then acts on the reply's valid, isTrial, isTestUser and
	 * errorMessage entries.
	 */
	private static void validateOnline(Properties props, String auth, int retry) {
		try {
			final HttpResponse response = Request.Get(String.format(StringCipher.decrypt("8pVwz82GCv13fZkplHhE8oZ+RGcJixByglCZ92Sj2teEfD87fe1gll5LnkZx7BIdDqyUHmfzPS7haTbbnqD64IHOqRg/JUbgOOI+IRdKBMaATjwMGKOxUGs1kCBKX/SMxtHsYWyltGSsdMKCWjw9Gjd9CxjNR1zPnvrj8Yi1dEFhGNXItTpTVdB5MW+ZvE+oIVfVFnQU5kO0lKoyK+hcpYGjch2E2pTjHn45T5Mkb67=", StringCipher.getKey()), licenseKey, auth, macAddress, "gen", retryAttempts)).execute().returnResponse();
			final String result;
			if(response.getEntity() != null) {
				result = EntityUtils.toString(response.getEntity());
			} else {
				System.out.println("ERROR validating credentials. Contact Bluefin Labs to purchase a license");
				ErrorReporter.report();
				System.exit(1);
				
				// The final local must be assigned on every path for the method to compile, even
				// though exit has already been called.
				result = "";
			}
			
			final Map<String, String> resultMap = parseResponse(result);
			// Only the string true counts; a JSON boolean true also arrives as "true" through
			// toString in parseResponse.
			if("true".equals(resultMap.get("valid"))) {
				testUser = "true".equals(resultMap.get("isTestUser"));
				
				// replace only changes entries already present in the file, whereas setProperty
				// adds the use count even if it is missing.
				props.replace(licenseKeyProperty, encryptedKey);
				props.replace(macProperty, encryptedMac);
				props.replace(trialKey, disabledMarker);
				props.setProperty(remainingUsesKey, StringCipher.encrypt(Integer.toString(maxUses), StringCipher.getKey()));
			} else if("true".equals(resultMap.get("isTrial"))) {
				props.replace(licenseKeyProperty, encryptedKey);
				props.replace(macProperty, encryptedMac);
				props.replace(trialKey, enabledMarker);
				props.setProperty(remainingUsesKey, StringCipher.encrypt(Integer.toString(0), StringCipher.getKey()));
				
				System.out.println(resultMap.get("errorMessage"));
			} else {
				final String errorMsg = resultMap.get("errorMessage");
				if(errorMsg != null && errorMsg.isEmpty() == false) {
					System.out.println(errorMsg);
					ErrorReporter.report();
					System.exit(1);
				} else {
					System.out.println("ERROR validating credentials. Contact Bluefin Labs to purchase a license");
					ErrorReporter.report();
					System.exit(1);
				}
			}
		} catch(Exception e) {
			// Network, HTTP or JSON failures retry after one second with a budget one smaller; a
			// budget of 10 allows this attempt plus ten more.
			if(retry > 0) {
				try {
					Thread.sleep(1000);
				} catch (Exception ignore) {
					System.out.println("ERROR validating credentials. Try again or contact Bluefin Labs to purchase a license");
					ErrorReporter.report();
					System.exit(1);
				}
				
				validateOnline(props, auth, retry - 1);
			} else {
				System.out.println("ERROR validating credentials. Try again or contact Bluefin Labs to purchase a license");
				ErrorReporter.report();
				System.exit(1);
			}
		}
	}
	
	/**
	 * Flattens the top-level JSON object into strings, so nested objects or arrays become their
	 * JSON text; invalid JSON throws, which validateOnline catches and retries.
	 */
	private static Map<String, String> parseResponse(String result) {
		final Map<String, String> returnVal = new HashMap<String, String>();
		
		final JSONObject json = new JSONObject(result);
		final Iterator<String> keyset = json.keys();
		while(keyset.hasNext()) {
			final String key = keyset.next();
			final String value = json.get(key).toString();
			returnVal.put(key, value);
		}
		
		return returnVal;
	}

	/**
	 * Holds the last value set by checkUsage or validateOnline, and stays false until authenticate
	 * has run.
	 */
	public static boolean getTestUser() {
		return testUser;
	}
}
