/*
 * Accepts a document key only if it was in the set given to the constructor, whose keys are copied
 * into an array-backed map as Boolean markers.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.ArrayListMap;

import java.util.HashSet;

public final class SetMembershipFilter implements GroupFilter {
	ArrayListMap<Boolean> members = new ArrayListMap<Boolean>(Boolean.class,1024 * 10);
    public SetMembershipFilter(HashSet<DocKey> docs) {
    	for (DocKey d:docs) {
    		members.put(d,Boolean.TRUE);
    	}
    }
    
    @Override
    public final boolean accept(DocKey doc){
    	return members.get(doc)!=null;
    }
}
