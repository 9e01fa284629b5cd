// Stand-in for the 2D engine's ObjectPool: per-class pools (compile-only here).
package org.cocos2d.utils.pool;

import java.util.HashMap;

public class ObjectPool {
	private final HashMap<Class<?>, OneClassPool<?>> pools = new HashMap<Class<?>, OneClassPool<?>>();

	public <T> void registerPool(Class<T> cls, OneClassPool<T> pool) {
		pools.put(cls, pool);
	}
}
