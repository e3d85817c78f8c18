/*
 * Declares slow and fast ways to compute a long over bytes for a config, each as a whole array or
 * as one byte added to a running value; the generics pair each computer with its own config type.
 */
package net.zalmelix.util.crc.computer;

import net.zalmelix.util.crc.config.Config;

public interface Computer<T extends Config<U, T>, U extends Computer<T, U>> {
	
	public abstract long slow(T config, byte[] data);
	
	public abstract long slowUpdate(T config, Long crc, byte b);
	
	public abstract void fastInit(T config);
	
	public abstract long fast(T config, byte[] data);
	
	public abstract long fastUpdate(T config, Long crc, byte b);

}
