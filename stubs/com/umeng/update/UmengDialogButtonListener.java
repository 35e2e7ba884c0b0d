/* Stand-in for Umeng update's dialog listener: the update dialog's buttons (no dialog is ever shown). */
package com.umeng.update;

public interface UmengDialogButtonListener {
	void onClick(int status);
}
