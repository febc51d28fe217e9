/*
 * Hadoop output committer that does no output work: each hook only logs its name, and tasks report
 * nothing to commit.
 */
package cn.net.zalsaza.blockcache;

import org.apache.hadoop.mapred.JobContext;
import org.apache.hadoop.mapred.OutputCommitter;
import org.apache.hadoop.mapred.TaskAttemptContext;
import org.apache.log4j.Logger;

public class NullOutputCommitter extends OutputCommitter {
    private static Logger log = Logger.getLogger("NullOutputCommitter");

    /**
     * Job setup creates no directories or files.
     */
    @Override
    public void setupJob(JobContext jobContext) { 
        log.info("NullOutputCommitter setupJob");
     }

    @Override
    public void setupTask(TaskAttemptContext taskContext) {
    log.info("NullOutputCommitter setupTask");
     }

    @Override
    public boolean needsTaskCommit(TaskAttemptContext taskContext) {
        // Returning false tells Hadoop the task has no output to commit, so commitTask is skipped
        // for it.
        log.info("NullOutputCommitter needsTaskCommit");
         return false; }

    @Override
    public void commitTask(TaskAttemptContext taskContext)  {
        log.info("NullOutputCommitter commitTask");
     }

    @Override
    public void abortTask(TaskAttemptContext taskContext) {
        log.info("NullOutputCommitter abortTask");
     }
}
