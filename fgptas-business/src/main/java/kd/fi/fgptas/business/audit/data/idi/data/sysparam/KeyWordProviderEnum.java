/*
 * Maps the stored keyword-provider setting to a constant: convert returns the constant whose
 * provider text equals the input exactly (case-sensitive), and otherwise returns null.
 */
package kd.fi.fgptas.business.audit.data.idi.data.sysparam;

public enum KeyWordProviderEnum {
	NLP("nlp"), IDI("idi");
	private String provider;

	KeyWordProviderEnum(String provider) {
		this.provider = provider;
	}

	public String getProvider() {
		return provider;
	}

	public static KeyWordProviderEnum convert(String provider){
		if(provider == null){
			return null;
		}
		for (KeyWordProviderEnum e : values()) {
			if(provider.equals(e.provider))
			{
				return e;
			}
		}
		return null;
	}
}
