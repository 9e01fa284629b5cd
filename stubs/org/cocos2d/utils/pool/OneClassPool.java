// Stand-in for the 2D engine's OneClassPool: a pool of one class's instances (compile-only here).
package org.cocos2d.utils.pool;

public abstract class OneClassPool<T> {
	public OneClassPool() {
	}

	protected abstract T allocate();
}
