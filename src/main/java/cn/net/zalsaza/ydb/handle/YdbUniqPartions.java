/*
 * Converts the ydb.partions request values between a list of single partition names and one
 * comma-joined string, depending on the YdbExecutorPartionsUniq setting: mayUniqPartions joins and
 * getPartions splits back. When the setting is off, both return the values unchanged.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;

public class YdbUniqPartions {
	public static String[] getPartions(SolrParams params)
	{
		return getPartions(params.getParams("ydb.partions"));
	}
	public static String[] mayUniqPartions(ModifiableSolrParams params)
	{
		// A missing parameter becomes an empty array; with the setting on, ["a","b"] becomes
		// ["a,b"].
		final String[] paramsList=params.getParams("ydb.partions")==null?new String[0]:params.getParams("ydb.partions");
		if(!UniqConfig.INSTANCE().YdbExecutorPartionsUniq())
		{
			return paramsList;
		}
		StringBuffer sb=new StringBuffer();
		String spe="";
		for(String pt:paramsList)
		{
			sb.append(spe).append(pt);
			spe=",";
		}
		return new String[]{sb.toString()};
	}
	/**
	 * Null input is returned as is. Blank pieces are dropped but kept pieces are not trimmed, so
	 * ["a,b"," ,c"," d"] gives ["a","b","c"," d"].
	 */
	public static String[] getPartions(String[] ptss)
	{
		if(ptss==null || !UniqConfig.INSTANCE().YdbExecutorPartionsUniq())
		{
			return ptss;
		}
		List<String> out=new ArrayList<String>();
		for(String pts : ptss)
		{
			for(String pt:pts.split(","))
			{
				if(!pt.trim().isEmpty())
				{
					out.add(pt);
				}
			}
		}
		return out.toArray(new String[out.size()]);
	}
}
