package com.WelraNo.Doodledroid.Drawing.New;

/**
 * Empty abstract base type that has only a no-argument constructor.
 */
public abstract class UserSetting {
	
	public UserSetting() {}
	
}
