/*
 * Supplies the Lucene IndexWriterConfig for a segment merge toward a given stage, using the
 * schema's index analyzer and the project's codecs. For the finaldisk and ram2disk targets it can
 * switch on compound files. In every case it installs an ErrorCapturingMergeScheduler and logs the
 * resulting settings.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.codes.Ya100Codes;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.ArrayList;

import org.apache.lucene.index.IndexWriterConfig;
import org.apache.solr.schema.IndexSchema;

final class MergerWriterConfig implements WriterConfigProvider {
	final IndexSchema schema;
	final MergeStage stage;
	/**
	 * Read here only for its size in the log line.
	 */
	final ArrayList segments;
	final NamedWriter context;

	MergerWriterConfig(IndexSchema schema, MergeStage stage,
			ArrayList segments, NamedWriter context) {
		this.schema = schema;
		this.stage = stage;
		this.segments = segments;
		this.context = context;
	}

	@Override
	public IndexWriterConfig createConfig() {
		IndexWriterConfig defaultConfig = new IndexWriterConfig(
				schema.getIndexAnalyzer());
		Ya100Codes.setCodes(defaultConfig);
		// Both stages follow the same ram2disk compound-file setting; a NoCFSRatio of 1.0 lets
		// merged segments of any size be written as compound files.
		if (MergeStage.finaldisk.equals(stage)) {
			if (UniqConfig.INSTANCE().isUseCompoundfileRam2disk()) {
				defaultConfig.setUseCompoundFile(true);
				defaultConfig.getMergePolicy().setNoCFSRatio(1.0);
			}
		}  else if (MergeStage.ram2disk.equals(stage)) {
			if (UniqConfig.INSTANCE().isUseCompoundfileRam2disk()) {
				defaultConfig.setUseCompoundFile(true);
				defaultConfig.getMergePolicy().setNoCFSRatio(1.0);
			}
		}
		defaultConfig.setMergeScheduler(new ErrorCapturingMergeScheduler());
		RealTimeDirectorUtils.logger.info("####merger make conf####"
				+ segments.size() + ",getUseCompoundFile:"
				+ defaultConfig.getUseCompoundFile() + ",getNoCFSRatio:"
				+ defaultConfig.getMergePolicy().getNoCFSRatio()
				+ ",from:" + stage + "," + context.getDirName());
		return defaultConfig;
	}
}
