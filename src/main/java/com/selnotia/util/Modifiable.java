package com.selnotia.util;

/**
 * An object that marks which of its settings were changed and which were given, one bit for each
 * setting, by the key of the setting.
 */
public interface Modifiable
{
	/**
	 * The key of a setting; its index is the bit it stands for.
	 */
	public abstract static class Key
	{
		public abstract int getIndex();
	}
}
