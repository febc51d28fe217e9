/*
 * Callable that returns the active SparkContext, creating one through SparkContext.getOrCreate
 * when none exists.
 */
package cn.net.zalsaza.blockcache;

import java.util.concurrent.Callable;

import org.apache.spark.SparkContext;

final class SparkContextCallable
		implements Callable<Object>
	{
		SparkContextCallable()
		{
		}

		@Override
		public Object call()
		{
			return SparkContext.getOrCreate();
		}

	}
