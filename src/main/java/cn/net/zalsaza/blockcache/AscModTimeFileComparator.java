/*
 * Sorts FileStatus objects oldest first by the modification time from Storm_Utils. Because compare
 * casts both arguments to FileStatus, mixing in other types throws ClassCastException.
 */
package cn.net.zalsaza.blockcache;

import backtype.storm.utils.Storm_Utils;

import java.util.Comparator;

import org.apache.hadoop.fs.FileStatus;

public final class AscModTimeFileComparator implements Comparator
{

    public int compareModTime(FileStatus a, FileStatus b)
    {
	long ma = Storm_Utils.getModificationTime(a);
	long mb = Storm_Utils.getModificationTime(b);
	if (ma == mb)
	{
	    return 0;
	}
	else if (ma > mb)
	{
	    return 1;
	}
	else
	{
	    return -1;
	}
    }

    @Override
    public int compare(Object o1, Object o2)
    {
	return compareModTime((FileStatus) o1, (FileStatus) o2);
    }
}
