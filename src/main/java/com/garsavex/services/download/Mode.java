package com.garsavex.services.download;

/**
 * What a download request asks for. The name of download, update and upgrade is sent to the server
 * as the "mode" parameter.
 */
public enum Mode {
	download,
	update,
	upgrade,
	delete_guide,
	download_map,
	cancel
}
