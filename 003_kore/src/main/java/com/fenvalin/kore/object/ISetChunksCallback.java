/*
 * Callback reporting whether a chunk-setting operation succeeded or failed, with a reason.
 */
package com.fenvalin.kore.object;

public interface ISetChunksCallback {
	void success();
	void failure(String reason);
}
