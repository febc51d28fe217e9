/*
 * Stages a segment merge can target; MergerWriterConfig gives finaldisk and ram2disk special
 * treatment.
 */
package cn.net.zalsaza.blockcache;

public enum MergeStage {
	finaldisk,
	ram2diskPre,
	ram2disk,
	ram2ram,
	buffer2buffer, buffer2ram, doclist2buffer
}
