/*
 * Fixed set of content kinds, each mapped to the lowercase string getType returns.
 */
package com.valredex.hongkongcard.model;

public enum HKCType {
	WELCOME_OFFER("welcomeoffer"),
	PRIVILEGE("privilege"),
	MERCHANT("merchant"),
	BLOG("blog"),
	FORUM("forum");
	
	private String type;
	
	private HKCType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
}
