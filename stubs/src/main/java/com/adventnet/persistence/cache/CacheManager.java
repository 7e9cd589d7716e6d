package com.adventnet.persistence.cache;

/**
 * Stand-in for the host's cache manager: hands out the one cache repository.
 */
public class CacheManager
{
	private static final CacheRepository REPOSITORY = new CacheRepository();

	public static CacheRepository getCacheRepository()
	{
		return REPOSITORY;
	}
}
