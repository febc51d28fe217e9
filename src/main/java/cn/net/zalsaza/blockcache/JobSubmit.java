/*
 * Collects the parameter strings reported for one job in a two-level map that the committer reads
 * back by output index.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.Utils;

import java.util.HashMap;

public class JobSubmit {

    @Override
    public String toString() {
        return "JobSubmit [index2Task=" + taskIndex + ", params=" + paramsJson
                + "]";
    }
    HashMap<Integer, HashMap<Integer, String>> taskIndex = new HashMap();
    String paramsJson;

    public JobSubmit() {

    }

    /**
     * The outer key is the parsed taskId and the inner key the parsed partId, so a repeat report
     * with the same pair replaces the earlier string.
     */
    public void addTask(String params, String userId, String partId,
            String taskId) {
        int part = Utils.parseInt(taskId);
        int index = Utils.parseInt(partId);
        HashMap<Integer, String> set = taskIndex.get(part);
        if (set == null) {
            set = new HashMap();
            taskIndex.put(part, set);
        }
        set.put(index, params);
    }
}
