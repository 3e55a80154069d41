/*
 * Wraps an options file, opened for writing at the resolved path, as peer info, so each node keeps
 * a stable id stored on disk instead of getting a new one each run.
 */
package com.telnevan.model;

import com.telnevan.Options;
import com.telnevan.util.PathUtil;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于文件的peerinfo，主要是每个节点不能给一个id，而是需要存到本地文件中
 */

public class FilePeerInfo extends OptionsPeerInfo {
	private static final long serialVersionUID = -5648693478498315891L;
	static Logger logger = LoggerFactory.getLogger(FilePeerInfo.class);
	public FilePeerInfo(String path) {
		super(load(path));
	}
	
	private static Options load(String  path) {
		Options options = Options.openWrite(PathUtil.resolve(path));
		if(!options.hasValue("id")) {
			// Dropping the dashes of a random UUID leaves a 32-character hex id.
			options.put("id", UUID.randomUUID().toString().replace("-", ""));
			try {
				options.save();
			} catch (IOException e) {
				logger.warn("saving options file failed",e);
				e.printStackTrace();
			}
		}
		return options;
	}
}
