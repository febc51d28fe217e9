/*
 * Runnable passed along with each full batch from write; its run walks the owner's columns and
 * skips those flagged special.
 */
package cn.net.zalsaza.blockcache;

class FlushCallback implements Runnable
{
	final Ya100RecordWriter owner;

	FlushCallback(Ya100RecordWriter owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		for (int ii = 0; ii < owner.columns.length; ii++)
		{
			if (owner.specialColumnFlags[ii] == true)
			{
				continue;
			}

		}
	}
}
