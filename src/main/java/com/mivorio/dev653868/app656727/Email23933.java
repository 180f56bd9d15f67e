/*
 * Reads an email address, subject and body from string resources and passes them to
 * IntentHelper.sendEmail to compose a message.
 */
package com.mivorio.dev653868.app656727;

import android.content.res.Resources;

public class Email23933 {

	public void runIntent(android.content.Context context) {
	     Resources resources = context.getApplicationContext().getResources();

		 IntentHelper.sendEmail(context, resources.getString(R.string.Email23933_address),resources.getString(R.string.Email23933_subject), resources.getString(R.string.Email23933_text));
	}
}
