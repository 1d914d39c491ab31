/*
 * Bare public-field holder of one activity id and an array of file ids.
 */
package com.bradarel.model.param;

public class SigningExitParamInfo {

	public long activityId;
	public long[] fileIdArray;

}
