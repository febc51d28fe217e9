/*
 * Runnable passed along with the final batch that close hands off; its run does nothing.
 */
package cn.net.zalsaza.blockcache;

class CloseCallback implements Runnable
{
	final Ya100RecordWriter owner;

	CloseCallback(Ya100RecordWriter owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
	}
}
