/*
 * Callbacks reporting accepted smudge settings or cancellation of the smudge view.
 */
package com.WelraNo.Doodledroid.Views.Events;

import com.WelraNo.Doodledroid.Drawing.SmudgeSettings;

public interface SmudgeViewEventListener {
    
	void smudgeViewAccept(SmudgeSettings Settings);
	
	void smudgeViewCancel();

}
