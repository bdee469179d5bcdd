/*
 * Holds one settings row for PrefListAdapter: a name, a detail and flags that pick which extras
 * the row shows. Each constructor after the first turns on one kind of extra, and only the one
 * taking a trailing boolean enables the checkbox.
 */
package kr.co.ixmenex.adlatte;

class PrefUnit {
	String prefName;
	String prefDetail;

	String prefVersion;

	boolean isChecked;

	boolean new_check = false;
	boolean new_version = false;

	boolean hasCheckBox = false;


	public PrefUnit(String aprefName, String aprefDetail) {
		prefName = aprefName;
		prefDetail = aprefDetail;
	}

	public PrefUnit(String aprefName, String aprefDetail, boolean aisChecked) {
		prefName = aprefName;
		prefDetail = aprefDetail;
		hasCheckBox = true;
		isChecked = aisChecked;
	}

	/**
	 * The two three-argument constructors differ only by argument order: a boolean in the middle
	 * sets new_check, and a boolean at the end sets the checkbox.
	 */
	public PrefUnit(String aprefName,boolean anew_check,  String aprefDetail) {
		prefName = aprefName;
		new_check = anew_check;
		prefDetail = aprefDetail;
	}
	public PrefUnit(String aprefName,boolean anew_version,  String aprefDetail, String aprefVersion) {
		prefName = aprefName;
		new_version = anew_version;
		prefDetail = aprefDetail;
		prefVersion = aprefVersion;
	}
}
